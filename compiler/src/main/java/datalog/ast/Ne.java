/*
 * Represents an inequality comparison with the left operand at child 0 and the right operand at
 * child 1. Copying and equivalence follow the same clone, copy and fullCopy layering as the other
 * binary nodes. toDNF handles enclosing negations by parity: under an even number it keeps itself,
 * and under an odd number it becomes an Eq of the same operands.
 */
package datalog.ast;

import java.util.ArrayList;

public class Ne extends Comparison implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  public Ne clone() throws CloneNotSupportedException {
    Ne node = (Ne) super.clone();
    // Resets the evaluation markers so the clone starts without the source node's evaluation
    // state.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  public Ne copy() {
      try {
          Ne node = (Ne) clone();
          // The copy shares child nodes until fullCopy replaces them; its child array is separate,
          // so setChild on the copy leaves the source untouched.
          node.parent = null;
          if(children != null)
            node.children = (ASTNode[]) children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
          throw new Error("Error: clone not supported for " + getClass().getName());
      }
  }
  @Override
  public Ne fullCopy() {
    Ne tree = copy();
    if(children != null) {
      for(int i = 0; i < children.length; i++) {
        ASTNode child = children[i];
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  boolean canEquiv(Object that) {
    return that instanceof Ne;
  }
  public boolean equiv(Object that) {
    if(!(that instanceof Ne))
      return false;
    return super.equiv(that);
  }
  String comparisonName() {
    return "ne_2";
  }
  public Ne() {
  }
  public void init$Children() {
    children = new ASTNode[2];
  }

/**
 * Constructor.
 * 
 * @param lhs  LHS expression
 * @param rhs RHS expression
 */
  public Ne(Expr lhs, Expr rhs) {
    setChild(lhs, 0);
    setChild(rhs, 1);
  }

  protected int numChildren() {
    return 2;
  }

  /**
   * Reports possible rewrites, although its own rewriteTo only defers to the parent class.
   */
  public boolean mayHaveRewrite() {
    return true;
  }
  /**
   * @apilevel high-level
   */
  public void setLhs(Expr node) {
    setChild(node, 0);
  }
  /**
   * Retrieves the LHS expression
   * @return the LHS expression
   * @apilevel high-level
   */
 @SuppressWarnings({"unchecked", "cast"})     public Expr getLhs() {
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
   * @return the RHS expression
   * @apilevel high-level
   */
 @SuppressWarnings({"unchecked", "cast"})     public Expr getRhs() {
    return (Expr) getChild(1);
  }

  public Expr getRhsNoTransform() {
    return (Expr) getChildNoTransform(1);
  }

public ArrayList<Formula> toDNF(int negationCount)
    {
        state();
	assert(negationCount >= 0);
	// The result always holds exactly one formula.
	ArrayList<Formula> result = new ArrayList<Formula>(1);
	
	// Parity decides the form. For example, negationCount 0 or 2 keeps this node, while 1 or 3
	// turns !(a != b) into a = b, built from the current operand nodes rather than copies of them.
	if ((negationCount % 2) == 0)
	    result.add(this);
	else
	    result.add(new Eq(this.getLhs(),this.getRhs()));
	
	return result;
    }

    public String opString()
    {
        state();
    	return "!=";
    }

public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
