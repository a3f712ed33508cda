package datalog.ast;

/**
 * Leaf expression: a name or a constant. It has no children, and an equality or atom may treat it
 * as a single value without lifting.
 */
public abstract class AtomicExpr extends Expr implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public AtomicExpr clone() throws CloneNotSupportedException {
    AtomicExpr node = (AtomicExpr) super.clone();
    // The clone starts outside any circular evaluation and is not final.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * Names and constants are atomic; Expr answers false for every other expression.
   */
  public boolean isAtomicExpr() {
    state();
    return true;
  }
  /**
   * A name or a constant is a single value, so it is never lifted out of its atom or equality.
   */
  public boolean requiresLifting() {
    state();
    return false;
  }
  public AtomicExpr() {
    super();
  }
  public void init$Children() {
  }
  protected int numChildren() {
    return 0;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
