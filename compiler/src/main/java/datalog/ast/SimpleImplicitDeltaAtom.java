package datalog.ast;

import com.dalbelix.compiler.Delta;

/**
 * Delta atom whose delta the compiler inserted, for a pulse predicate in an event rule. It acts as
 * a delta but prints as the plain atom that was written.
 */
public class SimpleImplicitDeltaAtom extends SimpleDeltaAtom implements Cloneable {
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
  public SimpleImplicitDeltaAtom clone() throws CloneNotSupportedException {
    SimpleImplicitDeltaAtom node = (SimpleImplicitDeltaAtom) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public SimpleImplicitDeltaAtom copy() {
    try {
      SimpleImplicitDeltaAtom node = clone();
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
  public SimpleImplicitDeltaAtom fullCopy() {
    SimpleImplicitDeltaAtom tree = copy();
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
    return that instanceof SimpleImplicitDeltaAtom;
  }
  public boolean equiv(Object that) {
    if (that instanceof SimpleImplicitDeltaAtom) {
      return super.equiv(that);
    }
    return false;
  }
  public SimpleImplicitDeltaAtom(List<Expr> argList, int keys, boolean oneToOne, String name, Delta delta) {
    // The delta is set last, after the name and arguments.
    this(argList, keys, oneToOne, name);
    setDelta(delta);
  }
  public SimpleImplicitDeltaAtom() {
  }
  public void init$Children() {
    children = new ASTNode[1];
    setChild(new List(), 0);
  }
  public SimpleImplicitDeltaAtom(List<Expr> argList, int keys, boolean oneToOne, String name) {
    setChild(argList, 0);
    setKeys(keys);
    setOneToOne(oneToOne);
    setName(name);
  }
  protected int numChildren() {
    return 1;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * The inserted delta is not part of the source, so only the bare name is printed.
   */
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    sb.append(refined__SimpleDeltaAtom_getName());
    return ppHelper(sb, verbose);
  }
  public boolean isImplicitDelta() {
    state();
    return true;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
