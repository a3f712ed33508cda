/*
 * Models a clause written as a head expression, an infix operator and a body expression, where
 * subclasses supply the operator text and functor name. On top of the base clause behaviour it
 * adds a name check that the head is an application, a type check for functional heads, structural
 * equivalence and hashing over both sides, in-place substitution, and printing. It also defines
 * context values that its two children read, such as whether they sit in a rule head, the
 * enclosing clause and the expected type. One computed value, the variable types of the body, is
 * memoized and reset by flushCache and clone.
 */
package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import java.util.Arrays;

public abstract class InfixAggregate extends Clause implements Cloneable {
  public void flushCache() {
    super.flushCache();
    // The body-types memo is dropped along with the base caches; without this, a stale
    // StaticConstraint would survive tree changes.
    typesInBody_computed = false;
    typesInBody_value = null;
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  public InfixAggregate clone() throws CloneNotSupportedException {
    InfixAggregate node = (InfixAggregate)super.clone();
    // A clone must recompute the body types rather than reuse the original's cached value.
    node.typesInBody_computed = false;
    node.typesInBody_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  boolean canEquiv(Object that) {
    return that instanceof InfixAggregate;
  }
  public boolean equiv(Object that) {
    // Requires equivalence at the Clause level plus pairwise equivalence of the heads and of the
    // bodies.
    if (that instanceof InfixAggregate) {
      InfixAggregate i = (InfixAggregate)that;
      return super.equiv(i) && getLhs().equiv(i.getLhs())
                               && getRhs().equiv(i.getRhs());
    } else {
      return false;
    }
  }
  /**
   * Mutates this node: the head is replaced first, then the body, then the base clause applies the
   * substitution; the same node is returned.
   */
  public InfixAggregate substitute(LegacySubstitution sub) {
    setLhs(getLhs().substitute(sub));
    setRhs(getRhs().substitute(sub));
    super.substitute(sub);
    return this;
  }
  public boolean checkNormalizedTree() { return true; }
  public ProtoBuf.Clause protoClause() {
          // This construct has no serialized form, so one that survives to the end of compilation
          // is reported as an internal error.
          throw new InternalCompilerException(this, "unexpected construct in result of compilation: " +
                  "InfixAggregate: " + dumpTree());
      }
  public void nameCheck() {
    super.nameCheck();
    // The head must be an Application; any other expression shape is reported as
    // ILLEGAL_INFIX_HEAD.
    if (!(getLhs() instanceof Application)) {
      problem(ErrorMessages.ILLEGAL_INFIX_HEAD);
    }
  }
  public int structHash() {
    // Folds the class hash, then the head hash, then the body hash, each time multiplying by 643,
    // starting from 883; because of this order, two nodes that differ only by swapped sides
    // usually hash differently.
    int result = 883;
    result = 643 * result + getClass().hashCode();  // class
    result = 643 * result + getLhs().structHash();
    result = 643 * result + getRhs().structHash();
    return result;
  }
  public InfixAggregate substitute(Substitution sub) {
    setLhs(getLhs().substitute(sub));
    setRhs(getRhs().substitute(sub));
    super.substitute(sub);
    return this;
  }
  public void typeCheck() {
    super.typeCheck();

    // The check applies only when the head is an application with a resolved declaration;
    // otherwise nothing is reported here beyond the base checks.
    if (getLhs() instanceof Application && ((Application)getLhs()).hasDecl()) {
      Predicate lhsDecl = ((Application)getLhs()).decl();
      // For a functional head, the rhs type must exactly match the head's value type.
      if (lhsDecl.isFunctional()) {
        InferenceResult expectedLhsValueType = getProgram().valueType(lhsDecl);
        InferenceResult rhsType = getRhs().inferredType();
        // A mismatch is reported only when both inferred results are concrete types; an unresolved
        // result on either side skips the comparison.
        if (expectedLhsValueType.isType() && rhsType.isType() &&
            !expectedLhsValueType.asType().equals(rhsType.asType())) {
          problem(ErrorMessages.AGG_TYPE_NOT_EXACT, rhsType.asType().toString(), expectedLhsValueType.asType().toString());
        }
      }
    }
  }
  public InfixAggregate() {
    super();
  }
  public void init$Children() {
    children = new ASTNode[2];
  }
  public InfixAggregate(Expr p0, Expr p1) {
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
  public abstract String opString();

  public abstract String functorName();

  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
        if (verbose && getVarDecls().size() > 0) {
          sb.append("/*forall ");
          ppCollection(getVarDecls(), ",", sb, verbose);
          sb.append("*/ ");
        }
        getLhs().pp(sb, verbose);
        sb.append(" ");
        sb.append(opString());
        sb.append(" ");
        getRhs().pp(sb, verbose);
        return sb;
    }
  /**
   * Memo for typesInBody; the flag and the value are reset together by flushCache and clone.
   */
  protected boolean typesInBody_computed = false;
  protected StaticConstraint<VarDecl>  typesInBody_value;
  /**
   * The inferred types of all variables used in the body of an aggregate.
   */
  public StaticConstraint<VarDecl> typesInBody() {
    // The computed constraint is cached only when the node is final and no boundaries were crossed
    // during the computation; otherwise it is recomputed on every call.
    if(typesInBody_computed) {
      return typesInBody_value;
    }
    ASTNode$State state = this.state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    typesInBody_value = typesInBody_compute();
    if (isFinal && num == this.state().boundariesCrossed) {
      typesInBody_computed = true;
    }
    return typesInBody_value;
  }
  private StaticConstraint<VarDecl> typesInBody_compute() {
      return getRhs().varDeclTypes();
    }
  public boolean isAggregate() {
    state();
    return true;
  }
  /**
   * The head counts as a rule head and the body does not; any other caller gets the answer from
   * this node's parent.
   */
  public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
    if (caller == getRhsNoTransform()) {
      { return false; }
    }
    else if (caller == getLhsNoTransform()) {
      return true;
    }
    else { return getParent().Define_boolean_ruleHead(this, caller); }
  }
  public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
    if (caller == getRhsNoTransform()) {
      { return false; }
    }
    else if (caller == getLhsNoTransform()) {
      return true;
    }
    else { return getParent().Define_boolean_syntacticRuleHead(this, caller); }
  }
  /**
   * Neither child is treated as a constraint premise or as part of a constraint conclusion.
   */
  public boolean Define_boolean_constraintPremise(ASTNode caller, ASTNode child) {
    int childIndex = getIndexOfChild(caller);
    return false;
  }
  public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
    int childIndex = getIndexOfChild(caller);
    return false;
  }
  /**
   * Both the head and the body report that they are inside an infix aggregate.
   */
  public boolean Define_boolean_isInfixAggregateExpr(ASTNode caller, ASTNode child) {
    if (caller == getRhsNoTransform()) {
      { return true; }
    }
    else if (caller == getLhsNoTransform()) {
      return true;
    }
    else { return super.Define_boolean_isInfixAggregateExpr(caller, child); }
  }
  public boolean Define_boolean_inFact(ASTNode caller, ASTNode child) {
    int childIndex = getIndexOfChild(caller);
    return false;
  }
  /**
   * Both sides see this aggregate as their enclosing clause.
   */
  public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child) {
    if (caller == getRhsNoTransform()) {
      { return this; }
    }
    else if (caller == getLhsNoTransform()) {
      return this;
    }
    else { return super.Define_Clause_enclosingClause(caller, child); }
  }
  public boolean Define_boolean_rewriteWhereToConjunction(ASTNode caller, ASTNode child) {
    // Where-to-conjunction rewriting is enabled only inside the body and is disabled in the head.
    if (caller == getRhsNoTransform()) {
      { return true; }
    }
    else if (caller == getLhsNoTransform()) {
      return false;
    }
    else { return getParent().Define_boolean_rewriteWhereToConjunction(this, caller); }
  }
  public InferenceResult Define_InferenceResult_expectedType(ASTNode caller, ASTNode child) {
    if (caller == getRhsNoTransform()) {
      // The body is expected to have the head's expected type, and the head's type is computed
      // polymorphically from both sides with no extra hint, which links the two sides' inference.
      return getLhs().expectedType();
    }
    else if (caller == getLhsNoTransform()) {
      { return _computePolymorphicType(Arrays.asList(getLhs(), getRhs()), Option.none()); }
    }
    else { return getParent().Define_InferenceResult_expectedType(this, caller); }
  }
  public boolean Define_boolean_inPredicatePosition(ASTNode caller, ASTNode child) {
    int childIndex = getIndexOfChild(caller);
    return false;
  }
  /**
   * Every child is treated as positive and inside an aggregate, while inPredicatePosition and
   * inFact are false for all children.
   */
  public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child) {
    int childIndex = getIndexOfChild(caller);
    return true;
  }
  public boolean Define_boolean_inBindingContext(ASTNode caller, ASTNode child) {
    // Both sides are binding contexts, so variables can be bound in the head as well as in the
    // body.
    if (caller == getRhsNoTransform()) {
      { return true; }
    }
    else if (caller == getLhsNoTransform()) {
      return true;
    }
    else { return getParent().Define_boolean_inBindingContext(this, caller); }
  }
  public boolean Define_boolean_inAggregate(ASTNode caller, ASTNode child) {
    int childIndex = getIndexOfChild(caller);
    return true;
  }
  public boolean Define_boolean_insideSignature(ASTNode caller, ASTNode child) {
    // Neither side is treated as being inside a signature.
    if (caller == getRhsNoTransform()) {
      { return false; }
    }
    else if (caller == getLhsNoTransform()) {
      return false;
    }
    else { return getParent().Define_boolean_insideSignature(this, caller); }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
