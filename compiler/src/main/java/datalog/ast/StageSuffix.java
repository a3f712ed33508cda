/*
 * Represents a stage suffix as a leaf syntax node whose only data is the name token. equiv,
 * structHash and pp all read that token through getName, so they treat a missing name the same
 * way. The copy methods follow the same clone, detach and deep-copy steps as the other nodes.
 */
package datalog.ast;

/**
 * The "@stage" part of a staged name or expression. It holds only the stage name as written.
 */
public class StageSuffix extends Syntax implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public StageSuffix clone() throws CloneNotSupportedException {
    StageSuffix node = (StageSuffix) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public StageSuffix copy() {
    try {
      StageSuffix node = clone();
      // The copy is detached and gets its own children array; the children stay shared until
      // fullCopy replaces them.
      node.parent = null;
      if (children != null)
        node.children = (ASTNode[]) children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public StageSuffix fullCopy() {
    StageSuffix tree = copy();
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
  boolean canEquiv(Object that) {
    return that instanceof StageSuffix;
  }
  public boolean equiv(Object that) {
    if (that instanceof StageSuffix) {
      StageSuffix s = (StageSuffix) that;
      // Two suffixes are equivalent only when the inherited check passes and their names match
      // exactly, so "@prev" and "@Prev" differ.
      return super.equiv(s) && getName().equals(s.getName());
    }
    return false;
  }
  public int structHash() {
    int result = 67;
    // The hash depends only on the name, so suffixes that are equivalent by name get the same
    // hash; for "prev" it is 31 * 67 + "prev".hashCode().
    result = 31 * result + getName().hashCode();
    return result;
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    sb.append("@");
    sb.append(getName());
    return sb;
  }
  public StageSuffix() {
    super();
  }
  public void init$Children() {
  }
  public StageSuffix(String p0) {
    setName(p0);
  }
  protected int numChildren() {
    return 0;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * @apilevel low-level
   */
  protected String tokenString_Name;
  public void setName(String value) {
    tokenString_Name = value;
  }
  public String getName() {
    // An unset token reads as the empty string, so a suffix built with the no-argument constructor
    // prints as "@" and hashes without a null check.
    return tokenString_Name != null ? tokenString_Name : "";
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
