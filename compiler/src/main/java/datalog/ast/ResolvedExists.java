/*
 * Holds a resolved existential formula as a single formula child in slot 0. Cloning resets the
 * circle and final flags, copy detaches the node from its parent and fullCopy replaces the child
 * with its own full copy. Unlike the other resolved nodes here, it answers true from
 * mayHaveRewrite in every phase, while rewriteTo simply defers to the inherited Exists rewrite.
 */
package datalog.ast;

/**
 * An existential formula after name resolution
 */
public class ResolvedExists extends Exists implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedExists clone() throws CloneNotSupportedException {
    ResolvedExists node = (ResolvedExists)super.clone();
    node.in$Circle(false);
    node.is$Final(false);
    return node;
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedExists copy() {
      try {
          ResolvedExists node = clone();
          node.parent = null;
          // The copy gets its own children array, but the formula object stays shared until
          // fullCopy replaces it.
          if(this.children != null)
            node.children = (ASTNode[]) this.children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
      }
      throw new Error("Error: clone not supported for " + getClass().getName());
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedExists fullCopy() {
    ResolvedExists tree = copy();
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
  public ResolvedExists() {
    super();


  }
  @SuppressWarnings({"unchecked", "cast"})
  public void init$Children() {

    // The single slot starts empty; the constructor or setFormula must fill it before getFormula
    // casts it.
    children = new ASTNode[1];

  }
  @SuppressWarnings({"unchecked", "cast"})
  public ResolvedExists(Formula p0) {
    setChild(p0, 0);
  }
  protected int numChildren() {
    return 1;
  }
  public boolean mayHaveRewrite() {
    // Answers true unconditionally, in contrast to ResolvedRule, which limits this to one phase.
    return true;
  }
  public void setFormula(Formula node) {
    setChild(node, 0);
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Formula getFormula() {
    return (Formula)getChild(0);
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Formula getFormulaNoTransform() {
    return (Formula)getChildNoTransform(0);
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
