/*
 * Represents an infix max aggregate with two Expr children, slot 0 and slot 1, built on
 * InfixAggregate, whose operator text is "max=" and whose functor name is "max". Copies are made
 * in three steps: clone, then copy, which detaches the parent and the child array, then fullCopy,
 * which deep-copies each non-null child. equiv only matches another Max.
 */
package datalog.ast;

public class Max extends InfixAggregate implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"unchecked", "cast"}) 
  public Max clone() throws CloneNotSupportedException {
    Max node = (Max) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @SuppressWarnings({"unchecked", "cast"})     public Max copy() {
      try {
          Max node = (Max) clone();
          // Without clearing the parent and cloning the array, the copy would still hang under the
          // original's parent and share its mutable child array.
          node.parent = null;
          if(children != null)
            node.children = (ASTNode[]) children.clone();
          return node;
        } catch (CloneNotSupportedException e) {
        }
        // Only reached after a swallowed CloneNotSupportedException, which is turned into an
        // unchecked Error naming the class.
        throw new Error("Error: clone not supported for " +
          getClass().getName());
      }
  @SuppressWarnings({"unchecked", "cast"})   
  public Max fullCopy() {
    Max tree = (Max) copy();
    if (children != null) {
      // Each non-null child is replaced with its own deep copy, so edits to the copied subtree
      // leave the original untouched. Null slots are skipped.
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
    return o instanceof Max;
  }
  public boolean equiv(Object o) {
    if(o instanceof Max) {
      return super.equiv(o);
    }
    return false;
  }
  public Max() {
    super();
  }
  public void init$Children() {
    children = new ASTNode[2];
  }
  public Max(Expr p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  protected int numChildren() {
    return 2;
  }
  /**
   * Reports that this node is not rewritten; rewriteTo below only defers to InfixAggregate.
   */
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
    return "max=";
  }
  public String functorName() {
    state();
    return "max";
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
