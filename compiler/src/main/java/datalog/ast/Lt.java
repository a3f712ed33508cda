/*
 * Represents a less-than comparison between two Expr operands, with the left one in child slot 0
 * and the right one in slot 1, built on OrderedComparison. Copying works in layers: clone
 * duplicates the node object, copy detaches the clone from its parent and gives it its own child
 * array, and fullCopy then replaces each non-null child with a deep copy. The node supplies "<" as
 * its operator text and "lt_2" as its comparison name. equiv accepts only another Lt before
 * handing the structural check to the superclass.
 */
package datalog.ast;

public class Lt extends OrderedComparison implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"unchecked", "cast"}) 
  public Lt clone() throws CloneNotSupportedException {
    Lt node = (Lt) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @SuppressWarnings({"unchecked", "cast"})     public Lt copy() {
      try {
          Lt node = (Lt) clone();
          // The clone still points at the original parent and the original child array. Clearing
          // the parent detaches the copy. Cloning the array means a later setChild on the copy
          // cannot change the original, although both still hold the same child nodes at this
          // point.
          node.parent = null;
          if(children != null)
            node.children = (ASTNode[]) children.clone();
          return node;
        } catch (CloneNotSupportedException e) {
        }
        // Reached only when clone throws CloneNotSupportedException, which the empty catch
        // swallows. The failure then surfaces as an unchecked Error naming the concrete class.
        throw new Error("Error: clone not supported for " +
          getClass().getName());
      }
  @SuppressWarnings({"unchecked", "cast"})   
  public Lt fullCopy() {
    Lt tree = (Lt) copy();
    // Null slots stay null, and every non-null child is replaced by its own fullCopy, so the
    // result shares no child node with the original.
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
    return o instanceof Lt;
  }
  public boolean equiv(Object o) {
    if(o instanceof Lt) {
      return super.equiv(o);
    }
    return false;
  }
  String comparisonName()   {
    return "lt_2";
  }
  public Lt() {
    super();
  }
  public void init$Children() {
    children = new ASTNode[2];
  }
  public Lt(Expr p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  protected int numChildren() {
    return 2;
  }
  /**
   * Returns true, unlike Max, Min and Minus. The rewrite itself is whatever
   * OrderedComparison.rewriteTo produces.
   */
  public boolean mayHaveRewrite() {
    return true;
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
    return "<";
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
