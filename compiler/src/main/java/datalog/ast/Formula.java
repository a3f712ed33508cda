package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.AdaptiveMap;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsMap;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class Formula extends FormulaOrExpr  implements Cloneable {

    /**
     * Flush all computed attributes
     */
    @Override
    public void flushCache() {
        super.flushCache();
        // Each cached attribute added to this class must be reset here and in clone(). If it
        // depends on implicit quantification, selectiveFlushAttributes() must reset it too.
        isPredicatePropertyDeclaration_computed = false;

        _freeVarOccsAtScopePoint_computed = false;
        _freeVarOccsAtScopePoint_value = null;

        implicitlyQuantifiedNames_computed = false;
        implicitlyQuantifiedNames_value = null;

        isQuoted_computed = false;
    }

    /**
     * Flush all collection attributes.
     */
    @Override
    public void flushCollectionCache() {
        super.flushCollectionCache();
    }

    /**
     * Clone this node.
     *
     * This routine performs a shallow clone and resets the cached
     * attributes of the copy.
     */
    @Override
    public Formula clone() throws CloneNotSupportedException {
        Formula node = (Formula) super.clone();
        // The shallow copy starts out sharing the source's cached values. Clearing them makes the
        // copy recompute its attributes in its own position.
        node.isPredicatePropertyDeclaration_computed = false;
        node._freeVarOccsAtScopePoint_computed = false;
        node._freeVarOccsAtScopePoint_value = null;
        node.implicitlyQuantifiedNames_computed = false;
        node.implicitlyQuantifiedNames_value = null;
        node.isQuoted_computed = false;
        // The copy's circularity flag and final state are reset as well, so it does not inherit
        // them from the source.
        node.in$Circle(false);
        node.is$Final(0);
        return node;
    }

    /**
     * returns true if this formula can be put in disjunctive normal
     * form without resorting to injection of quantified formulas or
     * the presence of complicated quantified formula. To ensure
     * termination, you cannot inject anything non-quantified for
     * something that is not. For example, !r(x) cannot be DNFed.
     */
    public boolean needsDNF() {
        return false;
    }

    /**
     * returns true  if this formula can be put in  disjunctive normal
     * form, false otherwise
     */
    public boolean canDNF() { return canDNF(false); } 

    public boolean canDNF(boolean quantified) { return false; }

    /**
     * returns true if and only if this formula is built exclusively from
     * primitive types
     */
    public boolean hasPrimitiveTypes() { return true; } // no variables

    /**
     * Distributes conjunction over two formulas in DNF, each held as a list of disjuncts.
     * Afterwards result holds one disjunct for every pairing of an old result disjunct with a
     * right disjunct. Under negation, De Morgan's law turns the conjunction into a disjunction.
     * result is rewritten in place, and right's own nodes are moved into it.
     */
    void andDNF(ArrayList<Formula> result, boolean inNegation,
                ArrayList<Formula> right) {
        if (inNegation) {
            orDNF(result, false, right);
        } else {
            int n = result.size();
            int m = right.size();
            // An empty result simply takes right's disjuncts as they are.
            if (n == 0) {
                result.addAll(right);
            } else {
                // Grows result to n * m entries by appending m - 1 full copies of the first n
                // disjuncts. Block i, at positions n*i to n*i+n-1, is then joined with right
                // disjunct i.
                for (int i = 0; i < m - 1; i ++)
                    for (int j = 0; j < n; j++)
                        result.add((Formula) result.get(j).lbFullCopy(true));
                for (int i = 0; i < m; i ++) {
                    for (int j = 0; j < n; j++) {
                        // Example with n = 2 and m = 3: i = 2 and j = 1 give pos 5, which is the
                        // copy of old disjunct 1 joined with right disjunct 2.
                        int pos = n * i + j;
                        // Each right disjunct's own node is used once, at j == 0. Every other
                        // position gets a full copy, so the same node is not placed in several
                        // disjuncts.
                        Formula rightCopy = (j == 0 ? right.get(i) : (Formula) right.get(i).lbFullCopy(true));
                        result.set(pos, conjoin(result.get(pos), rightCopy));
                    }
                }
            }
        }
    }

    /**
     * Appends right's disjuncts to result. Under negation, De Morgan's law turns the disjunction
     * into a conjunction, which andDNF handles.
     */
    void orDNF(ArrayList<Formula> result,
               boolean inNegation,
               ArrayList<Formula> right) {
        if (inNegation) {
            andDNF(result, false, right);
        } else {
            result.addAll(right);             
        }
    }

    /**
     * Builds the conjunction of two formulas, flattening f2's conjuncts by one level. When f1 is
     * already a Conjunction, it is extended in place and returned, so callers must not expect f1
     * to stay unchanged.
     */
    Formula conjoin(Formula f1, Formula f2) {
        if (f1 instanceof Conjunction) {
            Conjunction c = (Conjunction) f1;
            addConjuncts(c, f2);
            return c;
        } else {
            List<Formula> conjuncts = new List<Formula>();
            conjuncts.add(f1);
            if (f2 instanceof Conjunction) {
                List<Formula> f2Conjuncts = ((Conjunction) f2).getFormulaListNoTransform();
                for (int i = 0; i < f2Conjuncts.getNumChildNoTransform(); i++)
                    conjuncts.add(f2Conjuncts.getChildNoTransform(i));
            } else {
                conjuncts.add(f2);
            }
            return new Conjunction(conjuncts);
        }
    }

    /**
     * Appends f2 to c. If f2 is itself a Conjunction, its direct conjuncts are appended instead,
     * which keeps c flat by one level.
     */
    void addConjuncts(Conjunction c, Formula f2) {
        if (f2 instanceof Conjunction) {
            List<Formula> conjuncts = 
                ((Conjunction) f2).getFormulaListNoTransform();
            for (int i = 0; i < conjuncts.getNumChildNoTransform(); i++)
                c.addFormula(conjuncts.getChildNoTransform(i));
        } else {
            c.addFormula(f2);
        }
    }

    /**
     * Reorder atoms within a conjunction.
     */
    public void reorderAtoms() {
    }

    public abstract Formula substitute(LegacySubstitution subst);
    
    /**
     * Eliminate atoms we know to be redundant.
     */
    public boolean elimRedundantAtoms(boolean trivial) {
        return false;
    }

    public Expr getEqualityLhs() {
        // Only equality formulas override these getters, so reaching the default is an internal
        // error.
        throw new InternalCompilerException(this, pp() + " is not an equality.");
    }

    public Expr getEqualityRhs() {
        throw new InternalCompilerException(this, pp() + " is not an equality.");
    }

    /**
     * @return true iff both sides of this equality are equivalent
     */
    public boolean isTrivialEquality() {
        // Callers must check isEquality() first, because the default getters throw.
        assert isEquality();
        Expr lhs = getEqualityLhs();
        Expr rhs = getEqualityRhs();
        return lhs.equiv(rhs);
    }

    public boolean isInconsistentEquality() {
        assert isEquality();
        Expr lhs = getEqualityLhs();
        Expr rhs = getEqualityRhs();
        // Only two differing constants are flagged, for example 1 = 2. An equality with a
        // non-constant side is never reported as inconsistent.
        return (lhs instanceof Constant) &&
               (rhs instanceof Constant) &&
               !lhs.equiv(rhs);
    }

    public boolean isOrderedFirst() { return false; }

    public boolean isOrderedNext()  { return false; }

    public boolean isOrderedLast()  { return false; }

    public boolean isOrderedOffset() { return false; }

    public java.util.List<Formula> conjunctiveChildren() {
        // A formula that is not a conjunction is its own single conjunct.
        return Collections.<Formula>singletonList(this);
    }

    public void collectAbstractAtoms(ArrayList<AbstractAtom> list) {
    }

    /**
     * Take a "clause head" around this head function and return a CHead.
     */
    public ProtoBuf.ClauseHead protoClauseHead(ProtoBuf.ClauseHead.Builder head, ProtoScope headScope) {
        // The default works only where protoClauseHeadHelper is overridden, because the base
        // helper throws.
        protoClauseHeadHelper(head);
        return head.build();
    }

    /**
     * Add the head function to a "clause head".
     */
    public void protoClauseHeadHelper(ProtoBuf.ClauseHead.Builder head) {
        throw new InternalCompilerException(this, "unexpected language construct in head of rule: " + dumpTree());
    }

    /**
     * Take a clause body about this formula and return a ClauseBody that
     * goes around it.
     */
    public ProtoBuf.ClauseBody protoClauseBody(ProtoBuf.ClauseBody.Builder body, ProtoScope bodyScope) {
        body.setFormula(protoFormula(bodyScope));
        return body.build();
    }

    /**
     * Process the formula itself.
     */
    abstract public ProtoBuf.Formula protoFormula(ProtoScope scope);

    /**
     * Call ctx.add() on each top level conjunct. Default implementation
     * just calls ctx.add(this), as conjuncts in a Conjunction formula
     * are overridden.
     */
    public void protoConjuncts(ProtoScope scope, FormulaContext ctx) {
        ctx.add(this);
    }

    @Override
    public void selectiveFlushAttributes() {
        // Beyond what the superclass flushes, only the implicit quantification cache is cleared
        // here. The other cached attributes of this class survive.
        super.selectiveFlushAttributes();
        implicitlyQuantifiedNames_computed = false;
        implicitlyQuantifiedNames_value = null;
    }

    public void wellFormedHeadCheck() {
        this.problem(ErrorMessages.ILLEGAL_HEAD_ELEMENT, this.pp());
    }

    @Override
    public boolean hasFreeVarName(String name) {
        if (isScopePoint()) {
            // At a scope point, the cached occurrence map answers the lookup instead of walking
            // down the subtree again.
            return _freeVarOccsAtScopePoint().containsKey(name);
        } else {
            return super.hasFreeVarName(name);
        }
    }

    @Override
    public Option<ExternalAggregate> bodyOfExternalAgg() {
        Clause clause = enclosingClause();
        if (clause instanceof ExternalAggregate) {
            ExternalAggregate extAgg = (ExternalAggregate) clause;
            // This is an identity comparison: only the clause's actual body node counts, not an
            // equal copy.
            if (extAgg.getBody() == this) {
                return Option.some(extAgg);
            }
        }

        return Option.none();
    }

    @Override
    public Option<ExternalAggregate> headOfExternalAgg() {
        Clause clause = enclosingClause();
        if (clause instanceof ExternalAggregate) {
            ExternalAggregate extAgg = (ExternalAggregate) clause;
            if (extAgg.getHead() == this) {
                return Option.some(extAgg);
            }
        }

        return Option.none();
    }

    @Override
    void _accumulateFreeVarOccsFromChild(Map<String, Integer> accum) {
        // A scope point contributes its cached counts, added to any counts already in accum. For
        // example, accum {x=1} and occs {x=2, y=1} give {x=3, y=1}.
        if (isScopePoint()) {
            Map<String, Integer> occs = _freeVarOccsAtScopePoint();
            for (Map.Entry<String, Integer> occ : occs.entrySet()) {
                String varName = occ.getKey();
                int count = occ.getValue();
                if (accum.containsKey(varName)) {
                    accum.put(varName, accum.get(varName) + count);
                } else {
                    accum.put(varName, count);
                }
            }
        } else {
            super._accumulateFreeVarOccsFromChild(accum);
        }
    }

    @Override
    public void accumulateFreeVarsFromChild(Set<String> accum) {
        if (isScopePoint()) {
            accumulateFreeVars(accum);
        } else {
            super.accumulateFreeVarsFromChild(accum);
        }
    }

    @Override
    void _unquantifiedVarNamesInChild(Set<String> accum, int level) {
        // Names implicitly quantified at this scope point are bound here, so they are removed from
        // what the child reports as unquantified.
        super._unquantifiedVarNamesInChild(accum, level);

        // exclude implicitly quantified names
        accum.removeAll(implicitlyQuantifiedNames());
    }

    /**
     * Whether this scope point may be allowed to quantify any free
     * var occurrences.
     */
    boolean _canQuantify(String name) {
        // name must be non-null and non-empty.
        assert name != null;
        assert name.length() > 0;

        // Inside a negation or a constraint, any free variable may be quantified here.
        if (parentNegation() != null || parentConstraint() != null) {
            return true;
        } else if (parentRule() != null) {
            // don't allow vars appearing in rule bodies to be
            // quantified at rule heads
            return !(ruleHead() && parentRule()._nameHasBodyUse(name));
        } else {
            return true;
        }
    }

    public abstract Formula substitute(Substitution substitution);

    /**
     * If this formula is a valid argument for removeConjuncts,
     * returns true if it is a real type assertion on a variable
     * whose name is in <code>vars</code>.
     */
    public boolean allRealTypeAssertions(Set<StructWrapper<VarName>> vars){
        assert vars != null;
        return false;
    }

    /**
     * @param vars the variables that need to be defined in this scope
     * @return true iff this formula is a type assertion on a variable that
     * is in the set 'vars', or is a predicate property declaration.
     */
    public boolean reallyContributesToTypeDeclaration(Set<StructWrapper<VarName>> vars){
        assert vars != null;
        return false;
    }

    public boolean contributesToTypeDeclaration(){
        return false;
    }

    protected boolean filteredConstraint = false;

    public void setFilteredBy(Formula f){
    //override in derived classes
    }

    public boolean impliesAtom(AbstractAtom a){
        return false;
    }

    public Predicate getExistingType(VarDecl v){
        return null;
    }

    /**
     * An empty conjunction denotes true, with its level set to the one the caller gives.
     */
    public static Formula getTrue(int level) {
        Conjunction conj = new Conjunction(new List<Formula>());
        conj.setLevel(level);
        return conj;
    }

    public static Formula getTrue() {
        return new Conjunction(new List<Formula>());
    }

    /**
     * An empty disjunction denotes false.
     */
    public static Formula getFalse(int level) {
        Disjunction disj = new Disjunction(new List<Formula>());
        disj.setLevel(level);
        return disj;
    }

    public static Formula getFalse() {
        return new Disjunction(new List<Formula>());
    }

    public Option<Set<Predicate>> superTypesIfSubtypeDeclarationRhs(VarDecl constraintVar) {
        return Option.none();
    }

    public Formula conjunctWith(Formula f) {
        return new Conjunction(new List().add(this).add(f));
    }

    public Formula rewriteToInsertion() {
        return (Formula) fullCopy();
    }

    public Formula rewriteBodyToInsertion() {
        throw new InternalCompilerException(this, "rewriteBodyToInsertion unsupported by " + this.getClass().getName());
    }

    public Formula rewriteToDeletion() {
        throw new InternalCompilerException(this, "rewriteToDeletion unsupported by " + this.getClass().getName());
    }

    public Formula rewriteBodyToDeletion() {
        throw new InternalCompilerException(this, "rewriteBodyToDeletion unsupported by " + this.getClass().getName());
    }

    public Formula rewriteToDeltaNonDelta() {
        return (Formula) fullCopy();
    }

public Formula() {
    super();

}

/**
 * Initializes the child array to the correct size.
 * Initializes List and Opt nta children.
 */
@Override
public void init$Children() {
}

@Override
protected int numChildren() {
    return 0;
}

@Override
public boolean mayHaveRewrite() {
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean hasCases() {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean isLangCompilerOptions() {
state();
    return Clause.isLangCompilerOptions(singleHeadAtomName());
}

@SuppressWarnings({"unchecked", "cast"})
public String singleHeadAtomName() {
state();
    {
        return "";
    }
}

@SuppressWarnings({"unchecked", "cast"})
public ArrayList<Formula> toDNF() {
state();
    return toDNF(0);
}

@SuppressWarnings({"unchecked", "cast"})
public ArrayList<Formula> toDNF(int negationCount) {
state();
    // negationCount must not be negative, and toDNF() starts it at 0. Subclasses that support DNF
    // override this method.
    assert negationCount >= 0;
    throw new UnsupportedOperationException("DNF on unsupported node " + this.getClass().getName());
}

@SuppressWarnings({"unchecked", "cast"})
public boolean hasAssignment() {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean bindsHeadExistential(VarDecl var) {
state();
    return false;
}

protected boolean isPredicatePropertyDeclaration_computed = false;

protected boolean isPredicatePropertyDeclaration_value;

@SuppressWarnings({"unchecked", "cast"})
public boolean isPredicatePropertyDeclaration() {
    // This memoization rule is shared by the cached attributes below. The value is kept only when
    // the node was final and no boundary was crossed while computing it. Otherwise every call
    // recomputes it.
    if (isPredicatePropertyDeclaration_computed) {
        return isPredicatePropertyDeclaration_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isPredicatePropertyDeclaration_value = isPredicatePropertyDeclaration_compute();
    if (isFinal && num == state().boundariesCrossed) {
        isPredicatePropertyDeclaration_computed = true;
    }
    return isPredicatePropertyDeclaration_value;
}

private boolean isPredicatePropertyDeclaration_compute() {
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public ArrayList<AbstractAtom> abstractAtoms() {
state();
    {
        ArrayList<AbstractAtom> list = new ArrayList<AbstractAtom>();
        collectAbstractAtoms(list);
        return list;
    }
}

/**
 * Resolver for FormulaOrExpr.freeVarOccs()
 */
protected boolean _freeVarOccsAtScopePoint_computed = false;

/**
 * Resolver for FormulaOrExpr.freeVarOccs()
 */
protected Map<String, Integer> _freeVarOccsAtScopePoint_value;

/**
 * Resolver for FormulaOrExpr.freeVarOccs()
 */
@SuppressWarnings({"unchecked", "cast"})
public Map<String, Integer> _freeVarOccsAtScopePoint() {
    if (_freeVarOccsAtScopePoint_computed) {
        return _freeVarOccsAtScopePoint_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    _freeVarOccsAtScopePoint_value = _freeVarOccsAtScopePoint_compute();
    if (isFinal && num == state().boundariesCrossed) {
        _freeVarOccsAtScopePoint_computed = true;
    }
    return _freeVarOccsAtScopePoint_value;
}

private Map<String, Integer> _freeVarOccsAtScopePoint_compute() {
        // Maps each free variable name to its number of occurrences under this scope point.
        Map<String, Integer> result = StatsMap.wrap("freeVarNamesAtScopePoint", AdaptiveMap.<String, Integer>create());
        _accumulateFreeVarOccs(result);
        return result;
    }

protected boolean implicitlyQuantifiedNames_computed = false;

protected Set<String> implicitlyQuantifiedNames_value;

/**
 * @return set of vars implicitly quantified at this scope point
 */
@SuppressWarnings({"unchecked", "cast"})
public Set<String> implicitlyQuantifiedNames() {
    if (implicitlyQuantifiedNames_computed) {
        return implicitlyQuantifiedNames_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    implicitlyQuantifiedNames_value = implicitlyQuantifiedNames_compute();
    if (isFinal && num == state().boundariesCrossed) {
        implicitlyQuantifiedNames_computed = true;
    }
    return implicitlyQuantifiedNames_value;
}

private Set<String> implicitlyQuantifiedNames_compute() {
        // This starts as the shared immutable empty set and is replaced by a mutable set only on
        // the first match. The common empty case therefore allocates nothing, and callers must not
        // modify the result.
        Set<String> result = Collections.emptySet();
        if (isScopePoint()) {
            Clause clause = enclosingClause();
            Map<String, Integer> occs = clause.freeVarOccs();
            Set<String> below = new LinkedHashSet<String>();
            _unquantifiedVarNamesBelow(below, level());
            for (Map.Entry<String, Integer> occ : _freeVarOccsAtScopePoint().entrySet()) {
                String varName = occ.getKey();
                // if the var is below at this scope point and we can quantify it, then
                // if all occurrences of the var inside the enclosing clause are here,
                // then we can implicitly quantify it here
                if (below.contains(varName) && _canQuantify(varName) &&
                    occs.get(varName).equals(occ.getValue()) &&
                    !(ruleHead() && clause instanceof ExternalAggregate)) {
                    if (result.isEmpty()) {
                        result = StatsSet.wrap("implicitlyQuantifiedNames", new LinkedHashSet<String>());
                    }
                    result.add(varName);
                }
            }
        }
        return result;
    }

/**
 * @set T has a where formula
 */
@SuppressWarnings({"unchecked", "cast"})
public boolean hasWhereFormulas() {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public Formula removeWhereConditions(List<Formula> conditions) {
state();
    return this;
}

/**
 * @set T is empty conjunction
 */
@SuppressWarnings({"unchecked", "cast"})
public boolean emptyConjunction() {
state();
    return false;
}

/**
 * @set T is empty disjunction
 */
@SuppressWarnings({"unchecked", "cast"})
public boolean emptyDisjunction() {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public Delta getDeltaModifier() {
state();
    return null;
}

@Override
@SuppressWarnings({"unchecked", "cast"})
public boolean hasDelta() {
state();
    return false;
}

@Override
@SuppressWarnings({"unchecked", "cast"})
public boolean hasLiftedDelta() {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean isDelta() {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean containsConstructorBinding(VarDecl var) {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
state();
    return false;
}

/**
 * @set T is conjunction of declarations
 */
@SuppressWarnings({"unchecked", "cast"})
public boolean isDeclarationConjunction() {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean isQuantifiedTypeConstraint() {
state();
    return isSimpleTypeConstraint();
}

@SuppressWarnings({"unchecked", "cast"})
public boolean isSimpleTypeConstraint() {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean isTypeConjunction() {
state();
    return false;
}

/**
 * As opposed to a reified type; true iff there is at least one atom
 * which returns true for isTypeAssertion().
 */
@SuppressWarnings({"unchecked", "cast"})
public boolean hasRealTypeAssertion() {
state();
    return false;
}

/**
 * @set T has an update atom
 */
@SuppressWarnings({"unchecked", "cast"})
public boolean hasUpdate() {
state();
    return false;
}

/**
 * @set T has an upsert atom
 */
@SuppressWarnings({"unchecked", "cast"})
public boolean hasUpsert() {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean isTrue() {
state();
    return false;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean isFalse() {
state();
    return false;
}

/**
 * @return enclosing Negation, or null if there is none
 */
@SuppressWarnings({"unchecked", "cast"})
public Negation parentNegation() {
    ASTNode$State state = state();

    // Inherited attributes like this one are requested from the parent on every call and are not
    // cached.
    Negation parentNegation_value = getParent().Define_Negation_parentNegation(this, null);
    return parentNegation_value;
}

/**
 * @return enclosing Constraint node, or null if there is none
 */
@SuppressWarnings({"unchecked", "cast"})
public Constraint parentConstraint() {
    ASTNode$State state = state();

    Constraint parentConstraint_value = getParent().Define_Constraint_parentConstraint(this, null);
    return parentConstraint_value;
}

/**
 * @return enclosing Rule node, or null if there is none
 */
@SuppressWarnings({"unchecked", "cast"})
public Rule parentRule() {
    ASTNode$State state = state();

    Rule parentRule_value = getParent().Define_Rule_parentRule(this, null);
    return parentRule_value;
}

/**
 * Whether this formula is a scope point (i.e., implicit accumulator node)
 */
@SuppressWarnings({"unchecked", "cast"})
public boolean isScopePoint() {
    ASTNode$State state = state();

    boolean isScopePoint_value = getParent().Define_boolean_isScopePoint(this, null);
    return isScopePoint_value;
}

/**
 * Whether where formulas need to be rewritten into conjunctive formulas.
 */
@SuppressWarnings({"unchecked", "cast"})
public boolean rewriteWhereToConjunction() {
    ASTNode$State state = state();

    boolean rewriteWhereToConjunction_value = getParent().Define_boolean_rewriteWhereToConjunction(this, null);
    return rewriteWhereToConjunction_value;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean inConstraintBody() {
    ASTNode$State state = state();

    boolean inConstraintBody_value = getParent().Define_boolean_inConstraintBody(this, null);
    return inConstraintBody_value;
}

/**
 * True iff this formula is only nested inside conjunctions (never inside
 * disjunctions).  In other words, on a path from the clause head to this
 * formula, all enclosing formulas are conjunctions.  For the purposes of
 * computing this attribute, only Disjunction, Conjunction and Negation
 * nodes can be considered enclosing formulas.
 */
@SuppressWarnings({"unchecked", "cast"})
public boolean onlyInConjunction() {
    ASTNode$State state = state();

    boolean onlyInConjunction_value = getParent().Define_boolean_onlyInConjunction(this, null);
    return onlyInConjunction_value;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean typeConstraintHead() {
    ASTNode$State state = state();

    boolean typeConstraintHead_value = getParent().Define_boolean_typeConstraintHead(this, null);
    return typeConstraintHead_value;
}

@SuppressWarnings({"unchecked", "cast"})
public Option<VarDecl> lookupVarName(String name, int level) {
    ASTNode$State state = state();

    Option<VarDecl> lookupVarName_String_int_value = getParent().Define_Option_VarDecl__lookupVarName(this, null, name, level);
    return lookupVarName_String_int_value;
}

@SuppressWarnings({"unchecked", "cast"})
public boolean inAggregate() {
    ASTNode$State state = state();

    boolean inAggregate_value = getParent().Define_boolean_inAggregate(this, null);
    return inAggregate_value;
}

protected boolean isQuoted_computed = false;

protected boolean isQuoted_value;

@SuppressWarnings({"unchecked", "cast"})
public boolean isQuoted() {
    if (isQuoted_computed) {
        return isQuoted_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    // Unlike the parent lookups above, isQuoted is cached under the same final and boundary rule.
    isQuoted_value = getParent().Define_boolean_isQuoted(this, null);
    if (isFinal && num == state().boundariesCrossed) {
        isQuoted_computed = true;
    }
    return isQuoted_value;
}

/**
 * A formula is the enclosing formula of its children.
 */
@Override
@SuppressWarnings({"unchecked", "cast"})
public Formula Define_Formula_enclosingFormula(ASTNode caller, ASTNode child) {
    // Every child of a formula, whatever its position, sees this formula as its enclosing formula.
    this.getIndexOfChild(caller);
    return this;
}

@Override
@SuppressWarnings({"unchecked", "cast"})
public boolean Define_boolean_hasDeclaredType(ASTNode caller, ASTNode child) {
    this.getIndexOfChild(caller);
    return false;
}

@Override
@SuppressWarnings({"unchecked", "cast"})
public boolean Define_boolean_onlyInConjunction(ASTNode caller, ASTNode child) {
    // By default, a child of a formula does not count as only in conjunction.
    this.getIndexOfChild(caller);
    return false;
}

@Override
@SuppressWarnings({"unchecked", "cast"})
public boolean Define_boolean_inPredicatePosition(ASTNode caller, ASTNode child) {
    this.getIndexOfChild(caller);
    return false;
}

@Override
public ASTNode rewriteTo() {
    return super.rewriteTo();
}
}
