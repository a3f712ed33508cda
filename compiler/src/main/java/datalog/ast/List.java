package datalog.ast;

import java.util.ArrayList;

/**
 * A list of child nodes. It has as many children as have been added.
 */
public class List<T extends ASTNode> extends ASTNode<T> implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public List<T> clone() throws CloneNotSupportedException {
    List<T> node = (List<T>) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public List<T> copy() {
    try {
      List<T> node = (List<T>) clone();
      // A copy is detached from its parent and gets its own children array. The child nodes
      // stay shared until fullCopy replaces them.
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }
  @SuppressWarnings({"unchecked", "cast"})
  public List<T> fullCopy() {
    List<T> tree = (List<T>) copy();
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
  boolean canEquiv(Object o) {
    return o instanceof List;
  }
  /**
   * Lists are equivalent when they have the same length and equivalent elements at every
   * position.
   */
  public boolean equiv(Object o) {
    if (!(o instanceof List) || !super.equiv(o)) {
      return false;
    }
    List<?> that = (List<?>) o;
    if (getNumChild() != that.getNumChild()) {
      return false;
    }
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode a = getChild(i);
      ASTNode b = that.getChild(i);
      if (a == null ? b != null : !a.equiv(b)) {
        return false;
      }
    }
    return true;
  }
  public List() {
    super();
  }
  /**
   * Appends node and returns this list, so calls can be chained.
   */
  public List<T> add(T node) {
    addChild(node);
    return this;
  }
  /**
   * Prints the elements separated by sep.
   */
  public StringBuilder pp(String sep, StringBuilder sb, boolean verbose) {
    for (int i = 0; i < getNumChild(); i++) {
      if (i > 0) {
        sb.append(sep);
      }
      getChild(i).pp(sb, verbose);
    }
    return sb;
  }
  /**
   * The elements, in order, as a new java.util.List.
   */
  public java.util.List<T> toList() {
    java.util.List<T> result = new ArrayList<T>(getNumChild());
    for (T node : this) {
      result.add(node);
    }
    return result;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
