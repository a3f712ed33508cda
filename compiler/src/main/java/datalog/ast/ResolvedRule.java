/*
 * Holds a resolved rule as two formula children, the head in slot 0 and the body in slot 1.
 * Cloning resets the circle and final flags, copy detaches the node from its parent, and fullCopy
 * replaces each non-null child with its own full copy. A rewrite is reported as possible only
 * while inExactRewritePhase(11) holds, and both dumpTree and rewriteTo defer entirely to the
 * inherited Rule behaviour.
 */
package datalog.ast;

/**
 * A rule after name resolution, with a head and a body formula
 */
public class ResolvedRule extends Rule implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedRule clone() throws CloneNotSupportedException {
    ResolvedRule node = (ResolvedRule)super.clone();
    node.in$Circle(false);
    node.is$Final(false);
    return node;
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedRule copy() {
      try {
          ResolvedRule node = clone();
          node.parent = null;
          // Only the array is copied; head and body are still the same objects until fullCopy
          // replaces them.
          if(this.children != null)
            node.children = (ASTNode[]) this.children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
      }
      throw new Error("Error: clone not supported for " + getClass().getName());
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedRule fullCopy() {
    ResolvedRule tree = copy();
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
  public void dumpTree(StringBuilder b,String indent){
      super.dumpTree(b, indent);

  }
  @SuppressWarnings({"unchecked", "cast"})
  public ResolvedRule() {
    super();


  }
  @SuppressWarnings({"unchecked", "cast"})
  public void init$Children() {

    // Both slots start empty; the constructor or setHead and setBody must fill them before the
    // getters cast them to Formula.
    children = new ASTNode[2];

  }
  @SuppressWarnings({"unchecked", "cast"})
  public ResolvedRule(Formula p0, Formula p1) {
    // p0 becomes the head and p1 the body.
    setChild(p0, 0);
    setChild(p1, 1);
  }
  protected int numChildren() {
    return 2;
  }
  public boolean mayHaveRewrite() {
    // Rewrites are admitted only in that exact phase; in any other phase the rule reports that it
    // has none.
    if (inExactRewritePhase(11))
      return true;
    
    return false;
  }
  public void setHead(Formula node) {
    setChild(node, 0);
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Formula getHead() {
    return (Formula)getChild(0);
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Formula getHeadNoTransform() {
    return (Formula)getChildNoTransform(0);
  }
  public void setBody(Formula node) {
    setChild(node, 1);
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Formula getBody() {
    return (Formula)getChild(1);
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Formula getBodyNoTransform() {
    return (Formula)getChildNoTransform(1);
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
