/*
 * A binary aggregate node like its conjunctive counterpart, but its operator text is "or=" and its
 * functor name is "top". lhs and rhs live in child slots 0 and 1. copy detaches the clone from its
 * parent and duplicates only the child array. fullCopy then replaces each non-null child with a
 * deep copy. Cloning clears in$Circle and sets is$Final to 0, and no rewrite is declared.
 */
package datalog.ast;

public class Any extends InfixAggregate implements Cloneable {
	@Override
	public void flushCache() {
		super.flushCache();
	}

	@Override
	public void flushCollectionCache() {
		super.flushCollectionCache();
	}

	@Override
	public Any clone() throws CloneNotSupportedException {
		Any node = (Any) super.clone();
		node.in$Circle(false);
		node.is$Final(0);
		return node;
	}

	@Override
	public Any copy() {
		try {
			Any node = clone();
			node.parent = null;
			if (children != null) {
				// Shallow array copy: both nodes point at the same children until fullCopy swaps
				// them out.
				node.children = (ASTNode[]) (ASTNode[]) children.clone();
			}
			return node;
		} catch (CloneNotSupportedException e) {
		}
		// Only reachable if clone fails; the caught exception is dropped and this Error is thrown
		// instead.
		throw new Error("Error: clone not supported for "
				+ getClass().getName());
	}

	@Override
	@SuppressWarnings({ "unchecked", "cast" })
	public Any fullCopy() {
		Any tree = copy();
		if (children != null) {
			for (int i = 0; i < children.length; ++i) {
				ASTNode child = children[i];
				if (child != null) {
					child = child.fullCopy();
					tree.setChild(child, i);
				}
			}
		}
		return tree;
	}

	@Override
	boolean canEquiv(Object that) {
		return that instanceof Any;
	}

	@Override
	public boolean equiv(Object that) {
		if (that instanceof Any) {
			return super.equiv(that);
		}
		return false;
	}

	public Any() {
		super();
	}

	@Override
	public void init$Children() {
		children = new ASTNode[2];
	}

	/**
	 * The constructor fills slots 0 and 1 directly, and these must stay aligned with getLhs and
	 * getRhs.
	 */
	public Any(Expr p0, Expr p1) {
		setChild(p0, 0);
		setChild(p1, 1);
	}

	@Override
	protected int numChildren() {
		return 2;
	}

	@Override
	public boolean mayHaveRewrite() {
		return false;
	}

	/**
	 * Setter for lhs
	 */
	@Override
	public void setLhs(Expr node) {
		setChild(node, 0);
	}

	/**
	 * Getter for lhs
	 */
	@Override
	public Expr getLhs() {
		return (Expr) getChild(0);
	}

	/**
	 * Retrieves the lhs child.
	 */
	@Override
	public Expr getLhsNoTransform() {
		return (Expr) getChildNoTransform(0);
	}

	/**
	 * Setter for rhs
	 */
	@Override
	public void setRhs(Expr node) {
		setChild(node, 1);
	}

	/**
	 * Getter for rhs
	 */
	@Override
	public Expr getRhs() {
		return (Expr) getChild(1);
	}

	/**
	 * Retrieves the rhs child.
	 */
	@Override
	public Expr getRhsNoTransform() {
		return (Expr) getChildNoTransform(1);
	}

	@Override
	public String opString() {
		state();
		return "or=";
	}

	@Override
	public String functorName() {
		state();
		return "top";
	}

	@Override
	public ASTNode rewriteTo() {
		return super.rewriteTo();
	}
}
