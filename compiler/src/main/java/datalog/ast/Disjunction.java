/*
 * Models a disjunction node whose single child, at index 0, is the list of disjunct formulas. Most
 * checks fold over that list: canDNF, impliesAtom, hasDelta and hasLiftedDelta need every disjunct
 * to agree, while hasSolitaryUse needs only one. The rewrite methods build a fresh Disjunction
 * from each disjunct's rewrite and copy this node's level onto it. An empty list means false:
 * toDNF, pp and isFalse all treat it that way. Results of hasSolitaryUse are cached per variable
 * name in a map that flushCache and clone reset.
 */
package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VariableUsage;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.util.FilteredConstraintException;
import com.dalbelix.datastructure.BoundSet;
import com.dalbelix.datastructure.Option;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import scala.collection.Set;

public class Disjunction extends CompositeFormula implements Cloneable {

  public void flushCache() {
    super.flushCache();
    // Dropping the map makes the next hasSolitaryUse call recompute instead of returning an answer
    // cached before the tree changed.
    hasSolitaryUse_String_values = null;
  }

  public void flushCollectionCache() {
    super.flushCollectionCache();
  }

  public Disjunction() {
    super();
  }

  public void init$Children() {
    // The one slot holds an empty formula list, so a fresh node is an empty disjunction, which the
    // methods below treat as false.
    children = new ASTNode[1];
    setChild(new List<Formula>(), 0);
  }

  public Disjunction(List<Formula> p0) {
    setChild(p0, 0);
  }

  public Disjunction clone() throws CloneNotSupportedException {
    Disjunction node = (Disjunction) super.clone();
    // A field-by-field clone would otherwise share the same cache map with this node, so the copy
    // starts with no cached answers.
    node.hasSolitaryUse_String_values = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

  public Disjunction copy() {
    try {
      Disjunction node = clone();
      // The copy is detached from the tree and gets its own children array, but the child nodes
      // themselves are still shared; fullCopy replaces them.
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
    }
    // Reached only when clone throws, since the catch above is empty and falls through.
    throw new Error("Error: clone not supported for "
        + getClass().getName());
  }

  public Disjunction fullCopy() {
    Disjunction tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = children[i];
        if (child != null) {
          // Each non-null child is deep-copied recursively and set into the copy, so no subtree is
          // shared with the original.
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }

  public boolean needsDNF() {
    return true;
  }

  public boolean canDNF(boolean quantified) {
    // Stops at the first disjunct that cannot be converted; an empty disjunction passes.
    for (Formula f : getFormulas()) {
      if (!f.canDNF(quantified)) {
        return false;
      }
    }
    return true;
  }

  boolean canEquiv(Object that) {
    return that instanceof Disjunction;
  }

  public boolean equiv(Object that) {
    if (that instanceof Disjunction) {
      return super.equiv(that);
    }
    return false;
  }

  public Set<Expr> findCandidates() {
    return hierarchicalError();
  }

  public boolean elimRedundantAtoms(boolean trivial) {
    boolean changed = false;
    // The non-short-circuit |= visits every disjunct even after one reports a change, and the
    // NoTransform list avoids triggering rewrites while doing so.
    for (Formula f : getFormulaListNoTransform()) {
      changed |= f.elimRedundantAtoms(trivial);
    }
    return changed;
  }

  public ProtoBuf.Formula protoFormula(ProtoScope scope) {
    // The flag is set by setFilteredBy; a filtered disjunction cannot be serialized and raises an
    // exception instead.
    if (filteredConstraint) {
      throw new FilteredConstraintException();
    }

    return ProtoBuf.Formula.newBuilder()
      .setKind(ProtoBuf.Formula.Kind.DISJUNCTION)
      .setDisjunction(protoDisjunction(scope))
      .build();
  }

  public ProtoBuf.Disjunction protoDisjunction(ProtoScope scope) {
    ProtoBuf.Disjunction.Builder disj = ProtoBuf.Disjunction.newBuilder();
    for (Formula f : getFormulaList()) {
      disj.addFormula(f.protoFormula(scope));
    }
    return disj.build();
  }

  public void wellFormedHeadCheck() {
    // A disjunction in a rule head is always reported as a problem, whatever its disjuncts are.
    problem(ErrorMessages.ILLEGAL_HEAD_DISJUNCTION);
  }

  public void typeCheck() {
    // Types declared at this node are passed to each disjunct as an optional outer constraint,
    // next to the disjunct's own declarations and scope.
    StaticConstraint<VarDecl> outerTypes = varDeclTypes();
    for (Formula disj : getFormulaList()) {
      StaticConstraint<VarDecl> innerTypes = disj.varDeclTypes();
      disj.typeCheckVarDecls(disj.varsInScope(), Option.some(outerTypes), innerTypes);
    }
  }

  public void setFilteredBy(Formula f) {
    // Every disjunct receives f first; the node counts as filtered only if all of them end up
    // filtered, so an empty list stays filtered.
    boolean filtered = true;
    for (Formula d : getFormulas()) {
      d.setFilteredBy(f);
      if (!d.filteredConstraint) {
        filtered = false;
      }
    }
    filteredConstraint = filtered;
  }

  /**
   * Checks if a particular atom is implied by this formula, i.e. by every
   * disjunct.
   */
  public boolean impliesAtom(AbstractAtom a) {
    // Returns false at the first disjunct that does not imply a; an empty list yields true.
    for (Formula d : getFormulas()) {
      if (!d.impliesAtom(a)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Picks the most specific type: if one disjunct gives a predicate with 3 supertypes and a later
   * one gives a predicate with 1, the second wins; ties keep the earlier one, and null comes back
   * when no disjunct has a type for v.
   */
  public Predicate getExistingType(VarDecl v) {
    Predicate minp = null;
    int minct = Integer.MAX_VALUE;
    List<Formula> currentFormulas =
      getFormulaList();
    int fsize = currentFormulas.getNumChild();

    for (int i = 0; i < fsize; ++i) {
      Formula f = (Formula) (currentFormulas.getChild(i));
      Predicate p = f.getExistingType(v);
      if (p != null) {
        int ct = p.superTypes().size();
        if (ct < minct) {
          minct = ct;
          minp = p;
        }
      }
    }
    return minp;
  }

  public BoundSet findBoundVars(boolean polarity) {
    // When the requested polarity matches this node's positivity, the disjuncts' sets are combined
    // with intersectBoundVars; otherwise with unionBoundVars.
    return polarity == isPositive()
      ? intersectBoundVars(getFormulas(), polarity)
      : unionBoundVars(getFormulas(), polarity);
  }

  /**
   * Find solitary uses of a variable.
   * 
   * @param var Variable to check
   * 
   * @return Usage information regarding variable var.
   */
  protected VariableUsage findSolitaryUsage(VarDecl var) {
    // A positive disjunction combines its disjuncts' usages with orSolitaryUsages, and a negative
    // one with andSolitaryUsages.
    return isPositive()
      ? orSolitaryUsages(getFormulas(), var)
      : andSolitaryUsages(getFormulas(), var);
  }

  public void nameCheck() {
    // A disjunction inside an aggregate is reported, but the inherited name checks still run.
    if (inAggregate()) {
      problem(ErrorMessages.AGG_DISJ);
    }
    super.nameCheck();
  }

  public Formula rewriteToInsertion() {
    // Disjuncts are read and added through the NoTransform accessors, so building the new node
    // triggers no rewrites; the level is then set on the whole new subtree.
    Disjunction disj = new Disjunction();
    List<Formula> flist = getFormulasNoTransform();
    for (int i = 0; i < flist.getNumChildNoTransform(); ++i) {
      Formula f = flist.getChildNoTransform(i);
      disj.addFormulaNoTransform(f.rewriteToInsertion());
    }
    disj.setLevelRecursive(getLevel());
    return disj;
  }
  public Formula rewriteToDeletion() {
    Disjunction disj = new Disjunction();
    List<Formula> flist = getFormulasNoTransform();
    for (int i = 0; i < flist.getNumChildNoTransform(); ++i) {
      Formula f = flist.getChildNoTransform(i);
      disj.addFormulaNoTransform(f.rewriteToDeletion());
    }
    disj.setLevelRecursive(getLevel());
    return disj;
  }
  public Formula rewriteToDeltaNonDelta() {
    Disjunction disj = new Disjunction();
    List<Formula> flist = getFormulasNoTransform();
    for (int i = 0; i < flist.getNumChildNoTransform(); ++i) {
      Formula f = flist.getChildNoTransform(i);
      disj.addFormulaNoTransform(f.rewriteToDeltaNonDelta());
    }
    disj.setLevelRecursive(getLevel());
    return disj;
  }
  protected int numChildren() {
    return 1;
  }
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
    return getFormulaList().getChild(i);
  }
  public void addFormula(Formula node) {
    // A node that is detached or has no state is filled through the NoTransform accessor; an
    // attached one goes through getFormulaList.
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
    List<Formula> list = (List<Formula>) getChild(0);
    list.getNumChild();
    return list;
  }
  public List<Formula> getFormulaListNoTransform() {
    return (List<Formula>) getChildNoTransform(0);
  }
  /**
   ** Cached results of hasSolitaryUse, keyed by variable name
   */
  protected Map hasSolitaryUse_String_values;

  /**
   ** Convert the disjunction to disjunctive normal form
   ** @return A list of formulas in DNF
   ** @param negationCount The number of logical negation surrounding this formula.
   ** In particular, a formula f needs to be treated as !f if the
   ** negationCount is odd.
   */
  public ArrayList<Formula> toDNF(int negationCount) {
    // An empty disjunction is false, so under an even negation count it yields [False] and under
    // an odd one, e.g. 3, it yields [True]; otherwise each disjunct's DNF is merged through orDNF
    // with a flag telling whether the count is odd.
    state();
    assert negationCount >= 0;
    ArrayList<Formula> result = new ArrayList<Formula>();
    if (getNumFormula() == 0) {
    if (negationCount % 2 == 0) {
      result.add(Formula.getFalse());
    } else {
      result.add(Formula.getTrue());
    }
    } else {
    for (Formula f : getFormulas())
      orDNF(result, negationCount % 2 != 0, f.toDNF(negationCount));
    }
    return result;
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    if (getNumFormula() != 0) {
      // The opening and closing brackets pair with the separator, so disjuncts a and b print as
      // ((a) ; (b)) if the list joins its items with that separator; an empty list prints False.
      sb.append("((");
      getFormulaList().pp(") ; (", sb, verbose);
      sb.append("))");
      return sb;
    }
    sb.append("False");
    return sb;
  }
  /**
   ** Check if the disjunction has zero operands
   ** @return True if the disjunction has no operands, false otherwise.
   */
  public boolean emptyDisjunction() {
    state();
    return getNumFormula() == 0;
  }

  public boolean hasDelta() {
    state();
  // True only if every disjunct has a delta; &= keeps visiting all of them, and an empty list
  // yields true.
  boolean delta = true;
  for (Iterator iter = getFormulaListNoTransform().iterator(); iter.hasNext(); ) {
    Formula f = (Formula) iter.next();
    delta &= f.hasDelta();
  }
  return delta;
  }
  public boolean hasLiftedDelta() {
    state();
  boolean delta = true;
  for (Iterator iter = getFormulaListNoTransform().iterator(); iter.hasNext(); ) {
    Formula f = (Formula) iter.next();
    delta &= f.hasLiftedDelta();
  }
  return delta;
  }
  public boolean isFalse() {

    state();
    return  getNumFormula() == 0;
  }
  public boolean hasSolitaryUse(String varName) {
    Object _parameters = varName;
    // The map is created lazily on first use and keyed by variable name.
    if (hasSolitaryUse_String_values == null) hasSolitaryUse_String_values = new LinkedHashMap(4);
    if (hasSolitaryUse_String_values.containsKey(_parameters)) {
      return (Boolean) hasSolitaryUse_String_values.get(_parameters);
    }
    // The result is stored only when the node is final and the boundary count did not change
    // during the computation, so an answer that a later rewrite could change is never cached.
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    boolean hasSolitaryUse_String_value = hasSolitaryUse_compute(varName);
    if (isFinal && num == state().boundariesCrossed) hasSolitaryUse_String_values.put(_parameters, hasSolitaryUse_String_value);
    return hasSolitaryUse_String_value;
  }
  private boolean hasSolitaryUse_compute(String varName) {
      // Returns true as soon as any disjunct reports a solitary use of varName.
      for (Formula frm : getFormulas())
        if (frm.hasSolitaryUse(varName))
          return true;

      return false;
    }
  public boolean Define_boolean_childOfDisjunction(ASTNode caller, ASTNode child) {
    // The index lookup's result is unused; every child of a disjunction gets true.
    getIndexOfChild(caller);
    return true;
  }
  public boolean Define_boolean_isScopePoint(ASTNode caller, ASTNode child) {
    // Only children reached through the formula list are scope points; other children get the
    // superclass's answer.
    if ((caller == getFormulaListNoTransform())) {
      caller.getIndexOfChild(child);
      return true;
    }
    return super.Define_boolean_isScopePoint(caller, child);
  }
  public boolean Define_boolean__skipFreeVarNameCheck(ASTNode caller, ASTNode child) {
    // Every child gets true, so it skips the free-variable name check.
    getIndexOfChild(caller);
    return true;
  }
  public boolean Define_boolean_rewriteWhereToConjunction(ASTNode caller, ASTNode child) {
    // Disjuncts get true; any other child receives the parent's answer, with this node passed as
    // the caller.
    if ((caller == getFormulaListNoTransform())) {
      caller.getIndexOfChild(child);
      return true;
    }
    else {
      return getParent().Define_boolean_rewriteWhereToConjunction(this, caller);
    }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
