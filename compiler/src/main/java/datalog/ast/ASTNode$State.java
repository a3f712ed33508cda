package datalog.ast;

/**
 * Evaluation state shared by all syntax trees: the bookkeeping of circular attributes, the
 * counter of finality boundaries crossed while an attribute is computed, the current rewrite
 * phase and the counters of the rewrites in progress.
 */
public class ASTNode$State {

  /**
   * Value of a circular attribute while its fixpoint is being computed.
   */
  public static class CircularValue {
    public Object value;
    /**
     * Iteration (CIRCLE_INDEX, as an Integer) in which the value was last computed.
     */
    public Object visited;
  }

  /** A circular attribute is being evaluated. */
  public boolean IN_CIRCLE = false;

  /** Number of the current fixpoint iteration. */
  public int CIRCLE_INDEX = 1;

  /** Some circular value changed in the current iteration. */
  public boolean CHANGE = false;

  /** The fixpoint is reached and the final values are being stored. */
  public boolean LAST_CYCLE = false;

  /** The fixpoint is reached but the values could not be cached, so they are being dropped. */
  public boolean RESET_CYCLE = false;

  /**
   * Incremented whenever an evaluation moves between a final and a non-final node. An attribute
   * is cached only if the count did not change while it was computed.
   */
  public int boundariesCrossed = 0;

  /**
   * The current rewrite phase. Nodes final up to a lower phase are rewritten again when read
   * through getChild. A fresh state is in phase 1, where the simplifications apply; parsing runs
   * in phase -1, where no rewrite applies.
   */
  public int rewritePhase = 1;

  public int duringSimplify = 0;

  public int duringTranslateFOL = 0;

  public int duringRules = 0;

  public int duringHeadExistentialRewrite = 0;

  public int duringAggregates = 0;

  /**
   * Back to the state of a fresh start.
   */
  public void reset() {
    IN_CIRCLE = false;
    CIRCLE_INDEX = 1;
    CHANGE = false;
    LAST_CYCLE = false;
    RESET_CYCLE = false;
    boundariesCrossed = 0;
    rewritePhase = 1;
    duringSimplify = 0;
    duringTranslateFOL = 0;
    duringRules = 0;
    duringHeadExistentialRewrite = 0;
    duringAggregates = 0;
  }
}
