/*
 * Models a division expression whose left operand sits in child slot 0 and right operand in slot
 * 1. It reports "/" as its operator, "divide" as its functor and "divide_expr" as its binary
 * expression type. copy makes a shallow duplicate, and fullCopy then deep-copies the operands.
 */
package datalog.ast;

public class Divide extends BinaryExpr implements Cloneable {

  public void flushCache() {
    super.flushCache();
  }

  public void flushCollectionCache() {
    super.flushCollectionCache();
  }

  public Divide() {
    super();
  }

  public void init$Children() {
    // Both operand slots start out null until set through setLhs and setRhs or the two-argument
    // constructor.
    children = new ASTNode[2];
  }

  public Divide(Expr p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }

  public Divide clone() throws CloneNotSupportedException {
    Divide node = (Divide) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

  public Divide copy() {
    try {
      Divide node = clone();
      // The copy is detached and gets its own children array, but it still shares the operand
      // nodes with the original.
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
    }
    throw new Error("Error: clone not supported for "
        + getClass().getName());
  }

  public Divide fullCopy() {
    Divide tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = children[i];
        if (child != null) {
          // Each operand is deep-copied, so the returned tree shares no expression node with this
          // one.
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }

  boolean canEquiv(Object that) {
    return that instanceof Divide;
  }

  public boolean equiv(Object that) {
    // Another node is equivalent only if it is also a Divide and the superclass comparison
    // succeeds.
    if (that instanceof Divide) {
      return super.equiv(that);
    }
    return false;
  }

  public String binaryExprType() {
    return "divide_expr";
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
  public String opString() {
    state();
    return "/";
  }
  public String functorName() {
    state();
    return "divide";
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
