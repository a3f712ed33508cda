/*
 * Represents a binary multiplication expression with exactly two child slots: the left operand at
 * index 0 and the right operand at index 1. Copying happens in three layers. clone resets the
 * per-node evaluation flags, copy detaches the node from its parent and gives it its own child
 * array, and fullCopy replaces each non-null child with a deep copy of that child. Equivalence
 * holds only against another Multiply and otherwise defers to the parent class check.
 */
package datalog.ast;

public class Multiply extends BinaryExpr implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  public Multiply clone() throws CloneNotSupportedException {
    Multiply node = (Multiply) super.clone();
    // Clears the circular-evaluation and finality markers so the clone does not inherit the source
    // node's evaluation state.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  public Multiply copy() {
      try {
          Multiply node = (Multiply) clone();
          // The shallow copy still shares child nodes with the source until fullCopy replaces
          // them, and clearing parent keeps the copy out of the original tree.
          node.parent = null;
          // Cloning the array stops later setChild calls on the copy from overwriting the source's
          // child slots.
          if(children != null)
            node.children = (ASTNode[]) children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
          throw new Error("Error: clone not supported for " + getClass().getName());
      }
  }
  @Override
  public Multiply fullCopy() {
    Multiply tree = copy();
    if(children != null) {
      for(int i = 0; i < children.length; i++) {
        ASTNode child = children[i];
        // Null slots are left null in the copy.
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  boolean canEquiv(Object that) {
    return that instanceof Multiply;
  }
  public boolean equiv(Object that) {
    if(!(that instanceof Multiply))
      return false;
    return super.equiv(that);
  }
  public String binaryExprType() {
    return "multiply_expr";
  }
  public Multiply() {
  }
  public void init$Children() {
    children = new ASTNode[2];
  }

/**
 * Constructor.
 * 
 * @param lhs LHS expression
 * @param rhs RHS expression
 */
  public Multiply(Expr lhs, Expr rhs) {
    setChild(lhs, 0);
    setChild(rhs, 1);
  }

  protected int numChildren() {
    return 2;
  }

  /**
   * Multiplication has no rewrite rules of its own, and rewriteTo below only defers to the parent
   * class.
   */
  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * @apilevel high-level
   */
  public void setLhs(Expr node) {
    setChild(node, 0);
  }
  /**
   * Retrieves the LHS expression
   * 
   * @return the LHS expression
   * 
   * @apilevel high-level
   */
  public Expr getLhs() {
    return (Expr) getChild(0);
  }

  public Expr getLhsNoTransform() {
    return (Expr) getChildNoTransform(0);
  }
  /**
   * @apilevel high-level
   */
  public void setRhs(Expr node) {
    setChild(node, 1);
  }
  /**
   * Retrieves the RHS expression
   * 
   * @return the RHS expression
   * 
   * @apilevel high-level
   */
  public Expr getRhs() {
    return (Expr) getChild(1);
  }

  public Expr getRhsNoTransform() {
    return (Expr) getChildNoTransform(1);
  }

    public String opString()
    {
        state();
    	return "*";
    }
    
    public String functorName()
    {
        state();
    	return "multiply";
    }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
