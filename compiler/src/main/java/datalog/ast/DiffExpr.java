/*
 * DiffExpr is an expression node built from two child expressions, printed as "(lhs\rhs)". Its
 * structure check reports three problems: a delta modifier on the enclosing predicate reference,
 * two sides whose base names differ, and use in a rule head. Its stage check compares each side's
 * explicit stage with the program's run stage. Substitution returns the node itself untouched. Its
 * inferred type is the standard predicate type, cached only under the conditions in inferredType.
 * Both children are told they sit in predicate position.
 */
package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.StandardLibrary;

/**
 * <p>A predicate expression of the form <code>(lhs\rhs)</code>, built
 * from two expressions that name the same predicate.</p>
 * @ast node
 */
public class DiffExpr extends Expr implements Cloneable {

  /** @apilevel internal */
  public void flushCache() {
    // The cached inferred type is cleared so the next call recomputes it.
    super.flushCache();
    inferredType_computed = false;
    inferredType_value = null;
  }

  /** @apilevel internal */
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }

  /** @apilevel internal */
  @SuppressWarnings({"unchecked", "cast"})
  @Override
  public DiffExpr clone() throws CloneNotSupportedException {
    DiffExpr node = (DiffExpr) super.clone();
    // The clone does not inherit the cached type and computes its own on first request.
    node.inferredType_computed = false;
    node.inferredType_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

  /** @apilevel internal */
  @SuppressWarnings({"unchecked", "cast"})
  public DiffExpr copy() {
    try {
      DiffExpr node = clone();
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }

      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }

  /** @apilevel internal */
  @SuppressWarnings({"unchecked", "cast"})
  public DiffExpr fullCopy() {
    DiffExpr tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        ASTNode child = children[i];
        if (child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }

  /**
   * <p>Collect and record errors.</p>
   */
  @Override
  public void collectErrors() {
    // Only the structure and stage checks run here; no superclass error collection is invoked.
    structureCheck();
    stageCheck();
  }

  @Override
  public void structureCheck() {
    super.structureCheck();

    // With no enclosing predicate reference the delta check is skipped. The checks below never
    // return early, so several problems can be reported together.
    PredicateReference ref = enclosingPredRef();

    // Check for delta modifiers
    if (ref != null) {
      if (ref.getDeltaModifier() != null) {
        problem(ErrorMessages.DIFF_DELTA);
      }
    }

    // Check that both predicates have the same name
    Expr lhsExpr = getLhs();
    Expr rhsExpr = getRhs();
    // Both names pass through baseName before comparison, and exact string equality decides the
    // mismatch.
    String leftName  = baseName(lhsExpr.predicateName());
    String rightName = baseName(rhsExpr.predicateName());
    if (!leftName.equals(rightName)) {
      problem(ErrorMessages.DIFF_PRED_MISMATCH);
    }

    // A difference expression is rejected outright when it appears in a rule head.
    if (ruleHead()) {
      problem(ErrorMessages.HEAD_DIFF_PRED);
    }
  }

  /**
   * Check that an expression occurring in a <code>DiffExpr</code> has
   * no future explicit stage.
   *
   * @param expr is an expression occurring in a
   * <code>DiffExpr</code>, which may be an explicitly staged
   * predicate.
   * @param runStage is the current run stage.
   * @throws AssertionError if <code>expr</code> or
   * <code>runStage</code> are null.
   */
  private void exprStageCheck(Expr expr, Stage runStage) {
    assert expr != null;
    assert runStage != null;

    // A side with no explicit stage is not checked at all.
    Stage stage = expr.getExplicitStage();

    if (stage != null) {
      // A stage later than the run stage is a future error. Otherwise, a non-builtin stage used
      // when the run stage is FINAL is reported with that predicate's name, relying on the
      // asserted StagedPredicateName type for the cast.
      if (stage.greaterThan(runStage)) {
        expr.problem(ErrorMessages.FUTURE_DIFF_PRED, stage);
      } else if (!stage.builtin() && runStage == Stage.FINAL) {
        assert expr instanceof StagedPredicateName;
        expr.problem(ErrorMessages.FOREIGN_FINAL,
                     ((StagedPredicateName)expr).getName(),
                     stage.name());
      }
    }
  }

  /**
   * <p>Check that predicates in the delta difference do not occur in
   * the future.</p>
   */
  @Override
  public void stageCheck() {
    // Each side is checked independently against the same run stage, so both sides can report
    // problems.
    Stage runStage = getProgram().getRunStage();
    exprStageCheck(getLhs(), runStage);
    exprStageCheck(getRhs(), runStage);
  }

  /**
   * <p>Return this.</p>
   */
  @Override
  public DiffExpr substitute(LegacySubstitution sub) {
    // The same instance is returned, not a copy, so substitution never reaches the two children.
    return this;
  }

  /**
   * <p>Return this.</p>
   */
  @Override
  public DiffExpr substitute(Substitution sub) {
    return this;
  }

  @Override
  public String predicateName() {
    return predNameHelper(this);
  }

        public DiffExpr() {
        }

        /**
         * Both slots start null and are filled only by the two-argument constructor or the
         * setters.
         */
        public void init$Children() {
                children = new ASTNode[2];
        }

        public DiffExpr(
            Expr p0,
            Expr p1        ) {
                setChild(p0, 0);
                setChild(p1, 1);
        }

        protected int numChildren() {
                return 2;
        }

        public boolean mayHaveRewrite() {
                return false;
        }

        public void setLhs(Expr node) {
                setChild(node, 0);
        }

        public Expr getLhs() {
                return (Expr)getChild(0);
        }

        public Expr getLhsNoTransform() {
                return (Expr)getChildNoTransform(0);
        }

        public void setRhs(Expr node) {
                setChild(node, 1);
        }

        public Expr getRhs() {
                return (Expr)getChild(1);
        }

        public Expr getRhsNoTransform() {
                return (Expr)getChildNoTransform(1);
        }
/** @apilevel internal */

  public StringBuilder pp(StringBuilder sb, boolean delta) {
    state();
    // For sides printing as p and q the output is "(p\q)"; the Java literal "\\" is a single
    // backslash.
    sb.append("(");
    getLhs().pp(sb, delta);
    sb.append("\\");
    getRhs().pp(sb, delta);
    sb.append(")");
    return sb;
  }
    /**
     * @ast method
     */
    @SuppressWarnings({"unchecked", "cast"})
    public InferenceResult inferredType() {
      // The value is stored on every call, but it is marked computed only if the node is final and
      // no evaluation boundary was crossed during the computation; otherwise the next call
      // recomputes it.
      if (inferredType_computed) {
        return inferredType_value;
      }
      ASTNode$State state = state();
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      inferredType_value = inferredType_compute();
      if (isFinal && num == state().boundariesCrossed) {
        inferredType_computed = true;
      }
      return inferredType_value;
    }
    /** @apilevel internal */
    private InferenceResult inferredType_compute() {
// The type is always the standard predicate type, whatever the two sides are.
InferenceResult result = InferenceResults.type(StandardLibrary.PREDICATE);
      return result;
    }
    protected boolean inferredType_computed = false;

    protected InferenceResult inferredType_value;

    /** @apilevel internal */
    public boolean Define_boolean_inPredicatePosition(ASTNode caller, ASTNode child) {
      // Both the right and left child are in predicate position; any other caller defers to the
      // superclass.
      if (caller == getRhsNoTransform()) {
        return true;
      }
      else {
        if (caller == getLhsNoTransform()) {
          return true;
        }
      }
      return super.Define_boolean_inPredicatePosition(caller, child);
    }
    /**
     * The node declares no rewrite, so rewriting defers entirely to the superclass.
     */
    public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
