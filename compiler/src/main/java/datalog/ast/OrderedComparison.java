/*
 * Base for comparisons that need an ordering between the left operand (child 0) and the right
 * operand (child 1). Its type check adds to the inherited check the rule that the left operand's
 * type must be primitive.
 */
package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.inference.InferenceResult;

public abstract class OrderedComparison extends Comparison implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  public OrderedComparison clone() throws CloneNotSupportedException {
    OrderedComparison node = (OrderedComparison) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * Only the left operand's inferred type is checked. A non-primitive type is reported as
   * COMP_UNORDERED with the type's name, while a result that is not a type reports nothing here.
   */
  public void typeCheck() {
    super.typeCheck();
    InferenceResult comparisonType = getLhs().inferredType();
    if (comparisonType.isType() && !comparisonType.asType().isPrimitive())
      problem(ErrorMessages.COMP_UNORDERED, comparisonType.asType().toString());
  }
  public OrderedComparison(Expr p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  public OrderedComparison() {
  }

  public void init$Children() {
    children = new ASTNode[2];
  }
  protected int numChildren() {
    return 2;
  }
  /**
   * Returns true, unlike Orelse and Plus, which offer no rewrite.
   */
  public boolean mayHaveRewrite() {
    return true;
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
  public ASTNode rewriteTo() {
      return super.rewriteTo();
  }
}
