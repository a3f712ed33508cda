/*
 * A binary aggregate node with two Expr children: lhs sits in slot 0 and rhs in slot 1. Its
 * operator text is "and=" and its functor name is "bottom". Cloning resets in$Circle to false and
 * is$Final to 0. copy then detaches the clone from its parent and duplicates the child array.
 * fullCopy goes further and deep-copies each non-null child back into the same slot. The node
 * declares no rewrite of its own.
 */
package datalog.ast;

public class All extends InfixAggregate implements Cloneable {
	@Override
	public void flushCache() {
		super.flushCache();
	}

	@Override
	public void flushCollectionCache() {
		super.flushCollectionCache();
	}

	@Override
	public All clone() throws CloneNotSupportedException {
		All node = (All) super.clone();
		node.in$Circle(false);
		node.is$Final(0);
		return node;
	}

	@Override
	public All copy() {
		try {
			All node = clone();
			node.parent = null;
			if (children != null) {
				// Array clone is shallow, so the copy shares the original child nodes until
				// fullCopy replaces them.
				node.children = (ASTNode[]) (ASTNode[]) children.clone();
			}
			return node;
		} catch (CloneNotSupportedException e) {
		}
		// Reached only when clone throws and the exception above is swallowed.
		throw new Error("Error: clone not supported for "
				+ getClass().getName());
	}

	@Override
	@SuppressWarnings({ "unchecked", "cast" })
	public All fullCopy() {
		All tree = copy();
		if (children != null) {
			for (int i = 0; i < children.length; ++i) {
				ASTNode child = children[i];
				if (child != null) {
					// Null slots are skipped, so an empty child position stays empty in the copy.
					child = child.fullCopy();
					tree.setChild(child, i);
				}
			}
		}
		return tree;
	}

	@Override
	boolean canEquiv(Object that) {
		return that instanceof All;
	}

	@Override
	public boolean equiv(Object that) {
		if (that instanceof All) {
			return super.equiv(that);
		}
		return false;
	}

	public All() {
		super();
	}

	@Override
	public void init$Children() {
		children = new ASTNode[2];
	}

	/**
	 * The slot order here must match numChildren and the lhs/rhs accessors, which read slots 0 and
	 * 1.
	 */
	public All(Expr p0, Expr p1) {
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
		return "and=";
	}

	@Override
	public String functorName() {
		state();
		return "bottom";
	}

	@Override
	public ASTNode rewriteTo() {
		return super.rewriteTo();
	}
}
