/*
 * Extends a parsed name with a stage: the name text comes from ParseName and the suffix lives in a
 * child node. Equivalence, hashing and printing each combine both parts, so names that differ only
 * in their stage are told apart. The copy methods follow the usual steps, and fullCopy also
 * deep-copies the suffix child.
 */
package datalog.ast;

/**
 * A parsed name followed by a stage suffix, as in "p@prev". The StageSuffix is its only child, in
 * slot 0. Name analysis turns it into a StagedPredicateName.
 */
public class StagedParseName extends ParseName implements Cloneable {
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
  public StagedParseName clone() throws CloneNotSupportedException {
    StagedParseName node = (StagedParseName) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public StagedParseName copy() {
    try {
      StagedParseName node = clone();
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
  public StagedParseName fullCopy() {
    StagedParseName tree = copy();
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
    return that instanceof StagedParseName;
  }
  public boolean equiv(Object that) {
    if (that instanceof StagedParseName) {
      StagedParseName n = (StagedParseName) that;
      // Equivalence needs both the inherited name check and equivalent suffixes; comparing
      // "p@prev" against a plain ParseName "p" already fails at the instanceof test.
      return super.equiv(n) && getStageSuffix().equiv(n.getStageSuffix());
    }
    return false;
  }
  public int structHash() {
    int result = 53;
    // The inherited hash of the name is folded in before the suffix's, so the same name with a
    // different stage usually hashes differently.
    result = 37 * result + super.structHash();
    result = 37 * result + getStageSuffix().structHash();
    return result;
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    sb.append(getName());
    // The suffix prints its own "@", so name "p" with suffix "prev" gives "p@prev".
    getStageSuffix().pp(sb, verbose);
    return sb;
  }
  public StagedParseName() {
    super();
  }
  public void init$Children() {
    // One slot for the StageSuffix.
    children = new ASTNode[1];
  }
  public StagedParseName(String p0, StageSuffix p1) {
    setName(p0);
    // The suffix goes into slot 0, where getStageSuffix reads it back.
    setChild(p1, 0);
  }
  protected int numChildren() {
    return 1;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public StageSuffix getStageSuffix() {
    return (StageSuffix) getChild(0);
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
