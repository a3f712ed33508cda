package datalog.ast;

import com.dalbelix.datastructure.Option;

/**
 * Common root of the program, the compilation units, the clauses and the formulas and
 * expressions. It adds no children of its own.
 * <p>
 * It holds the equations of the inherited attributes that only the direct children of certain
 * nodes have (isScopePoint, parentRule, ...): any other node answers for its children here,
 * without asking further up. Lists and opts are not Syntax nodes, so a node still answers for
 * the elements of its lists.
 */
public abstract class Syntax extends ASTNode<ASTNode> implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Syntax clone() throws CloneNotSupportedException {
    Syntax node = (Syntax) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  public Syntax() {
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
  /**
   * Only the children that a scope construct names (the body of a rule, the formula of a negation
   * or of an exists, the disjuncts, ...) are scope points; their own children are not.
   */
  public boolean Define_boolean_isScopePoint(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * Only the direct formula of a negation has a parent negation.
   */
  public Negation Define_Negation_parentNegation(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return null;
  }
  /**
   * Only the two sides of a constraint have a parent constraint.
   */
  public Constraint Define_Constraint_parentConstraint(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return null;
  }
  /**
   * Only the head and the body of a rule have a parent rule.
   */
  public Rule Define_Rule_parentRule(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return null;
  }
  /**
   * Only an expression that an equality or a function definition sets equal to an invocation
   * has a value expression; expressions nested below it do not.
   */
  public Option<Expr> Define_Option_Expr__valueExpr(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return Option.none();
  }
  public boolean Define_boolean_hasValueExpr(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * Only the arguments of a delta atom or application are delta uses.
   */
  public boolean Define_boolean_isDeltaUse(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * Only the value of a function definition itself is a function definition value.
   */
  public boolean Define_boolean_isFunctionDefValue(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * Only the two sides of an infix aggregate are infix aggregate expressions.
   */
  public boolean Define_boolean_isInfixAggregateExpr(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * Only the operation variables of an external aggregate can be aggregate outputs.
   */
  public boolean Define_boolean_isAggregateOutput(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
