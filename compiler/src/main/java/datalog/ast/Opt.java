/*
 * Holds at most one node in the tree and supports copying it. clone resets the evaluation flags,
 * copy detaches the node from its parent and gives it its own children array, and fullCopy then
 * replaces each present child with a deep copy. Cache flushes and rewriteTo only pass through to
 * ASTNode.
 */
package datalog.ast;

/**
 * An optional child node: it has no children or one.
 */
public class Opt<T extends ASTNode> extends ASTNode<T> implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Opt<T> clone() throws CloneNotSupportedException {
    Opt<T> node = (Opt<T>) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Opt<T> copy() {
    try {
      Opt<T> node = (Opt<T>) clone();
      node.parent = null;
      if (children != null) {
        // Cloning the array means setChild on the copy does not change the original's slots.
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Opt<T> fullCopy() {
    Opt<T> tree = (Opt<T>) copy();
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
  public Opt() {
    super();
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
