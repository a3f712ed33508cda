package datalog.ast;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.datastructure.Option;

/**
 * An expression with an explicit stage, as in "f[x]@prev" or a predicate variable "P@prev". The
 * expression is child 0 and the StageSuffix child 1. Everything but the stage comes from the
 * expression.
 */
public class StagedExpr extends Expr implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
    inferredType_computed = false;
    inferredType_value = null;
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public StagedExpr clone() throws CloneNotSupportedException {
    StagedExpr node = (StagedExpr) super.clone();
    node.inferredType_computed = false;
    node.inferredType_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public StagedExpr copy() {
    try {
      StagedExpr node = clone();
      // The copy is detached and gets its own children array; the children stay shared until
      // fullCopy replaces them.
      node.parent = null;
      if (children != null)
        node.children = (ASTNode[]) children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public StagedExpr fullCopy() {
    StagedExpr tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if (child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  boolean canEquiv(Object that) {
    return that instanceof StagedExpr;
  }
  public boolean equiv(Object that) {
    if (that instanceof StagedExpr) {
      StagedExpr s = (StagedExpr) that;
      return super.equiv(s) && getExpr().equiv(s.getExpr())
          && getStageSuffix().equiv(s.getStageSuffix());
    }
    return false;
  }
  public int structHash() {
    int result = 331;
    result = 97 * result + getClass().hashCode();
    result = 97 * result + getExpr().structHash();
    result = 97 * result + getStageSuffix().structHash();
    return result;
  }
  /**
   * Rewrites the expression in place and returns this node.
   */
  public Expr substitute(LegacySubstitution sub) {
    setExpr(getExpr().substitute(sub));
    return this;
  }
  public Expr substitute(Substitution sub) {
    setExpr(getExpr().substitute(sub));
    return this;
  }
  /**
   * The stage named by the suffix.
   */
  public Stage getExplicitStage() {
    String suffix = getStageSuffix().getName();
    Option<Stage> optStage = Stage.fromString(suffix);
    if (optStage.isNone())
      throw new InternalCompilerException(this, "expected a stage suffix after @, found '" + suffix + "'");
    return optStage.unwrap();
  }
  /**
   * The name of the staged predicate, carrying the stage as "name@stage"; null when the
   * expression names no predicate.
   */
  public String predicateName() {
    String name = getExpr().predicateName();
    if (name == null)
      return null;
    return name + "@" + getStageSuffix().getName();
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    getExpr().pp(sb, verbose);
    getStageSuffix().pp(sb, verbose);
    return sb;
  }
  public StagedExpr() {
    super();
  }
  public void init$Children() {
    children = new ASTNode[2];
  }
  public StagedExpr(Expr p0, StageSuffix p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  protected int numChildren() {
    return 2;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public void setExpr(Expr node) {
    setChild(node, 0);
  }
  public Expr getExpr() {
    return (Expr) getChild(0);
  }
  public Expr getExprNoTransform() {
    return (Expr) getChildNoTransform(0);
  }
  public StageSuffix getStageSuffix() {
    return (StageSuffix) getChild(1);
  }
  protected boolean inferredType_computed = false;
  protected InferenceResult inferredType_value;
  /**
   * Cached only when the node is final and no boundary was crossed during the computation.
   */
  public InferenceResult inferredType() {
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
  /**
   * The stage does not change the type.
   */
  private InferenceResult inferredType_compute() {
    return getExpr().inferredType();
  }
  /**
   * The staged expression stands where this node stands, so it is in predicate position exactly
   * when this node is.
   */
  public boolean Define_boolean_inPredicatePosition(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      return inPredicatePosition();
    }
    return super.Define_boolean_inPredicatePosition(caller, child);
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
