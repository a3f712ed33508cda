/*
 * Greater-or-equal comparison node with two Expr children: the left side at index 0 and the right
 * side at index 1. It reports ">=" as its operator and "ge_2" as its comparison name; everything
 * else comes from OrderedComparison.
 */
package datalog.ast;

public class Ge extends OrderedComparison implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  public Ge clone() throws CloneNotSupportedException {
    Ge node = (Ge)super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * Shallow copy with no parent. The child array is cloned so that setChild on the copy leaves the
   * original's array intact, but the child nodes themselves are shared.
   */
  public Ge copy() {
    try {
      Ge node = clone();
      node.parent = null;
      if(this.children != null) node.children = (ASTNode[]) this.children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " +
          getClass().getName());
    }
  }
  /**
   * Deep copy: each non-null child is replaced by its own fullCopy.
   */
  public Ge fullCopy() {
    Ge res = copy();
    if(children != null) {
      for(int i = 0; i < children.length; i++) {
        ASTNode node = children[i];
        if(node != null) {
          node = node.fullCopy();
          res.setChild(node, i);
        }
      }
    }
    return res;
  }
  boolean canEquiv(Object tree) {
    return tree instanceof Ge;
  }
  /**
   * Only another Ge can match; the child comparison is delegated upward.
   */
  public boolean equiv(Object o) {
    if(o instanceof Ge) {
      Ge x = (Ge)o;
      return super.equiv(x);
    }
    return false;
  }
  String comparisonName() { return "ge_2"; }
  public Ge() {
    super();


  }
  /**
   * Both slots start null until the two-argument constructor or the setters fill them.
   */
  public void init$Children() {
    children = new ASTNode[2];
  }
  public Ge(Expr p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  protected int numChildren() {
    return 2;
  }
  public boolean mayHaveRewrite() {
    return true;
  }
  public void setLhs(Expr node) {
    setChild(node, 0);
  }
  public Expr getLhs() {
    return (Expr)getChild(0);
  }
  public Expr getLhsNoTransform() {
    return (Expr)getChildNoTransform(0);
  }
  public void setRhs(Expr node) {
    setChild(node, 1);
  }
  public Expr getRhs() {
    return (Expr)getChild(1);
  }
  public Expr getRhsNoTransform() {
    return (Expr)getChildNoTransform(1);
  }
  public String opString() {
    {
        state();
        return ">=";
      }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
