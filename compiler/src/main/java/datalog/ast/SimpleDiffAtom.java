package datalog.ast;

import com.dalbelix.compiler.Stage;
import com.dalbelix.datastructure.Option;

/**
 * Atom over the difference of one predicate between two stages, "(p@left \ p@right)(args)". The
 * name is the predicate's; each side's stage is set only when that side named one explicitly.
 */
public class SimpleDiffAtom extends SimpleAtom implements Cloneable {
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
  public SimpleDiffAtom clone() throws CloneNotSupportedException {
    SimpleDiffAtom node = (SimpleDiffAtom) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public SimpleDiffAtom copy() {
    try {
      SimpleDiffAtom node = clone();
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
  public SimpleDiffAtom fullCopy() {
    SimpleDiffAtom tree = copy();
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
    return that instanceof SimpleDiffAtom;
  }
  public boolean equiv(Object that) {
    if (that instanceof SimpleDiffAtom) {
      SimpleDiffAtom s = (SimpleDiffAtom) that;
      return super.equiv(s) && getLeft().equals(s.getLeft()) && getRight().equals(s.getRight());
    }
    return false;
  }

  /** Stage of the left side, none when it named none. */
  private Option<Stage> _left = Option.none();
  /** Stage of the right side, none when it named none. */
  private Option<Stage> _right = Option.none();

  public Option<Stage> getLeft() {
    return _left;
  }
  public Option<Stage> getRight() {
    return _right;
  }
  public void setLeft(Stage s) {
    assert s != null;
    _left = Option.some(s);
  }
  public void setRight(Stage s) {
    assert s != null;
    _right = Option.some(s);
  }
  public boolean isDiff() {
    state();
    return true;
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    sb.append("(");
    sb.append(getName());
    if (_left.isSome()) {
      sb.append("@");
      sb.append(_left.unwrap().toString());
    }
    sb.append("\\");
    sb.append(getName());
    if (_right.isSome()) {
      sb.append("@");
      sb.append(_right.unwrap().toString());
    }
    sb.append(")");
    return ppHelper(sb, verbose);
  }
  public SimpleDiffAtom() {
  }
  public void init$Children() {
    children = new ASTNode[1];
    setChild(new List(), 0);
  }
  public SimpleDiffAtom(List<Expr> argList, int keys, boolean oneToOne, String name) {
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
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
