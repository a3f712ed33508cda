/*
 * Abstract formula node whose sub-formulas live in a single list stored as child 0. The has*
 * queries walk that list and return true as soon as any sub-formula does. Both substitute
 * overloads rebuild the list from each sub-formula's result and install it on this same node.
 * equiv and structHash combine the node's class-level checks with the formulas taken in order.
 */
package datalog.ast;

import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

public abstract class CompositeFormula extends Formula implements Cloneable {
	@Override
  public void flushCache() {
		super.flushCache();
	}
	@Override
  public void flushCollectionCache() {
		super.flushCollectionCache();
	}

	@Override
  public CompositeFormula clone() throws CloneNotSupportedException {
		// The copy starts with in$Circle false and is$Final 0 rather than keeping the original's
		// values.
		CompositeFormula node = (CompositeFormula)super.clone();
		node.in$Circle(false);
		node.is$Final(0);
		return node;
	}

	@Override
  boolean canEquiv(Object that) { return that instanceof CompositeFormula; }

	@Override
	public boolean equiv(Object that) {
		if(that instanceof CompositeFormula) {
			CompositeFormula c = (CompositeFormula)that;
			return super.equiv(c) && getFormulas().equiv(c.getFormulas());
		}
		return false;
	}

	@Override
	public CompositeFormula substitute(LegacySubstitution sub) {
		List<Formula> frms = getFormulas();
		// A fresh list receives the substituted sub-formulas in their original order; this node is
		// then mutated and returned, not a new node.
		List<Formula> nfrms = new List<Formula>();
		for(Formula f : frms)
			nfrms.addChild(f.substitute(sub));

		setFormulaList(nfrms);
		return this; }

	@Override
	public int structHash() {
		// For sub-formulas f1,f2 the result is ((929*179 + classHash)*179 + h(f1))*179 + h(f2), so
		// order matters and int overflow simply wraps.
		int result = 929;
    result = 179*result + getClass().hashCode();

		for(Formula f : getFormulas())
			result = 179*result + f.structHash();

		return result;
	}

	@Override
	public CompositeFormula substitute(Substitution sub) {
		List<Formula> frms = getFormulas();
		List<Formula> nfrms = new List<Formula>();
		for(Formula f : frms)
			nfrms.addChild(f.substitute(sub));

		setFormulaList(nfrms);
		return this; }

	@Override
	public Predicate getExistingType(VarDecl v) { return null; }
  public CompositeFormula() {
		super();


	}
	@Override
  public void init$Children() {
		// Exactly one slot, matching numChildren, holding an empty formula list.
		children = new ASTNode[1];
		setChild(new List(), 0);
	}
  public CompositeFormula(List<Formula> p0) {
		setChild(p0, 0);
	}
	@Override
  protected int numChildren() {
		return 1;
	}
	@Override
  public boolean mayHaveRewrite() {
		return false;
	}
  public void setFormulaList(List<Formula> list) {
		setChild(list, 0);
	}
	public int getNumFormula() {
		return getFormulaList().getNumChild();
	}

  public int getNumFormulaNoTransform() {
		return getFormulaListNoTransform().getNumChildNoTransform();
	}
  public Formula getFormula(int i) {
		return (Formula)getFormulaList().getChild(i);
	}
	public void addFormula(Formula node) {
		// While the node is detached (no parent or no state) it appends through the NoTransform
		// accessor; once attached it goes through getFormulaList.
		List<Formula> list = (parent == null || state == null) ? getFormulaListNoTransform() : getFormulaList();
		list.addChild(node);
	}

	public void addFormulaNoTransform(Formula node) {
		List<Formula> list = getFormulaListNoTransform();
		list.addChild(node);
	}
	public void setFormula(Formula node, int i) {
		List<Formula> list = getFormulaList();
		list.setChild(node, i);
	}
  public List<Formula> getFormulas() {
		return getFormulaList();
	}

  public List<Formula> getFormulasNoTransform() {
		return getFormulaListNoTransform();
	}
  public List<Formula> getFormulaList() {
		List<Formula> list = (List<Formula>)getChild(0);

		// Called only for its effect on the list; the count is discarded.
		list.getNumChild();

		return list;
	}
  public List<Formula> getFormulaListNoTransform() {
		return (List<Formula>)getChildNoTransform(0);
	}

	@Override
  public boolean hasCases() {
		state();
		// Unlike hasAssignment, this walks the untransformed list; an empty list yields false.
		for(Formula f : getFormulaListNoTransform()) {
			if(f.hasCases())
				return true; }
		return false; }

	@Override
  public boolean hasAssignment() {
		state();
		for(Formula f : getFormulas()) {
			if(f.hasAssignment())
				return true; }
		return false; }

	@Override
  public boolean hasWhereFormulas() {
		state();
		List<Formula> formulas = getFormulaListNoTransform();
		// Index-based walk so every access stays on the NoTransform accessors.
		for(int i=0; i < formulas.getNumChildNoTransform(); i++) {
			Formula f = formulas.getChildNoTransform(i);
			if(f.hasWhereFormulas())
				return true; }

		return false; }

	@Override
  public boolean hasDelta() {
		state();
		// False whatever the sub-formulas contain, unlike the recursive queries above.
		return false; }

	@Override
  public boolean hasLiftedDelta() {
		state();
		return false; }

	@Override
  public boolean hasUpdate() {
		state();
		for(Formula f : getFormulas()) {
			if(f.hasUpdate())
				return true; }
		return false; }

	@Override
  public boolean hasUpsert() {
		state();
		for(Formula f : getFormulas()) {
			if(f.hasUpsert())
				return true; }
		return false; }
  @Override
  public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child){
		int childIndex = this.getIndexOfChild(caller);
		// Every child gets this node's own enclosingHierarchical, whatever its position.
		return enclosingHierarchical();
	}

	@Override
  public ASTNode rewriteTo() {
    return super.rewriteTo();
	}
}
