/*
 * Binary orelse expression with the left side at child 0 and the right side at child 1, printed as
 * orelse. Its distinctive rule is in findBoundVars. There it gathers every variable that the
 * superclass reports as bound or unbound and returns them all in the third component of a new
 * BoundSet whose first two components are empty. copy yields a detached node, and fullCopy then
 * gives it copies of its own subtrees.
 */
package datalog.ast;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.datastructure.BoundSet;
import com.dalbelix.datastructure.SetAccumulator;

import java.util.Set;

  public class Orelse extends BinaryExpr implements Cloneable {
    @Override
  public void flushCache() {
    super.flushCache();
  }
    @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
    @Override
  public Orelse clone() throws CloneNotSupportedException {
    Orelse node = (Orelse) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
    @Override
  public Orelse copy() {
      try {
          Orelse node = clone();
          // The copy is detached from any parent and gets its own children array, though that
          // array still refers to the original child nodes until fullCopy replaces them.
          node.parent = null;
          if(children != null) node.children = (ASTNode[]) children.clone();
          return node;
        } catch (CloneNotSupportedException e) {
        }
        throw new Error("Error: clone not supported for " +
          getClass().getName());
  }
  @SuppressWarnings({"unchecked", "cast"})
    @Override
  public Orelse fullCopy() {
    Orelse tree = copy();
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
  boolean canEquiv(Object o) {
      return o instanceof Orelse;
    }
    @Override
  public boolean equiv(Object o) {
      if(o instanceof Orelse)
      return super.equiv(o);
      else return false;
    }
    @Override
  public BoundSet findBoundVars(boolean positive) {
      BoundSet bs = super.findBoundVars(positive);

      // all free vars are treated as bound by the 'orelse' operation
      Set<VarDecl> allVars = SetAccumulator.<VarDecl>make(bs.bound()).
          union(bs.unbound()).
          asSet();

      // For example, bound {x} and unbound {y} from the superclass yield components empty, empty
      // and {x, y}.
      return new BoundSet(BoundSet.EMPTY, BoundSet.EMPTY, allVars);
    }
    @Override
  public String binaryExprType() { return "orelse_expr"; }
    @Override
  public String opString()  {
    state();
	return "orelse";
  }
    @Override
  public String functorName()  {
    state();
	return "orelse_functor?";
  }
  public Orelse(Expr p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  public Orelse() {
  }

  public void init$Children() {
    children = new ASTNode[2];
  }
  protected int numChildren() {
    return 2;
  }
  /**
   * No rewrite is offered, so rewriteTo only defers to the superclass.
   */
  public boolean mayHaveRewrite() {
    return false;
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
  public ASTNode rewriteTo() {
      return super.rewriteTo();
  }
}
