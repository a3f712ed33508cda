/*
 * Strict greater-than comparison node with two Expr children: the left side at index 0 and the
 * right side at index 1. It reports ">" as its operator and "gt_2" as its comparison name, and
 * inherits the rest from OrderedComparison.
 */
package datalog.ast;

public class Gt extends OrderedComparison implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  public Gt clone() throws CloneNotSupportedException {
    Gt node = (Gt)super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * Shallow copy with no parent. The child array is cloned, so replacing a child in the copy
   * leaves the original unchanged, but the child nodes themselves are shared.
   */
  public Gt copy() {
    try {
      Gt node = clone();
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
  public Gt fullCopy() {
    Gt res = copy();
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
    return tree instanceof Gt;
  }
  /**
   * Only another Gt can match, so a Ge with the same operands is not equivalent.
   */
  public boolean equiv(Object o) {
    if(o instanceof Gt) {
      Gt x = (Gt)o;
      return super.equiv(x);
    }
    return false;
  }
  String comparisonName() { return "gt_2"; }
  public Gt() {
    super();


  }
  /**
   * Both slots start null until the two-argument constructor or the setters fill them.
   */
  public void init$Children() {
    children = new ASTNode[2];
  }
  public Gt(Expr p0, Expr p1) {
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
        return ">";
      }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
