/*
 * Models one occurrence of a variable in a rule or formula and links it to its declaration. The
 * link is made by looking up the name at the occurrence's own level through decl(), and most
 * checks go through that call: typing, binding, lifting, predicate registration and
 * head-existential collection. Computed attributes are kept in fields, either cached once
 * (inferredType, isHeadExistential) or iterated to a fixed point (isBound, hasDeclaredType);
 * flushCache and clone must reset all of those fields together. Inherited attributes are answered
 * by the parent through Define_* calls, so the node must be attached to a tree before they are
 * queried.
 */
package datalog.ast;

import beaver.Symbol;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VariableUsage;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.moreblox.BuiltInPredicates;
import com.dalbelix.compiler.predicates.BooleanType;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.predicates.StringType;
import com.dalbelix.datastructure.BoundSet;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class VarName extends Name implements java.lang.Cloneable {
    /**
     * Resets every attribute field this class owns so the next query recomputes it; a visited
     * marker of -1 means the node took part in no fixed-point round. Any new cached attribute must
     * also be reset here and in clone.
     */
    public void flushCache() {
        super.flushCache();
        inferredType_computed = false;
        inferredType_value = null;
        isBound_visited = -1;
        isBound_computed = false;
        isBound_initialized = false;
        isHeadExistential_computed = false;
        hasDeclaredType_visited = -1;
        hasDeclaredType_computed = false;
        hasDeclaredType_initialized = false;
    }

    public void flushCollectionCache() {
        super.flushCollectionCache();
    }

    @SuppressWarnings({"unchecked", "cast"})
    public VarName clone() throws CloneNotSupportedException {
        // The clone starts with no cached values, because values computed for the original's place
        // in the tree would be stale once the clone is attached elsewhere; its circle and finality
        // markers are reset too.
        VarName node = (VarName) super.clone();
        node.inferredType_computed = false;
        node.inferredType_value = null;
        node.isBound_visited = -1;
        node.isBound_computed = false;
        node.isBound_initialized = false;
        node.isHeadExistential_computed = false;
        node.hasDeclaredType_visited = -1;
        node.hasDeclaredType_computed = false;
        node.hasDeclaredType_initialized = false;
        node.in$Circle(false);
        node.is$Final(0);
        return node;
    }

    @SuppressWarnings({"unchecked", "cast"})
    public VarName copy() {
        // Gives a shallow copy detached from its parent: the children array is duplicated but the
        // child nodes themselves are shared, so use fullCopy when an independent subtree is
        // needed.
        try {
            VarName node = (VarName) clone();
            node.parent = null;
            if (children != null)
                node.children = (ASTNode[]) children.clone();
            return node;
        } catch (CloneNotSupportedException e) {
            throw new Error("Error: clone not supported for " + getClass().getName());
        }
    }

    @SuppressWarnings({"unchecked", "cast"})
    public VarName fullCopy() {
        // Deep-copies each non-null child and installs it with setChild; null child slots stay
        // null in the result.
        VarName res = (VarName) copy();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                ASTNode child = (ASTNode) children[i];
                if (child != null) {
                    child = child.fullCopy();
                    res.setChild(child, i);
                }
            }
        }
        return res;
    }

    /**
     * Counts as constant only when it is a lifted variable whose declared type supports lifting.
     */
    public boolean isConstant() {
        return isLiftedPrimitive();
    }

    public boolean containsVar(String var) {
        return getName().equals(var);
    }

    boolean canEquiv(Object o) {
        return o instanceof VarName;
    }

    public boolean equiv(Object o) {
        if (o instanceof VarName) {
            return super.equiv(o);
        }
        return false;
    }

    /**
     * Marks the declaration for removal when it is scoped to a rule head and that scope is not
     * nested under a Where; decl() throws InternalCompilerException when the name does not
     * resolve.
     */
    public void collectHeadVarDeclsToRemove(java.util.Set<VarDecl> collection) {
        VarDecl var = decl();
        Scope scope = var.scope();
        if (scope.ruleHead() && !((ASTNode) scope).underWhere()) {
            collection.add(var);
        }
    }

    /**
     * Collects the declaration when its scope lies outside the given Where, so the declaration can
     * be moved to enclose it.
     */
    public void collectConditionVarDeclsToMove(java.util.Set<VarDecl> collection, Where where) {
        VarDecl var = decl();
        Scope scope = var.scope();
        if (!scope.enclosedBy(where)) {
            collection.add(var);
        }
    }

    /**
     * Adds the declaration to found only when it is one of the candidate decls; an unresolved name
     * makes decl() throw.
     */
    public void usesVars(Collection<VarDecl> decls, Collection<VarDecl> found) {
        if (decls.contains(decl())) {
            found.add(decl());
        }
    }

    /**
     * When the name is in the substitution's domain, the substitution's image takes this node's
     * place; otherwise this same node is returned, not a copy, so a caller that mutates the result
     * also changes the tree.
     */
    public Expr substitute(LegacySubstitution substitution) {
        if (substitution.inDomain(getName())) {
            return substitution.apply(getName());
        }
        return this;
    }

    /**
     * Builds a fresh node that carries only the new name; this node's level and source positions
     * are not copied over.
     */
    public VarName getRenamedPredicate(PredicateName newPredName) {
        return new VarName(newPredName.getName());
    }

    /**
     * Inherited attribute answered by the parent on each call; nothing is cached here.
     */
    public boolean isAggregateOutput() {
        state();
        boolean isAggregateOutput_value = getParent().Define_boolean_isAggregateOutput(this, null);
        return isAggregateOutput_value;
    }

    /**
     * Clears only the inferredType cache and leaves the other attributes intact, for use when only
     * the type constraints have changed.
     */
    public void flushInferredType() {
        inferredType_computed = false;
        inferredType_value = null;
    }

    /**
     * Turns a failed declaration lookup into false after printing its message to stderr, instead
     * of letting the exception escape.
     */
    public boolean checkVarDeclAndUses() {
        try {
            decl();
            return true;
        } catch (InternalCompilerException ice) {
            System.err.println(ice.getMessage());
            return false;
        }
    }

    /**
     * Wraps protoVariable in a term of kind VARIABLE; the exported variable carries the name only.
     */
    public ProtoBuf.Term protoTerm() {
        return ProtoBuf.Term.newBuilder().setKind(ProtoBuf.Term.Kind.VARIABLE).setVariable(protoVariable()).build();
    }

    public ProtoBuf.Variable protoVariable() {
        return ProtoBuf.Variable.newBuilder().setName(getName()).build();
    }

    public void selectiveFlushAttributes() {
        super.selectiveFlushAttributes();
    }

    /**
     * Forces expectedType, inferredType and decl to be evaluated now, so their values are ready
     * before later use; an unresolved name makes this throw.
     */
    public void cacheAttributes() {
        super.cacheAttributes();
        expectedType();
        inferredType();
        decl();
    }

    /**
     * True when this occurrence has the name, otherwise the inherited search decides.
     */
    public boolean hasFreeVarName(String name) {
        return name.equals(getName()) || super.hasFreeVarName(name);
    }

    /**
     * Counts this occurrence before delegating; for example, with a map of {X=1} and this node
     * named X the map becomes {X=2}, and a name not yet present starts at 1.
     */
    void _accumulateFreeVarOccsFromChild(Map<String, Integer> map) {
        String name = getName();
        if (map.containsKey(name)) {
            map.put(name, map.get(name) + 1);
        } else {
            map.put(name, 1);
        }
        super._accumulateFreeVarOccsFromChild(map);
    }

    /**
     * Adds this name to the set, so repeated occurrences appear once.
     */
    public void accumulateFreeVarsFromChild(Set<String> accum) {
        accum.add(getName());
        super.accumulateFreeVarsFromChild(accum);
    }

    /**
     * Collects names left unquantified at atLevel, comparing against the absolute level() of this
     * occurrence.
     */
    void _unquantifiedVarNamesInChild(Set<String> accum, int atLevel) {
        super._unquantifiedVarNamesInChild(accum, atLevel);
        String name = getName();
        // At the same level a predicate-position or predicate-variable name is added only when
        // unquoted; a quoted one falls through and leaves the method without adding anything.
        if (level() == atLevel) {
            if (inPredicatePosition() || canBePredicateVariable()) {
                if (!isQuoted()) {
                    accum.add(name);
                    return;
                }
                // Otherwise, fall through.
            } else {
                if (isQuoted()) {
                    // This variable isn't in predicate position or isn't a
                    // predicate variable. In an aggregate query, there are two possible
                    // reasons to be quoted in this situation:
                    //   1.) There is a use of this quoted variable at a level deeper
                    //       (i.e. inside code quote).  (Both an accum and an intrp).
                    //   2.) There is a decl (declared outside the agg query) of this
                    //       quoted variable at a level deeper.
                    Clause cl = enclosingClause(level()+1);
                    if (null != cl) {  // level() is absolute, not clause-relative.
                        if (cl._nameHasUse(name, atLevel+1)) {
                            // Then this is a usage, and not a declaration.
                            return;
                        }
                    }
                    // Otherwise, fall through.
                }
                // Reached for unquoted names and for quoted ones with no matching use one level
                // deeper; for example, with atLevel 1 and a use of the name at level 2 in the
                // deeper clause, the early return above skips this add.
                accum.add(name);
            }
        } else if (level() == atLevel-1) {
            if (inPredicatePosition() || canBePredicateVariable()) {
                accum.add(name);
                return;
            }
        }
    }

    /**
     * Matches only when the name is used as a predicate here, not merely as a value.
     */
    boolean _predicateNameBelow(String name) {
        return (getName().equals(name) && inPredicatePosition())
               || super._predicateNameBelow(name);
    }

    /**
     * An occurrence inside a signature counts zero and stops the count there; otherwise a matching
     * name adds 1 to what super counts, so X referenced once outside a signature gives 1.
     */
    int _countReferences(String name) {
        if (usedInSignature())
            return 0;
        return (getName().equals(name) ? 1 : 0) + super._countReferences(name);
    }

    /**
     * A body use is any matching occurrence outside the rule head.
     */
    boolean _nameHasBodyUse(String name) {
        return (getName().equals(name) && !ruleHead()) || super._nameHasBodyUse(name);
    }

    /**
     * A head use must be in the rule head and not in predicate position, so a head atom named
     * after the variable does not count.
     */
    boolean _nameHasHeadUse(String name) {
        return (getName().equals(name) && ruleHead() && !inPredicatePosition())
               || super._nameHasHeadUse(name);
    }

    /**
     * Only occurrences at exactly atLevel match; a variable lifted from another level does not.
     */
    boolean _nameHasUse(String name, int atLevel) {
        return (level() == atLevel && name.equals(getName()))
               || super._nameHasUse(name, atLevel);
    }

    /**
     * Same replacement rule as the legacy form: the image replaces this node when the name is in
     * the domain, else this node itself is returned.
     */
    public Expr substitute(Substitution substitution) {
        if (substitution.inDomain(getName())) {
            Expr result = substitution.apply(getName());
            return result;
        }
        return this;
    }

    /**
     * Predicate-position occurrences are checked elsewhere and skipped here. The first check
     * rejects a top-level head existential that no head entity covers unless its type is a
     * predicate or block type.
     */
    public void typeCheck() {
        if (inPredicatePosition()) return;
        super.typeCheck();
        VarDecl decl = decl();
        if (level() == 1 && decl.isHeadExistential()  && decl.inHeadEntities().isEmpty() &&
                (!decl.hasType() ||
                 (!decl.type().subsumedBy(StandardLibrary.PREDICATE) &&
                  !decl.type().subsumedBy(BuiltInPredicates.BLOCK)))) {
            problem(ErrorMessages.ILLEGAL_EXISTENTIAL,getName(),decl.type().toString());
        }

        // The second check applies to lifted variables, whose declaration level is above the
        // occurrence's, unless they sit where a predicate variable is allowed; entity refmode
        // types and types without lifting support are rejected with different messages.
        if (isLiftedVar() &&
            ((enclosingPredRef() == null || !canBePredicateVariable()))) {
          if (decl.hasType() && decl.type().isEntityRefMode()) {
            problem(ErrorMessages.ILLEGAL_LIFTED_ENTITYREFMODE, getName(),
                    decl.level(), decl.type().asType());
          } else if (!isLiftedPrimitive()) {
            problem(ErrorMessages.ILLEGAL_LIFTED_VAR, getName(),
                    decl.level());
          }
        }
    }

    /**
     * True only inside a predicate reference that is a predicate property declaration.
     */
    public boolean canBePredicateVariable() {
        return (enclosingPredRef() != null && enclosingPredRef().isPredicatePropertyDeclaration());
    }

    /**
     * Copies the node and then sets the copy's level from getLevel() explicitly.
     */
    public VarName lbCopy() {
        VarName vn = (VarName)copy();
        vn.setLevel(getLevel());
        return vn;
    }

    /**
     * Groups this occurrence under its declaration when its own level is at most the given level;
     * the lookup uses the given level, not level(). Unresolved names are skipped silently, unlike
     * decl(), and each new list starts with capacity 1 because most declarations have few uses.
     */
    public void collectVarUses(Map<VarDecl, Collection<VarName>> collection, int level) {
        assert collection != null;
        assert level >= 0;

        if (level() > level) {
            return;
        }

        Option<VarDecl> optVarDecl = lookupVarName(getName(), level);
        if (!optVarDecl.isNone()) {
            VarDecl vd = optVarDecl.unwrap();
            Collection<VarName> varnames = null;
            if (collection.containsKey(vd)) {
                varnames = collection.get(vd);
            } else {
                varnames = new ArrayList<VarName>(1);
                collection.put(vd,varnames);
            }
            varnames.add(this);
        }
    }

    /**
     * True only for the exact name at exactly the given level.
     */
    public boolean hasVarUses(String varName, int level) {
        if (level() == level && getName().equals(varName)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the declaration at the occurrence's own level. On failure it dumps the whole
     * program tree to stderr and throws, so every attribute built on decl() fails hard for an
     * undeclared name.
     */
    public VarDecl decl() {
        Option<VarDecl> optResult = lookupVarName(getName(), level());
        if (optResult.isNone()) {
            System.err.println("Program: "+getProgram().dumpTree());
            throw new InternalCompilerException(this, "Variable " + getName() + " @ " + getLevel() + " of  " + enclosingFormula().dumpTree() + " has no decl() in: " + enclosingScope());
        }
        return optResult.unwrap();
    }

    /**
     * Aggregate variables skip the higher-order check below.
     */
    public void nameCheck() {
        super.nameCheck();
        VarDecl vd = decl();

        if (vd != null && vd.aggregateVar())
            return;

        if (inPredicatePosition() && predicateName() == null) {
            problem(ErrorMessages.VAR_UNDECLARED_HIGHER_ORDER, getName());
        }
    }

    /**
     * Registers a predicate variable in the map at key 0 when the name is not already there and
     * the node is quoted inside a predicate property declaration clause or is inside a signature.
     * The declaration is looked up at level 1; if there is none, nothing is registered, and local
     * must already hold a map at key 0.
     */
    public void registerPredicates(Map<Integer, Map<String, Predicate>> global,
                                   Map<Integer, Map<String, PredicateVariable>> local) {
        assert global != null;
        assert local != null;

        super.registerPredicates(global, local);

        if ( ! local.get(0).containsKey(getName()) &&
             ((isQuoted() && enclosingClause().isPredicatePropertyDeclaration()) ||
                  insideSignature())) {

            Option<VarDecl> optVD = lookupVarName(getName(), 1);
            if (optVD.isSome()) {
                PredicateVariable pv = PredicateVariable.newInstance(getName(), optVD.unwrap(), enclosingClause(1));
                // No need for dup check: Earlier if condition handles that.
                local.get(0).put(getName(), pv);
            }
        }
    }

    /**
     * In a binding context the declaration goes into the first two components of the BoundSet;
     * otherwise it goes only into the third.
     */
    public BoundSet findBoundVars(boolean polarity) {
        if (inBindingContext()) {
            return new BoundSet(Collections.singleton(decl()),
                                Collections.singleton(decl()),
                                BoundSet.EMPTY);
        } else {
            return new BoundSet(BoundSet.EMPTY,
                                BoundSet.EMPTY,
                                Collections.singleton(decl()));
        }
    }

    /**
     * Reports SOLITARY when this occurrence belongs to the given declaration, else UNUSED; as a
     * node without children, it has no other uses to account for.
     */
    protected VariableUsage findSolitaryUsage(VarDecl indie) {
        if (indie.equals(decl())) {
            return VariableUsage.SOLITARY;
        }
        return VariableUsage.UNUSED;
    }

    public String varName() {
        return getName();
    }

    public String predicateName() {
        return getName();
    }

    /**
     * Applies only to non-synthetic occurrences in a rule body whose expected type is existential.
     */
    public boolean needsExistentialEq() {
        return !isSynthetic() &&
                inRule() &&
                !ruleHead() &&
                expectedType().asType().isExistentialType();
    }

    /**
     * Resolves the declaration eagerly along with the inherited existential attributes.
     */
    public void cacheExistentialAttributes() {
        super.cacheExistentialAttributes();
        decl();
    }

    public String expandedPredicateName() {
        return getName();
    }

    /**
     * Lifted means declared at a higher level than used; for example, a declaration at level 2
     * with this occurrence at level 1 gives true.
     */
    public boolean isLiftedVar() {
        VarDecl decl = decl();
        return decl != null && decl.level() > level();
    }

    /**
     * Lifted and declared with a type that supports lifting; isConstant and isBound rely on this.
     */
    public boolean isLiftedPrimitive() {
        if (isLiftedVar() &&
            decl().hasType() &&
            decl().type().asType().supportsLifting()) {
            return true;
        }
        return false;
    }

    /**
     * Same as isLiftedPrimitive but requires an integer declared type.
     */
    public boolean isLiftedInteger() {
        if (isLiftedVar() &&
            decl().hasType() &&
            decl().type().asType().isInteger()) {
            return true;
        }
        return false;
    }

    /**
     * Requires the declared type to equal the string type instance.
     */
    public boolean isLiftedString() {
        if (isLiftedVar() &&
            decl().hasType() &&
            decl().type().asType().equals(StringType.INSTANCE)) {
            return true;
        }
        return false;
    }

    /**
     * Requires the declared type to equal the boolean type instance.
     */
    public boolean isLiftedBoolean() {
        if (isLiftedVar() &&
            decl().hasType() &&
            decl().type().asType().equals(BooleanType.INSTANCE)) {
            return true;
        }
        return false;
    }

    public VarName() {
        super();
    }

    public void init$Children() {
    }

    public VarName(String p0) {
        setName(p0);
    }

    /**
     * Besides the name, this records the symbol's start and end positions.
     */
    public VarName(Symbol p0) {
        setName(p0);
    }

    /**
     * No children, so child traversals reach only this node.
     */
    protected int numChildren() {
        return 0;
    }

    public boolean mayHaveRewrite() {
        return false;
    }

    /**
     * Set the lexeme Name
     * @param value The new value for the lexeme Name.
     */
    public void setName(String value) {
        tokenString_Name = value;
    }

    /**
     * Setter for lexeme Name using the Beaver parser.
     */
    public void setName(Symbol symbol) {
        // Accepts a null value or a String; a null value stores a null name, which getName reports
        // as the empty string.
        if (symbol.value != null && !(symbol.value instanceof String))
            throw new UnsupportedOperationException("setName is only valid for String lexemes");
        tokenString_Name = (String)symbol.value;
        Namestart = symbol.getStart();
        Nameend = symbol.getEnd();
    }

    /**
     * Retrieves the value for the lexeme Name
     * @return The value for the lexeme Name.
     */
    public String getName() {
        // Never returns null, so name comparisons elsewhere need no null check.
        return tokenString_Name != null ? tokenString_Name : "";
    }

    /**
     * Prints only the bare name; the fully flag makes no difference for a variable.
     */
    public StringBuilder pp(StringBuilder sb, boolean fully) {
        state();
        sb.append(getName());
        return sb;
    }

    /**
     * Fixable only when both the inferred and expected types resolve to concrete types.
     */
    public boolean fixableVar() {
        state();
        return inferredType().isType() && expectedType().isType();
    }

    /**
     * Returns a TypedVarName built from this node; the caller decides where it replaces this one.
     */
    public VarName fixVar() {
        state();
        return new TypedVarName(this);
    }

    /**
     * A declared variable with no use in the body is a head existential.
     */
    public boolean isHeadExistentialVariable() {
        state();
        return decl() != null && !decl().hasBodyUse();
    }

    /**
     * Set only when the cached value may be reused; see inferredType.
     */
    protected boolean inferredType_computed = false;

    protected InferenceResult inferredType_value;

    /**
     * The computed value is kept for reuse only when the node is final and the state's
     * boundariesCrossed count did not change during evaluation; otherwise each call recomputes.
     */
    public InferenceResult inferredType() {
        if (inferredType_computed) {
            return inferredType_value;
        }
        ASTNode$State state = state();
        int num = state.boundariesCrossed;
        boolean isFinal = this.is$Final();
        inferredType_value = inferredType_compute();
        if (isFinal && num == state().boundariesCrossed) {
            inferredType_computed = true;
        }
        return inferredType_value;
    }

    /**
     * Takes the upper bound that the static type constraints give the declaration, with TOP as the
     * result when no declaration is at hand.
     */
    private InferenceResult inferredType_compute() {
{
        VarDecl vd = decl();
        if (vd != null) {
            StaticConstraint<VarDecl> scons = varDeclTypes();
            InferenceResult result = scons.upperBoundFor(vd);
            return result;
        }
        return InferenceResults.TOP;
    }}

    public boolean hasPositiveDeclaration() {
        state();
        return decl().isPositive();
    }

    /**
     * Matches this name first, then asks the children.
     */
    public boolean hasUse(String var) {
        state();
        if (getName().equals(var)) return true;
        return childHasUse(var);
    }

    /**
     * Solitary means this node has the name and no child uses it.
     */
    public boolean hasSolitaryUse(String var) {
        state();
        return getName().equals(var) && !childHasUse(var);
    }

    /**
     * Records the CIRCLE_INDEX of the last round that evaluated isBound here; -1 means none yet.
     */
    protected int isBound_visited = -1;

    protected boolean isBound_computed = false;

    protected boolean isBound_initialized = false;

    protected boolean isBound_value;

    /**
     * Circular attribute, iterated until its value no longer changes.
     */
    public boolean isBound() {
        // Starts from false and grows. The outermost call drives the loop, stepping CIRCLE_INDEX
        // each round until no attribute in the cycle sets CHANGE.
        if (isBound_computed) {
            return isBound_value;
        }
        ASTNode$State state = state();
        if (!isBound_initialized) {
            isBound_initialized = true;
            isBound_value = false;
        }
        if (!state.IN_CIRCLE) {
            state.IN_CIRCLE = true;
            int num = state.boundariesCrossed;
            boolean isFinal = this.is$Final();
            do {
                isBound_visited = state.CIRCLE_INDEX;
                state.CHANGE = false;
                boolean new_isBound_value = isBound_compute();
                if (new_isBound_value != isBound_value) {
                    state.CHANGE = true;
                }
                isBound_value = new_isBound_value;
                state.CIRCLE_INDEX++;
            } while (state.CHANGE);
            // When the result may be cached, one LAST_CYCLE pass lets the other attributes in the
            // cycle cache their values too; otherwise a RESET_CYCLE pass clears them so the next
            // query starts from scratch.
            if (isFinal && num == state().boundariesCrossed) {
                isBound_computed = true;
                state.LAST_CYCLE = true;
                isBound_compute();
                state.LAST_CYCLE = false;
            } else {
                state.RESET_CYCLE = true;
                isBound_compute();
                state.RESET_CYCLE = false;
                isBound_computed = false;
                isBound_initialized = false;
            }
            state.IN_CIRCLE = false;
            return isBound_value;
        }
        // Nested calls recompute at most once per round and otherwise return the current value,
        // which stops endless recursion through the cycle.
        if (isBound_visited != state.CIRCLE_INDEX) {
            isBound_visited = state.CIRCLE_INDEX;
            if (state.LAST_CYCLE) {
                isBound_computed = true;
                return isBound_compute();
            }
            if (state.RESET_CYCLE) {
                isBound_computed = false;
                isBound_initialized = false;
                isBound_visited = -1;
                return isBound_value;
            }
            boolean new_isBound_value = isBound_compute();
            if (new_isBound_value != isBound_value) {
                state.CHANGE = true;
            }
            isBound_value = new_isBound_value;
            return isBound_value;
        }
        return isBound_value;
    }

    /**
     * Bound when it is a lifted primitive or its declaration is bound; the cycle runs through the
     * declaration's binding.
     */
    private boolean isBound_compute() {
        return isLiftedPrimitive() || decl().isBound();
    }

    protected boolean isHeadExistential_computed = false;

    protected boolean isHeadExistential_value;

    /**
     * Caches under the same rule as inferredType: only for a final node whose boundariesCrossed
     * count did not change.
     */
    public boolean isHeadExistential() {
        if (isHeadExistential_computed) {
            return isHeadExistential_value;
        }
        ASTNode$State state = state();
        int num = state.boundariesCrossed;
        boolean isFinal = this.is$Final();
        isHeadExistential_value = isHeadExistential_compute();
        if (isFinal && num == state().boundariesCrossed) {
            isHeadExistential_computed = true;
        }
        return isHeadExistential_value;
    }

    private boolean isHeadExistential_compute() {  return decl() != null && decl().isHeadExistential(); }

    protected int hasDeclaredType_visited = -1;

    protected boolean hasDeclaredType_computed = false;

    protected boolean hasDeclaredType_initialized = false;

    protected boolean hasDeclaredType_value;

    /**
     * Circular inherited attribute, iterated until its value no longer changes.
     */
    public boolean hasDeclaredType() {
        // Uses the same fixed-point protocol as isBound, starting from false, but each round's
        // value comes from the parent.
        if (hasDeclaredType_computed) {
            return hasDeclaredType_value;
        }
        ASTNode$State state = state();
        if (!hasDeclaredType_initialized) {
            hasDeclaredType_initialized = true;
            hasDeclaredType_value = false;
        }
        if (!state.IN_CIRCLE) {
            state.IN_CIRCLE = true;
            int num = state.boundariesCrossed;
            boolean isFinal = this.is$Final();
            do {
                hasDeclaredType_visited = state.CIRCLE_INDEX;
                state.CHANGE = false;
                boolean new_hasDeclaredType_value = getParent().Define_boolean_hasDeclaredType(this, null);
                if (new_hasDeclaredType_value != hasDeclaredType_value) {
                    state.CHANGE = true;
                }
                hasDeclaredType_value = new_hasDeclaredType_value;
                state.CIRCLE_INDEX++;
            } while (state.CHANGE);
            if (isFinal && num == state().boundariesCrossed) {
                hasDeclaredType_computed = true;
                state.LAST_CYCLE = true;
                getParent().Define_boolean_hasDeclaredType(this, null);
                state.LAST_CYCLE = false;
            } else {
                state.RESET_CYCLE = true;
                getParent().Define_boolean_hasDeclaredType(this, null);
                state.RESET_CYCLE = false;
                hasDeclaredType_computed = false;
                hasDeclaredType_initialized = false;
            }
            state.IN_CIRCLE = false;
            return hasDeclaredType_value;
        }
        if (hasDeclaredType_visited != state.CIRCLE_INDEX) {
            hasDeclaredType_visited = state.CIRCLE_INDEX;
            if (state.LAST_CYCLE) {
                hasDeclaredType_computed = true;
                return getParent().Define_boolean_hasDeclaredType(this, null);
            }
            if (state.RESET_CYCLE) {
                hasDeclaredType_computed = false;
                hasDeclaredType_initialized = false;
                hasDeclaredType_visited = -1;
                return hasDeclaredType_value;
            }
            boolean new_hasDeclaredType_value = getParent().Define_boolean_hasDeclaredType(this, null);
            if (new_hasDeclaredType_value != hasDeclaredType_value) {
                state.CHANGE = true;
            }
            hasDeclaredType_value = new_hasDeclaredType_value;
            return hasDeclaredType_value;
        }
        return hasDeclaredType_value;
    }

    /**
     * Inherited attributes from here on are answered by the parent each call and are not cached.
     */
    public Invocation enclosingInvocation() {
        state();
        Invocation enclosingInvocation_value = getParent().Define_Invocation_enclosingInvocation(this, null);
        return enclosingInvocation_value;
    }

    public AbstractAtom enclosingAtom() {
        state();
        AbstractAtom enclosingAtom_value = getParent().Define_AbstractAtom_enclosingAtom(this, null);
        return enclosingAtom_value;
    }

    public boolean usedInTypeSignature() {
        state();
        boolean usedInTypeSignature_value = getParent().Define_boolean_usedInTypeSignature(this, null);
        return usedInTypeSignature_value;
    }

    public boolean usedInSignature() {
        state();
        boolean usedInSignature_value = getParent().Define_boolean_usedInSignature(this, null);
        return usedInSignature_value;
    }

    public boolean insideSignature() {
        state();
        boolean insideSignature_value = getParent().Define_boolean_insideSignature(this, null);
        return insideSignature_value;
    }

    public ASTNode rewriteTo() {
        return super.rewriteTo();
    }

    protected void collect_contributors_CollectionGroup_HEAD_EXISTENTIALS() {
        // Adds the declaration to the enclosing clause's head existentials, creating that set on
        // first use; the sets keep insertion order and ignore duplicates.
        if (decl().isHeadExistential()) {
            Clause ref = enclosingClause();
            if (ref != null) {
                if (ref.Clause_headExistentials_value == null) {
                    ref.Clause_headExistentials_value = StatsSet.wrap("Clause.headExistentials", new LinkedHashSet<>());
                }
                ref.Clause_headExistentials_value.add(decl());
            }
        }
        // A head existential with a non-local type has the type recorded once for the whole
        // program.
        if (decl().isHeadExistential() && decl().hasType() && ! decl().type().asType().isLocal()) {
            Program ref = getProgram();
            if (ref != null) {
                if (ref.Program_existentialTypes_value == null) {
                    ref.Program_existentialTypes_value = StatsSet.wrap("Program.existentialTypes", new LinkedHashSet<>());
                }
                ref.Program_existentialTypes_value.add(decl().type().asType());
            }
        }
        // A local type is recorded on the compilation unit where it is declared instead.
        if (decl().isHeadExistential() && decl().hasType() && decl().type().asType().isLocal()) {
            CompilationUnit ref = declarationCompilationUnit();
            if (ref != null) {
                if (ref.CompilationUnit_existentialTypes_value == null) {
                    ref.CompilationUnit_existentialTypes_value = StatsSet.wrap("CompilationUnit.existentialTypes", new LinkedHashSet<>());
                }
                ref.CompilationUnit_existentialTypes_value.add(decl().type().asType());
            }
        }
        // Children and inherited contributors add their own entries after this node's.
        super.collect_contributors_CollectionGroup_HEAD_EXISTENTIALS();
    }
}
