/*
 * Represents a delta atom whose predicate comes from a wrapped expression rather than a name of
 * its own, as a tree node with two children: an argument list in slot 0 and that expression in
 * slot 1, plus an integer key count and a one-to-one flag held as fields. Accessors route through
 * these slots, printing and predicateName delegate to the slot-1 expression, and both isDelta and
 * isImplicitDelta always answer true.
 */
package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.InternalCompilerException;

public class ImplicitDeltaAtom extends DeltaAtom implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  /**
   * Clears the in-circle flag and sets the finality marker to 0 on the clone, so evaluation state
   * copied from the original does not carry over.
   */
  public ImplicitDeltaAtom clone() throws CloneNotSupportedException {
    ImplicitDeltaAtom node = (ImplicitDeltaAtom)super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * Shallow copy with no parent: the children array is cloned so that setChild on the copy leaves
   * the original's array untouched, but the child nodes themselves are still shared; a clone
   * failure becomes an Error.
   */
  public ImplicitDeltaAtom copy() {
      try {
          ImplicitDeltaAtom node = clone();
          node.parent = null;
          if(children != null)
            node.children = (ASTNode[])children.clone();
          return node;
        } catch (CloneNotSupportedException e) {
        }
        throw new Error("Error: clone not supported for " +
          getClass().getName());
  }
  /**
   * Replaces every non-null child of the shallow copy with that child's own full copy,
   * recursively, so the returned tree shares no nodes with this one.
   */
  public ImplicitDeltaAtom fullCopy() {
    ImplicitDeltaAtom tree = copy();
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

  @Override
  public void renamePredicate(PredicateName newName) {
    throw new InternalCompilerException(
        this, 
        "renamePredicate renaming is not supported on ImplicitDeltaAtom");
  }

/**
 * Fills children, keys and one-to-one through the four-argument constructor before the delta is
 * set.
 */
public ImplicitDeltaAtom(List<Expr> p0, int p1, boolean p2, Expr p3, Delta delta) {
    this(p0,p1,p2,p3);
    this.setDelta(delta);
}
  public ImplicitDeltaAtom() {
    super();
  }
  /**
   * Slot 0 starts as an empty list so the argument accessors work after the no-argument
   * constructor; slot 1 stays null until setExpr is called.
   */
  public void init$Children() {
    children = new ASTNode[2];
    setChild(new List(), 0);

  }
  public ImplicitDeltaAtom(List<Expr> p0, int p1, boolean p2, Expr p3) {
    setChild(p0, 0);
    setKeys(p1);
    setOneToOne(p2);
    setChild(p3, 1);
  }
  protected int numChildren() {
    return 2;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public void setArgList(List<Expr> list) {
    setChild(list, 0);
  }
  public int getNumArg() {
    return getArgList().getNumChild();
  }
  public int getNumArgNoTransform() {
    return getArgListNoTransform().getNumChildNoTransform();
  }
  public Expr getArg(int i) {
    return (Expr)getArgList().getChild(i);
  }
  public void addArg(Expr node) {
    // A node with no parent or no state is read without transformation, which keeps rewrites from
    // running on a detached tree.
    List<Expr> list = (parent == null || state == null) ? getArgListNoTransform() : getArgList();
    list.addChild(node);
  }
  public void addArgNoTransform(Expr node) {
    List<Expr> list = getArgListNoTransform();
    list.addChild(node);
  }
  public void setArg(Expr node, int i) {
    List<Expr> list = getArgList();
    list.setChild(node, i);
  }
  public List<Expr> getArgs() {
    return getArgList();
  }
  public List<Expr> getArgsNoTransform() {
    return getArgListNoTransform();
  }
  public List<Expr> getArgList() {
    List<Expr> list = (List<Expr>)getChild(0);
    // The count is discarded; the call is made only for its effect on the list before the list is
    // returned.
    list.getNumChild();
    return list;
  }
  public List<Expr> getArgListNoTransform() {
    return (List<Expr>)getChildNoTransform(0);
  }
  public void setKeys(int value) {
    tokenint_Keys = value;
  }
  public int getKeys() {
    return tokenint_Keys;
  }
  public void setOneToOne(boolean value) {
    tokenboolean_OneToOne = value;
  }
  public boolean getOneToOne() {
    return tokenboolean_OneToOne;
  }
  public void setExpr(Expr node) {
    setChild(node, 1);
  }
  public Expr getExpr() {
    return (Expr)getChild(1);
  }
  public Expr getExprNoTransform() {
    return (Expr)getChildNoTransform(1);
  }
  /**
   * Prints the wrapped expression and then lets the DeltaAtom printing helper append the
   * remainder.
   */
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    getExpr().pp(sb, verbose);
      return ppHelper(sb, verbose);
    }
  public String predicateName() {
    state();
    return getExpr().predicateName();
  }
  public boolean isDelta() {
    state();
    return true;
  }
  public boolean isImplicitDelta() {
    state();
    return true;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
