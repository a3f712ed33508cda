/*
 * Holds a resolved branch as two formula children, the guard in slot 0 and the consequent in slot
 * 1, with no state of its own beyond the inherited one. Cloning resets the circle and final flags
 * so the clone is evaluated afresh, copy detaches it from its parent, and fullCopy copies both
 * children in turn. mayHaveRewrite answers false, and rewriteTo only defers to the inherited
 * Branch behaviour.
 */
package datalog.ast;

/**
 * A branch after name resolution, with a guard and a consequent formula
 */
public class ResolvedBranch extends Branch implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedBranch clone() throws CloneNotSupportedException {
    ResolvedBranch node = (ResolvedBranch)super.clone();
    // The clone is marked neither in a circle nor final, so cached results are not carried over as
    // settled.
    node.in$Circle(false);
    node.is$Final(false);
    return node;
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedBranch copy() {
      try {
          ResolvedBranch node = clone();
          node.parent = null;
          // Only the array is copied here; the guard and consequent objects are still shared until
          // fullCopy replaces them.
          if(this.children != null)
            node.children = (ASTNode[]) this.children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
      }
      throw new Error("Error: clone not supported for " + getClass().getName());
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedBranch fullCopy() {
    ResolvedBranch tree = copy();
    if (this.children != null) {
      for (int i = 0; i < this.children.length; ++i) {
        ASTNode child = this.children[i];
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public ResolvedBranch() {
    super();


  }
  @SuppressWarnings({"unchecked", "cast"})
  public void init$Children() {

    // Both slots start empty, unlike ResolvedAtom's default argument list; the constructor or
    // setGuard and setConseq must fill them before the accessors cast them to Formula.
    children = new ASTNode[2];

  }
  @SuppressWarnings({"unchecked", "cast"})
  public ResolvedBranch(Formula p0, Formula p1) {
    // p0 becomes the guard and p1 the consequent, in that slot order.
    setChild(p0, 0);
    setChild(p1, 1);
  }
  protected int numChildren() {
    return 2;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public void setGuard(Formula node) {
    setChild(node, 0);
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Formula getGuard() {
    return (Formula)getChild(0);
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Formula getGuardNoTransform() {
    return (Formula)getChildNoTransform(0);
  }
  public void setConseq(Formula node) {
    setChild(node, 1);
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Formula getConseq() {
    return (Formula)getChild(1);
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Formula getConseqNoTransform() {
    return (Formula)getChildNoTransform(1);
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
