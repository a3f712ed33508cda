/*
 * Presents an equation whose one side is a function application as a predicate use. Block name,
 * region and context come from the Eq node, and the declaration comes from the Application. The
 * arguments are the application's arguments followed by the value.
 */
package datalog.ast;

import com.dalbelix.common.Region;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

public class ApplicationAtom implements PredicateUse {
	private Eq _eq;
	private Application _appl;
	private Expr _value;

	public ApplicationAtom(Eq eqNode, Application appl, Expr value) {
		_eq = eqNode;
		_appl = appl;
		_value = value;
	}

	@Override
	public String getBlockName() {
		return _eq.getBlockName();
	}

	@Override
	public Region findBestParentRegion() {
		return _eq.findBestParentRegion();
	}

	@Override
	public Predicate decl() {
		return _appl.decl();
	}

	@Override
	public boolean hasDecl() {
		return _appl.hasDecl();
	}

	@Override
	public boolean isFunctional() {
		return true;
	}

	@Override
	public int getKeys() {
		return _appl.getNumArg();
	}

	// the application's arguments plus the value
	public int getNumArg() {
		return _appl.getNumArg()+1;
	}

	@Override
	public Option<Expr> declArg(int i) {
		// Example: with two application arguments, indices 0 and 1 give those arguments, 2 gives
		// the value, and 3 or more give none.
		if (i < getKeys())
			return Option.<Expr>some(_appl.getArg(i));
		else if (i < getNumArg())
			return Option.<Expr>some(_value);
		else
			return Option.<Expr>none();
	}

	@Override
	public ASTNode getFullContext() {
		return _eq;
	}
}
