/*
 * Abstract base for formula and expression nodes that answers context questions about where a node
 * sits: in a rule head or body, a rule, a constraint or a fact, and its enclosing clause, rule,
 * constraint, formula or hierarchical. Each answer comes from the parent's matching Define_*
 * method, with this node passed as the child. Six of these answers are memoised in paired
 * _computed/_value fields. flushCache, selectiveFlushAttributes and clone clear those flags so the
 * next query asks the parent again. hierarchicalError and viewCheckHelper use these context
 * answers to report problems.
 */
package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import scala.collection.Set;
import scala.collection.Set$;

public abstract class FormulaOrExpr extends Syntax implements Cloneable {
  /**
   * Clears every memo flag and drops the cached Option, so a node that has been moved or edited
   * asks its parent again.
   */
  public void flushCache() {
    super.flushCache();
    ruleHead_computed = false;
    syntacticRuleHead_computed = false;
    constraintPremise_computed = false;
    inConstraintConclusion_computed = false;
    inRule_computed = false;
    inConstraint_computed = false;
    enclosingHierarchical_computed = false;
    enclosingHierarchical_value = null;
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  /**
   * The super clone copies the memo fields, so they are reset here; otherwise a clone attached
   * under a different parent would return the original's answers. The in$Circle and is$Final state
   * is reset as well.
   */
  public FormulaOrExpr clone() throws CloneNotSupportedException {
    FormulaOrExpr node = (FormulaOrExpr)super.clone();
    node.ruleHead_computed = false;
    node.syntacticRuleHead_computed = false;
    node.constraintPremise_computed = false;
    node.inConstraintConclusion_computed = false;
    node.inRule_computed = false;
    node.inConstraint_computed = false;
    node.enclosingHierarchical_computed = false;
    node.enclosingHierarchical_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

  public boolean constraintConclusion() {
      return inConstraintConclusion();
  }

  /**
   * Each concrete subclass supplies its own candidate set; hierarchicalError gives the empty
   * result for the error case.
   */
  public abstract Set<Expr> findCandidates();

  /**
   * Reports that the head of the enclosing hierarchical is not an atom.
   * @return an empty set
   */
  public Set<Expr> hierarchicalError() {
    // The Option is unwrapped without a check, so this must only be called on a node inside a
    // hierarchical. The sort's string, "formula" or "expression", becomes the message argument.
    Option<Hierarchical> optHier = this.enclosingHierarchical();
    problem(ErrorMessages.HIER_HEAD_NOT_ATOM, optHier.unwrap().sort().toString());
    // Returns an empty set so callers can treat a malformed head as having no candidates.
    return Set$.MODULE$.empty();
  }
  
  /**
   * Resets only the ruleHead, constraintPremise and inRule flags. The syntacticRuleHead,
   * inConstraintConclusion, inConstraint and enclosingHierarchical caches keep their values.
   */
  public void selectiveFlushAttributes() {
      super.selectiveFlushAttributes();

      ruleHead_computed = false;
      constraintPremise_computed = false;
      inRule_computed = false;
  }

    public Clause clauseOrEnclosingClause() {
        return enclosingClause();
    }

    /**
     * Checks preconditions that are shared between expressions and formulas.
     */
    protected void viewCheckHelper(Predicate decl) {
        // The predicate's name is read only when the context is not positive. In that case the
        // problem is recorded and the method returns normally.
        if (isPositive() == false) {
            problem(ErrorMessages.DERONLY_NEGATIVE, decl.getName());
        }
    }

  /**
   * A leaf by default, with no child array and zero children; subclasses such as Ge and Gt
   * override both methods.
   */
  public void init$Children() {
  }
  protected int numChildren() {
    return 0;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * A body literal gives inRule true and ruleHead false, so the result is true; a head literal
   * gives true and true, so the result is false.
   */
  public boolean ruleBody() {
    {
        state();
        return inRule() && !ruleHead();
      }
  }
  public boolean hasDelta() {
    {
        state();
        return false;
      }
  }
  public boolean hasLiftedDelta() {
    {
        state();
        return false;
      }
  }
  /**
   * ruleHead_value is meaningful only while ruleHead_computed is true.
   */
  protected boolean ruleHead_computed = false;
  protected boolean ruleHead_value;
  public boolean ruleHead() {
    if(ruleHead_computed) {
      return ruleHead_value;
    }
    // boundariesCrossed is sampled before the parent is asked. The answer is cached only if the
    // node is final and the count is unchanged afterwards. For example, a count of 3 before and 4
    // after returns the value without caching it, so the next call recomputes.
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    ruleHead_value = getParent().Define_boolean_ruleHead(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      ruleHead_computed = true;
    }
    return ruleHead_value;
  }
  protected boolean syntacticRuleHead_computed = false;
  protected boolean syntacticRuleHead_value;
  /**
   * Uses the same memo rule as ruleHead, with its own flag.
   */
  public boolean syntacticRuleHead() {
    if(syntacticRuleHead_computed) {
      return syntacticRuleHead_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    syntacticRuleHead_value = getParent().Define_boolean_syntacticRuleHead(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      syntacticRuleHead_computed = true;
    }
    return syntacticRuleHead_value;
  }
  protected boolean constraintPremise_computed = false;
  protected boolean constraintPremise_value;
  /**
   * Uses the same memo rule as ruleHead; selectiveFlushAttributes also clears this flag.
   */
  public boolean constraintPremise() {
    if(constraintPremise_computed) {
      return constraintPremise_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    constraintPremise_value = getParent().Define_boolean_constraintPremise(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      constraintPremise_computed = true;
    }
    return constraintPremise_value;
  }
  protected boolean inConstraintConclusion_computed = false;
  protected boolean inConstraintConclusion_value;
  /**
   * Uses the same memo rule; constraintConclusion is an alias for this query.
   */
  public boolean inConstraintConclusion() {
    if(inConstraintConclusion_computed) {
      return inConstraintConclusion_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    inConstraintConclusion_value = getParent().Define_boolean_inConstraintConclusion(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      inConstraintConclusion_computed = true;
    }
    return inConstraintConclusion_value;
  }
  protected boolean inRule_computed = false;
  protected boolean inRule_value;
  /**
   * Uses the same memo rule; ruleBody combines this with ruleHead.
   */
  public boolean inRule() {
    if(inRule_computed) {
      return inRule_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    inRule_value = getParent().Define_boolean_inRule(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      inRule_computed = true;
    }
    return inRule_value;
  }
  protected boolean inConstraint_computed = false;
  protected boolean inConstraint_value;
  /**
   * Uses the same memo rule, but selectiveFlushAttributes leaves this flag untouched.
   */
  public boolean inConstraint() {
    if(inConstraint_computed) {
      return inConstraint_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    inConstraint_value = getParent().Define_boolean_inConstraint(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      inConstraint_computed = true;
    }
    return inConstraint_value;
  }
  /**
   * Not memoised, so the parent is asked on every call; the same holds for the enclosing-node
   * queries, isPositive and level below.
   */
  public boolean inFact() {
    {
        state();
        boolean inFact_value = getParent().Define_boolean_inFact(this, null);
        return inFact_value;
      }
  }
  protected boolean enclosingHierarchical_computed = false;
  protected Option<Hierarchical> enclosingHierarchical_value;
  /**
   * The only memoised reference-valued query; flushCache and clone also null its value.
   */
  public Option<Hierarchical> enclosingHierarchical() {
    if(enclosingHierarchical_computed) {
      return enclosingHierarchical_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    enclosingHierarchical_value = getParent().Define_Option_Hierarchical__enclosingHierarchical(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      enclosingHierarchical_computed = true;
    }
    return enclosingHierarchical_value;
  }
  public Clause enclosingClause() {
    {
        state();
        Clause enclosingClause_value = getParent().Define_Clause_enclosingClause(this, null);
        return enclosingClause_value;
      }
  }
  public Rule enclosingRule() {
    {
        state();
        Rule enclosingRule_value = getParent().Define_Rule_enclosingRule(this, null);
        return enclosingRule_value;
      }
  }
  public Constraint enclosingConstraint() {
    {
        state();
        Constraint enclosingConstraint_value = getParent().Define_Constraint_enclosingConstraint(this, null);
        return enclosingConstraint_value;
      }
  }
  public Formula enclosingFormula() {
    {
        state();
        Formula enclosingFormula_value = getParent().Define_Formula_enclosingFormula(this, null);
        return enclosingFormula_value;
      }
  }
  public boolean isPositive() {
    {
        state();
        boolean isPositive_value = getParent().Define_boolean_isPositive(this, null);
        return isPositive_value;
      }
  }
  public int level() {
    {
        state();
        int level_value = getParent().Define_int_level(this, null);
        return level_value;
      }
  }
  /**
   * Passes the level through to the parent's three-argument Define method rather than using
   * level().
   */
  public Clause enclosingClause(int level) {
    {
        state();
        Clause enclosingClause_int_value = getParent().Define_Clause_enclosingClause(this, null, level);
        return enclosingClause_int_value;
      }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
