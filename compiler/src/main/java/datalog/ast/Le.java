package datalog.ast;

/**
 * Less-than-or-equal comparison node, with Lhs in child slot 0 and Rhs in slot 1.
 */
public class Le extends OrderedComparison implements Cloneable {
@SuppressWarnings({"unchecked", "cast", "rawtypes"})
  public void flushCache() {
    super.flushCache();
  }
  @SuppressWarnings({"unchecked", "cast", "rawtypes"})
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Le clone() throws CloneNotSupportedException {
    // Evaluation state is reset, so the clone starts without inherited circular or final markers.
    Le node = (Le) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Le copy() {
      try {
          Le node = (Le) clone();
          node.parent = null;
          if(children != null)
            node.children = (ASTNode[]) children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
        throw new Error("Error: clone not supported for " + getClass().getName());
      }
  }
  @SuppressWarnings({"unchecked", "cast"})
  public Le fullCopy() {
    Le tree = (Le) copy();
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
  @SuppressWarnings({"unchecked", "cast"})
  boolean canEquiv(Object that){ return that instanceof Le; }

  @SuppressWarnings({"unchecked", "cast"})
  public boolean equiv(Object that){ 
    if (that instanceof Le) {
      return super.equiv(that);
    }
    return false;
  }

  @SuppressWarnings({"unchecked", "cast"})
  String comparisonName(){
    return "le_2";
  }
  public Le() {
    super();


  }
  /**
   * Initializes the child array to the correct size.
   * @apilevel internal
   */
  public void init$Children() {
    // Two slots, matching numChildren and the indices used by the Lhs and Rhs accessors.
    children = new ASTNode[2];
  }
  /**
   * Argument order fixes the meaning: p0 <= p1.
   */
  public Le(Expr p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  /**
   * @apilevel low-level
   */
  protected int numChildren() {
    return 2;
  }
  /**
   * @apilevel internal
   */
  public boolean mayHaveRewrite() {
    // Reports that rewrites may apply, although rewriteTo itself defers to OrderedComparison.
    return true;
  }
  /**
   * Replaces the Lhs child.
   * @param node The new node to replace the Lhs child.
   * @apilevel high-level
   */
  public void setLhs(Expr node) {
    setChild(node, 0);
  }
  /**
   * Retrieves the Lhs child.
   * @return The current node used as the Lhs child.
   * @apilevel high-level
   */
  public Expr getLhs() {
    return (Expr) getChild(0);
  }
  /**
   * Retrieves the Lhs child.
   * <p><em>This method does not invoke AST transformations.</em></p>
   * @return The current node used as the Lhs child.
   * @apilevel low-level
   */
  public Expr getLhsNoTransform() {
    // Reads the slot without triggering rewrites, unlike getLhs.
    return (Expr) getChildNoTransform(0);
  }
  /**
   * Replaces the Rhs child.
   * @param node The new node to replace the Rhs child.
   * @apilevel high-level
   */
  public void setRhs(Expr node) {
    setChild(node, 1);
  }
  /**
   * Retrieves the Rhs child.
   * @return The current node used as the Rhs child.
   * @apilevel high-level
   */
  public Expr getRhs() {
    return (Expr) getChild(1);
  }
  /**
   * Retrieves the Rhs child.
   * <p><em>This method does not invoke AST transformations.</em></p>
   * @return The current node used as the Rhs child.
   * @apilevel low-level
   */
  public Expr getRhsNoTransform() {
    return (Expr) getChildNoTransform(1);
  }

  @SuppressWarnings({"unchecked", "cast"})
  public String opString(){ ASTNode$State state = state();
    { return "<="; }
  }
  /**
   * @apilevel internal
   */
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
