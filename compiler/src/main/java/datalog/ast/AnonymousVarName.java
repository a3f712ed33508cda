package datalog.ast;

import beaver.Symbol;

/**
 * a name that's just a wildcard
 */
public class AnonymousVarName extends VarName implements Cloneable {
	@Override
	public void flushCache() {
		super.flushCache();
	}

	@Override
	public void flushCollectionCache() {
		super.flushCollectionCache();
	}

	@Override
	public AnonymousVarName clone() throws CloneNotSupportedException {
		// Clear the copied circular and final evaluation flags so attributes are recomputed for
		// the clone.
		AnonymousVarName node = (AnonymousVarName) super.clone();
		node.in$Circle(false);
		node.is$Final(0);
		return node;
	}

	@Override
	public AnonymousVarName copy() {
		try {
			AnonymousVarName node = clone();
			// The copy has no parent. Since this node has no children, copy and fullCopy produce
			// the same shape.
			node.parent = null;
			if (children != null) {
				node.children = (ASTNode[]) (ASTNode[]) children.clone();
			}
			return node;
		} catch (CloneNotSupportedException e) {
		}
		throw new Error("Error: clone not supported for "
				+ getClass().getName());
	}

	@Override
	@SuppressWarnings({ "unchecked", "cast" })
	public AnonymousVarName fullCopy() {
		AnonymousVarName tree = copy();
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
		return that instanceof AnonymousVarName;
	}

	@Override
	public boolean equiv(Object that) {
		if (that instanceof AnonymousVarName) {
			return super.equiv(that);
		}
		return false;
	}

	public AnonymousVarName() {
		super();
	}

	/**
	 * This is a leaf, so no children array is allocated, matching numChildren of zero.
	 */
	@Override
	public void init$Children() {
	}

	public AnonymousVarName(String p0) {
		setName(p0);
	}

	public AnonymousVarName(Symbol p0) {
		setName(p0);
	}

	@Override
	protected int numChildren() {
		return 0;
	}

	@Override
	public boolean mayHaveRewrite() {
		return false;
	}

	/**
	 * Replaces the lexeme Name.
	 * @param value The new value for the lexeme Name.
	 */
	@Override
	public void setName(String value) {
		tokenString_Name = value;
	}

	/**
	 * Setter for lexeme Name using the Symbol class
	 * to transport line and column information also.
	 * @param symbol The new value for the lexeme Name.
	 */
	@Override
	public void setName(Symbol symbol) {
		// A null symbol value is accepted and stores a null name, which getName reports as an
		// empty string.
		if (symbol.value != null && !(symbol.value instanceof String)) {
			throw new UnsupportedOperationException(
					"setName is only valid for String lexemes");
		}
		tokenString_Name = (String) symbol.value;
		// Keep the token's start and end positions so the name can be located in the source.
		Namestart = symbol.getStart();
		Nameend = symbol.getEnd();
	}

	/**
	 * Retrieves the value for the lexeme Name.
	 * @return The value for the lexeme Name.
	 */
	@Override
	public String getName() {
		return tokenString_Name != null ? tokenString_Name : "";
	}

	@Override
	public StringBuilder pp(StringBuilder sb, boolean verbose) {
		// Always prints an underscore, whatever name was stored.
		state();
		return sb.append("_");
	}

	@Override
	public boolean isAnonymous() {
		state();
		return true;
	}

	@Override
	public ASTNode rewriteTo() {
		return super.rewriteTo();
	}
}
