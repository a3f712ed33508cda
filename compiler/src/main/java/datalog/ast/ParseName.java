package datalog.ast;

/**
 * A name as the parser reads it, before name analysis decides whether it denotes a predicate, a
 * variable or an anonymous variable. The text may be qualified ("a:b:c") or "_".
 */
public class ParseName extends Name implements Cloneable {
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
  public ParseName clone() throws CloneNotSupportedException {
    ParseName node = (ParseName) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public ParseName copy() {
    try {
      ParseName node = clone();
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
  public ParseName fullCopy() {
    ParseName tree = copy();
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
    return that instanceof ParseName;
  }
  public boolean equiv(Object that) {
    // The name text is compared by Name.
    if (that instanceof ParseName) {
      return super.equiv(that);
    }
    return false;
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    sb.append(getName());
    return sb;
  }
  public ParseName() {
    super();
  }
  public void init$Children() {
  }
  public ParseName(String p0) {
    setName(p0);
  }
  protected int numChildren() {
    return 0;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
