/*
 * Binary addition node with the left operand at child 0 and the right operand at child 1. It
 * prints as + and reports add as its functor name. copy detaches a clone from its parent with a
 * fresh children array, and fullCopy builds on it to copy the subtrees. equiv accepts only another
 * Plus before deferring to the superclass comparison.
 */
package datalog.ast;

  public class Plus extends BinaryExpr implements Cloneable {
    @Override
  public void flushCache() {
    super.flushCache();
  }
    @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
    @Override
  public Plus clone() throws CloneNotSupportedException {
    Plus node = (Plus) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
    @Override
  public Plus copy() {
      try {
          Plus node = clone();
          // Clearing the parent keeps the copy out of the original tree; cloning the array stops
          // later setChild calls on the copy from changing the original's children.
          node.parent = null;
          if(children != null) node.children = (ASTNode[]) children.clone();
          return node;
        } catch (CloneNotSupportedException e) {
        }
        throw new Error("Error: clone not supported for " +
          getClass().getName());
  }
  @SuppressWarnings({"unchecked", "cast"})
    @Override
  public Plus fullCopy() {
    // Each non-null child is replaced by its own full copy through setChild, so the new node gets
    // its own subtrees; null slots stay null.
    Plus tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  boolean canEquiv(Object o) {
        return o instanceof Plus;
      }
      @Override
  public boolean equiv(Object o) {
        // Requires the other object to be a Plus, so an Orelse with the same operands is never
        // equivalent; the superclass then compares the rest.
        if(o instanceof Plus)
        return super.equiv(o);
        else return false;
      }
      @Override
  public String binaryExprType() { return "plus_expr"; }
      @Override
  public String opString()  {
    state();
	return "+";
  }
      @Override
  public String functorName()  {
    state();
	return "add";
  }
  public Plus(Expr p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  public Plus() {
  }

  public void init$Children() {
    children = new ASTNode[2];
  }
  protected int numChildren() {
    return 2;
  }
  /**
   * Addition offers no rewrite, so rewriteTo only defers to the superclass.
   */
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
  public ASTNode rewriteTo() {
      return super.rewriteTo();
  }
}
