package datalog.ast;

import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Polymorphic;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateBound;
import com.dalbelix.datastructure.Option;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * An infix operator applied to two operands, "lhs op rhs". The left operand is child 0 and the
 * right operand child 1. As an invocation its arguments are the two operands, followed by the
 * value the expression stands for.
 */
public abstract class BinaryExpr extends OperatorExpr implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
    polymorphicType_computed = false;
    polymorphicType_value = null;
    inferredType_computed = false;
    inferredType_value = null;
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public BinaryExpr clone() throws CloneNotSupportedException {
    // The clone recomputes its types from its own place in the tree.
    BinaryExpr node = (BinaryExpr) super.clone();
    node.polymorphicType_computed = false;
    node.polymorphicType_value = null;
    node.inferredType_computed = false;
    node.inferredType_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  boolean canEquiv(Object that) {
    return that instanceof BinaryExpr;
  }
  public boolean equiv(Object that) {
    if (that instanceof BinaryExpr) {
      BinaryExpr b = (BinaryExpr) that;
      return super.equiv(b) && getLhs().equiv(b.getLhs()) && getRhs().equiv(b.getRhs());
    }
    return false;
  }
  public int structHash() {
    int result = 877;
    result = 23 * result + super.structHash();
    result = 23 * result + getLhs().structHash();
    result = 23 * result + getRhs().structHash();
    return result;
  }
  /**
   * Rewrites both operands in place and returns this node.
   */
  public Expr substitute(LegacySubstitution sub) {
    setLhs(getLhs().substitute(sub));
    setRhs(getRhs().substitute(sub));
    return this;
  }
  public Expr substitute(Substitution sub) {
    setLhs(getLhs().substitute(sub));
    setRhs(getRhs().substitute(sub));
    return this;
  }
  public boolean hasConditional() {
    return getLhs().conditional() != null || getRhs().conditional() != null;
  }
  public boolean hasWith() {
    return getLhs() instanceof With || getRhs() instanceof With;
  }
  /**
   * As one side of an equality, "a op b = c" is a simple type constraint when both operands are
   * atomic.
   */
  public boolean isSimpleTypeEqLhs() {
    state();
    return getLhs() instanceof AtomicExpr && getRhs() instanceof AtomicExpr;
  }
  public boolean isSimpleTypeEqRhs() {
    state();
    return getLhs() instanceof AtomicExpr && getRhs() instanceof AtomicExpr;
  }
  /**
   * A new list on each call, so callers may append the value.
   */
  public java.util.List<Expr> getInvocationArgList() {
    state();
    java.util.List<Expr> l = new LinkedList<Expr>();
    l.add(getLhs());
    l.add(getRhs());
    return l;
  }
  public Option<Expr> declArg(int arg) {
    state();
    switch (arg) {
    case 0:
      return Option.<Expr>some(getLhs());
    case 1:
      return Option.<Expr>some(getRhs());
    default:
      return Option.<Expr>none();
    }
  }
  /**
   * A nested operation is bound when one of its viable binding patterns computes its value, the
   * last argument, from the others.
   */
  public boolean isBound() {
    state();
    for (com.dalbelix.datastructure.Pattern p : bindingEnumerationPattern()) {
      if (!p.bound(p.arity() - 1)) {
        return true;
      }
    }
    return false;
  }
  public abstract String binaryExprType();
  public abstract String opString();
  /**
   * Prints "lhs op rhs". An operand that is itself a binary expression is parenthesized, so the
   * grouping survives.
   */
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    ppOperand(getLhs(), sb, verbose);
    sb.append(" ");
    sb.append(opString());
    sb.append(" ");
    ppOperand(getRhs(), sb, verbose);
    return sb;
  }
  private static void ppOperand(Expr e, StringBuilder sb, boolean verbose) {
    if (e instanceof BinaryExpr) {
      sb.append("(");
      e.pp(sb, verbose);
      sb.append(")");
    } else {
      e.pp(sb, verbose);
    }
  }
  public BinaryExpr() {
    super();
  }
  public void init$Children() {
    children = new ASTNode[2];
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
    return (Expr) getChild(0);
  }
  public Expr getLhsNoTransform() {
    return (Expr) getChildNoTransform(0);
  }
  public void setRhs(Expr node) {
    setChild(node, 1);
  }
  public Expr getRhs() {
    return (Expr) getChild(1);
  }
  public Expr getRhsNoTransform() {
    return (Expr) getChildNoTransform(1);
  }
  protected boolean polymorphicType_computed = false;
  protected InferenceResult polymorphicType_value;
  /**
   * The instantiation type of the operator, unified over both operands. Requires decl() to be
   * Polymorphic.
   */
  public InferenceResult polymorphicType() {
    if (polymorphicType_computed) {
      return polymorphicType_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    polymorphicType_value = polymorphicType_compute();
    if (isFinal && num == state().boundariesCrossed) polymorphicType_computed = true;
    return polymorphicType_value;
  }
  private InferenceResult polymorphicType_compute() {
    return _computePolymorphicType(Arrays.<Expr>asList(getLhs(), getRhs()), Option.<Polymorphic>some((Polymorphic) decl()));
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
    if (isFinal && num == state().boundariesCrossed) inferredType_computed = true;
    return inferredType_value;
  }
  /**
   * The type of the operator's value (its last argument): the fixed bound, or the argument type
   * for the instantiation type of the operands. TOP while the operator is unknown.
   */
  private InferenceResult inferredType_compute() {
    Option<Predicate> optDecl = lookupDecl();
    if (optDecl.isNone())
      return InferenceResults.TOP;
    Predicate decl = optDecl.unwrap();
    if (!decl.isPolymorphic())
      return getProgram().valueType(decl);
    Polymorphic poly = (Polymorphic) decl;
    int valueIndex = decl.arity().intValue() - 1;
    PredicateBound bound = poly.getPredicateBound(valueIndex);
    if (bound.isFixed())
      return bound.getLowerBound();
    return _computePolymorphicArgType(valueIndex, poly, polymorphicType());
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
