/*
 * Represents a hierarchical formula as a node with two children: the head at index 0 and the body
 * at index 1. The candidates method takes the expressions found in the head, gives each a type
 * from static constraints on the head and keys the accepted ones by that type, reporting
 * overlapping or untyped candidates. desugarBody turns each hierarchical atom in the body into a
 * plain or delta atom inside one conjunction, and adds the heads and bodies of nested entity
 * expressions to that conjunction. rawCandidates memoizes its set, and flushCache and clone clear
 * that memo. The Define_ methods give both children this node's own attribute values and forward
 * any other caller to the parent.
 */
package datalog.ast;

import com.google.common.collect.Sets;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.constraints.StaticConstraintBuilder;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.datastructure.Option;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import scala.collection.GenSet;
import scala.collection.JavaConversions;
import scala.collection.Set$;

/**
 * A hierarchical formula: a head formula together with a body of
 * hierarchical atoms.
 */
public class HierarchicalFrm extends Formula implements Cloneable,
    Hierarchical {

    /**
     * Also clears the memoized rawCandidates so the next call recomputes it from the current head.
     */
    @Override
    public void flushCache() {
        super.flushCache();
        rawCandidates_computed = false;
        rawCandidates_value = null;
    }

    @Override
    public void flushCollectionCache() {
        super.flushCollectionCache();
    }

    @Override
    public HierarchicalFrm clone() throws CloneNotSupportedException {
        // super.clone copies fields as they are, so the candidate memo and the evaluation flags
        // are reset here; otherwise the copy would return the original's cached candidates.
        HierarchicalFrm node = (HierarchicalFrm) super.clone();
        node.rawCandidates_computed = false;
        node.rawCandidates_value = null;
        node.in$Circle(false);
        node.is$Final(0);
        return node;
    }

    @Override
    @SuppressWarnings({ "unchecked", "cast" })
    public HierarchicalFrm copy() {
        // Shallow copy, detached from any parent; the children array is cloned so setChild on the
        // copy leaves the original's array alone, but the child nodes themselves are still shared.
        try {
            HierarchicalFrm node = clone();
            node.parent = null;
            if(children != null)
                node.children = (ASTNode[]) ((ASTNode[]) children).clone();
            return node;
        } catch(CloneNotSupportedException e) {
            throw new Error("Error: clone not supported for "
                    + getClass().getName());
        }
    }

    @Override
    public HierarchicalFrm fullCopy() {
        // Deep copy: each non-null child is replaced by its own fullCopy through setChild, and
        // null slots stay null.
        HierarchicalFrm tree = copy();
        if(children != null) {
            for(int i = 0; i < children.length; ++i) {
                ASTNode child = children[i];
                if(child != null) {
                    child = child.fullCopy();
                    tree.setChild(child, i);
                }
            }
        }
        return tree;
    }

    @Override
    public scala.collection.Set<Expr> findCandidates() {
        return hierarchicalError();
    }

    /**
     * hasVar and hasHead are final constants, so for this class the no-head branches in headCheck,
     * candidates and rawCandidates_compute are never taken.
     */
    public final boolean hasVar() {
        return false;
    }

    public final boolean hasHead() {
        return true;
    }

    public final Name getVar() {
        return null;
    }

    public final Sort sort() {
        return Hierarchical.Sort.FORMULA;
    }

    @Override
    public HierarchicalFrm substitute(LegacySubstitution sub) {
        // Rewrites the node in place, head first, then body, and returns this node rather than a
        // copy.
        setHead(getHead().substitute(sub));
        setBody(getBody().substitute(sub));
        return this;
    }

    public ProtoBuf.Formula protoFormula(ProtoScope scope) {
        throw new InternalCompilerException(this,
            "unexpected construct in result of compilation: " + dumpTree());
    }

    public void wellFormedHeadCheck() {}

    public int structHash() {
        // Mixes in the class hash, so the same head and body under another node class hash
        // differently; the value is 601*(601*(601*59 + classHash) + headHash) + bodyHash, with int
        // overflow wrapping.
        int result = 59;
        result = 601 * result + getClass().hashCode();
        result = 601 * result + getHead().structHash();
        result = 601 * result + getBody().structHash();
        return result;
    }

    public HierarchicalFrm substitute(Substitution sub) {
        setHead(getHead().substitute(sub));
        setBody(getBody().substitute(sub));
        return this;
    }

    public boolean headCheck() {
        if(!hasHead())
            return true;

        // Passes as soon as any head conjunct is an atom, a function definition, or an equation
        // that is a predicate invocation in either direction; if no conjunct qualifies, including
        // an empty head, the error is reported with the sort name.
        for(Formula f : getHead().conjunctiveChildren()) {
            if(f instanceof AbstractAtom || f instanceof FunctionDef)
                return true;
            else if(f instanceof Eq) {
                Eq e = (Eq) f;
                if(e.isPredicateInvocation() || e.isPredicateInvocationReverse())
                    return true;
            }
        }
        problem(ErrorMessages.HIER_HEAD_NOT_ATOM, sort().toString());
        return false;
    }

    /**
     * Finds all candidates
     * 
     * @param argTypes
     *            a mapping for type constraints on predicate arguments
     * @return the candidates keyed by their inferred type, or none if a
     *         candidate has no type
     */
    public Option<Map<InferenceResult, Expr>> candidates(
        AssumedArgumentTypes argTypes) {

        // LinkedHashMap keeps candidates in the order they were accepted, which is the iteration
        // order of rawCandidates.
        Map<InferenceResult, Expr> candMap =
            new LinkedHashMap<InferenceResult, Expr>();
        // A failed head check yields an empty map rather than none, because the problem has
        // already been reported.
        if(!headCheck())
            return Option.some(Collections.<InferenceResult, Expr> emptyMap());

        StaticConstraintBuilder consBuilder = new StaticConstraintBuilder();
        StaticConstraint<VarDecl> constraints;

        if(hasHead()) {
            // The type constraints come from the head alone, checked against the assumed argument
            // types.
            constraints =
                consBuilder.forFormula(getHead(), false).underArgumentTypes(
                    argTypes);
        }
        else {
            VarDecl decl = ((VarName) getVar()).decl();
            InferenceResult expectedType = getVar().expectedType();
            constraints =
                StaticConstraint.<VarDecl> top().withUpperBound(decl,
                    expectedType);
        }

        // Constants are typed directly; any other candidate is cast to VarName and gets the upper
        // bound its declaration has under the head constraints.
        for(Expr e : rawCandidates()) {
            InferenceResult ir;
            if(e instanceof Constant) {
                ir = StaticConstraintBuilder.constantType((Constant) e);
            }
            else {
                ir = constraints.upperBoundFor(((VarName) e).decl());
            }

            // When the meet with the expected type is an entity ref-mode, the candidate's type
            // becomes the type of the first argument of the ref-mode conversion predicate.
            if(ir.glb(e.expectedType()).isEntityRefMode()) {
                Predicate er =
                    (Predicate) ir.glb(e.expectedType())
                        .conversionForRefModeIntersection().unwrap();
                ir = InferenceResults.type((Predicate) er.argType(0).unwrap());
            }

            if(ir.isType()) {
                boolean duplicate = false;
                boolean subtypeAmbig = false;
                // Each new candidate is compared with every accepted one: an equivalent expression
                // marks it a duplicate, and each accepted entry whose type overlaps it gets its
                // own ambiguity error. For example, if x was accepted with type A and y has a type
                // that overlaps A, the error names y and x, and only x stays.
                for(Map.Entry<InferenceResult, Expr> entry : candMap.entrySet()) {
                    InferenceResult irMap = entry.getKey();
                    if(e.equiv(entry.getValue())) {
                        duplicate = true;
                        continue;
                    }

                    if(!ir.disjointFrom(irMap)) {
                        problem(ErrorMessages.HIER_AMBIGUOUS_HEAD_BINDING,
                            sort().toString(), e.pp(), entry.getValue().pp());
                        subtypeAmbig = true;
                    }
                }

                // Duplicates and ambiguous candidates are dropped, but the loop goes on to check
                // the rest.
                if(!duplicate && !subtypeAmbig)
                    candMap.put(ir, e);
            }
            else {
                // One untyped candidate discards the whole result, including candidates already
                // accepted.
                problem(ErrorMessages.HIER_CANDIDATE_NO_TYPE, e.pp());
                return Option.none();
            }
        }

        return Option.some(candMap);
    }

    @Override
    public Formula desugarBody(AssumedArgumentTypes argTypes) {
        java.util.List<Formula> children =
            getBody().conjunctiveChildren();
        // result wraps frms, so the atoms and formulas added to frms later in the loop become part
        // of the returned conjunction.
        List<Formula> frms = new List<Formula>();
        Conjunction result = new Conjunction(frms);
        for(Formula f : children) {
            // The body must be a conjunction of hierarchical atoms; any other conjunct throws an
            // internal error.
            if(f instanceof HierarchicalAtom) {
                // desugars a nested (e.g. stratum[{} = s] = [2,3])
                HierarchicalAtom ha = (HierarchicalAtom) f;
                Option<HierarchicalAtomResolution> argMapOpt =
                    ha.resolveInsertions(argTypes);
                // An atom whose insertions cannot be resolved is left out of the result without a
                // further error here.
                if(argMapOpt.isNone())
                    continue;
                HierarchicalAtomResolution argMap = argMapOpt.unwrap();

                List<Expr> newArgs = new List<Expr>();
                int suppliedArgs = 0;
                // argMap.insertionMap is based on the predicate declaration numbering
                int numExpectedArgs = ha.lookupDecl().unwrap().arity().intValue();
                // Arguments are laid out in declaration order: an inserted position takes a copy
                // of its insertion, and every other position takes the next supplied argument. For
                // example, with arity 3 and an insertion at index 1, newArgs becomes [arg0,
                // insertion, arg1].
                for(int i = 0; i < numExpectedArgs; i++) {
                    Expr insertion = argMap.insertionMap.get(i);
                    if(insertion != null)
                        newArgs.addChild((Expr) insertion.fullCopy());
                    else {
                        Expr e = ha.getArg(suppliedArgs++);
                        // the entity-valued arguments must be desugared
                        if(e instanceof HierarchicalExpr) {
                            HierarchicalExpr he = (HierarchicalExpr) e;
                            // A nested expression with a head contributes the first argument of
                            // its head atom as the value at this position, and the head itself
                            // becomes a conjunct.
                            if(he.hasHead()) {
                                // must be atom if entity
                                AbstractAtom headAtom =
                                    (AbstractAtom) he.getHead();
                                List<Expr> args = headAtom.getArgs();
                                if(args.getNumChild() > 0) {
                                    // the first argument of the atom represents a key
                                    // for the atom
                                    newArgs.addChild((Expr) args.getChild(0)
                                        .fullCopy());
                                }
                                // The non-entity error is raised only when the declaration is
                                // found; an unresolved declaration is not reported here.
                                if(headAtom.lookupDecl().isSome()
                                    && !(headAtom.lookupDecl().unwrap())
                                        .isEntity())
                                    problem(
                                        ErrorMessages.HIER_EXPR_NOT_ENTITY,
                                        headAtom.pp());
                                frms.addChild((Formula) he.getHead().lbFullCopy(
                                    false));
                            }
                            else if(he.hasVar())
                                newArgs.addChild((Expr) he.getVar().fullCopy());
                            // the additional formulas must be added because
                            // the hierarchical expression body binds the variables that
                            // will be referenced in the head
                            frms.addChild(he.desugarBody(argTypes));
                        }
                        else
                            newArgs.addChild((Expr) e.fullCopy());
                    }
                }

                // The key count is needed to build the flat atom, so a missing one is an internal
                // error, not a user error.
                Option<Integer> optNumExpectedKeys = ha.numExpectedKeys();
                if(optNumExpectedKeys.isNone()) {
                    throw new InternalCompilerException(this,
                        "could not determined the expected number of keys for "
                            + "the hierarchical atom " + ha.pp());
                }
                int numExpectedKeys = optNumExpectedKeys.unwrap();

                AbstractAtom atom = null;
                // Delta atoms keep their delta, and the atom built here is never one-to-one.
                if(ha instanceof HierarchicalDeltaAtom) {
                  atom = new SimpleDeltaAtom(newArgs, numExpectedKeys, /* oneToOne */ false,
                      ha.predicateName(), ((HierarchicalDeltaAtom)ha).getDelta());
                } else {
                  atom = new SimpleAtom(newArgs, numExpectedKeys, /* oneToOne */ false,
                      ha.predicateName());
                }

                // The new atom takes the hierarchical atom's location so later errors point at the
                // source.
                atom.setLocation(ha);
                frms.addChild(atom);
            }
            else
                throw new InternalCompilerException(this, "unexpected node, "
                    + f.pp() + " (class " + f.getClass().toString()
                    + "), inside of hierarchical " + sort().toString());
        }
        return result;
    }

    @Override
    public void registerPredicates(
        Map<Integer, Map<String, Predicate>> globalMap,
        Map<Integer, Map<String, PredicateVariable>> localMap) {
        assert (globalMap != null);
        assert (localMap != null);
        // only the head registers predicates; the body is not visited
        getHead().registerPredicates(globalMap, localMap);
    }

    public HierarchicalFrm() {
        super();
    }

    /**
     * Initializes the child array to the correct size.
     * 
     * @apilevel internal
     */
    public void init$Children() {
        // Two slots, head then body, matching numChildren.
        children = new ASTNode[2];
    }

    public HierarchicalFrm(Formula p0, Formula p1) {
        setChild(p0, 0);
        setChild(p1, 1);
    }

    protected int numChildren() {
        return 2;
    }

    /**
     * @apilevel internal
     */
    public boolean mayHaveRewrite() {
        return false;
    }

    /**
     * Setter for head
     * 
     * @apilevel high-level
     */
    public void setHead(Formula node) {
        // Index 0 is the head and index 1 the body; the getters and the NoTransform variants use
        // the same indices.
        setChild(node, 0);
    }

    /**
     * Getter for head
     * 
     * @apilevel high-level
     */
    public Formula getHead() {
        return (Formula) getChild(0);
    }

    /**
     * Retrieves the child without triggering rewrites
     * 
     * @apilevel low-level
     */
    public Formula getHeadNoTransform() {
        return (Formula) getChildNoTransform(0);
    }

    /**
     * Setter for body
     * 
     * @apilevel high-level
     */
    public void setBody(Formula node) {
        setChild(node, 1);
    }

    /**
     * Getter for body
     * 
     * @apilevel high-level
     */
    public Formula getBody() {
        return (Formula) getChild(1);
    }

    /**
     * Retrieves the child without triggering rewrites
     * 
     * @apilevel low-level
     */
    public Formula getBodyNoTransform() {
        return (Formula) getChildNoTransform(1);
    }

    @SuppressWarnings({ "unchecked", "cast" })
    public boolean hasDelta() {
        state();
        // True if either the head or the body contains a delta.
        return getHead().hasDelta() || getBody().hasDelta();
    }

    @SuppressWarnings({ "unchecked", "cast" })
    public boolean containsConstructorBinding(VarDecl var) {
        state();
        return getHead().containsConstructorBinding(var)
            || getBody().containsConstructorBinding(var);
    }

    @SuppressWarnings({ "unchecked", "cast" })
    public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
        state();
        return getHead().containsRefmodeBinding(r, var)
            || getBody().containsRefmodeBinding(r, var);
    }

    /**
     * @apilevel internal
     */
    public StringBuilder pp(StringBuilder sb, boolean verbose) {
        state();
        assert (sb != null);
        // An atom head is printed bare and any other head is wrapped in parentheses; the body
        // always follows in braces, as in p(x) { body }.
        if(hasHead()) {
            Formula hd = getHead();
            if(hd instanceof AbstractAtom) {
                hd.pp(sb, verbose);
            }
            else {
                sb.append(" ( ");
                hd.pp(sb, verbose);
                sb.append(" ) ");
            }
        }
        sb.append(" { ");
        getBody().pp(sb, verbose);
        sb.append(" } ");
        return sb;
    }

    /**
     * @apilevel internal
     */
    protected boolean rawCandidates_computed = false;

    /**
     * @apilevel internal
     */
    protected Set<Expr> rawCandidates_value;

    @SuppressWarnings({ "unchecked", "cast" })
    public Set<Expr> rawCandidates() {
        // The memo is reused only after it has been marked computed; otherwise the value is
        // recomputed on every call.
        if(rawCandidates_computed) {
            return rawCandidates_value;
        }
        ASTNode$State state = state();
        int num = state.boundariesCrossed;
        boolean isFinal = this.is$Final();
        rawCandidates_value = rawCandidates_compute();
        // The value is marked computed only if the node is final and no boundaries were crossed
        // during the computation; otherwise it is returned but recomputed on the next call.
        if(isFinal && num == state().boundariesCrossed) {
            rawCandidates_computed = true;
        }
        return rawCandidates_value;
    }

    /**
     * @apilevel internal
     */
    private Set<Expr> rawCandidates_compute() {
        scala.collection.Set<Expr> cands;
        if(hasHead())
            cands = getHead().findCandidates();
        else
            cands =
                ((scala.collection.Set) (((GenSet) Set$.MODULE$.<Expr> empty()))
                    .$plus(getVar()));

        // The head's Scala set is copied into a Java HashSet, so the order in which candidates
        // checks them follows that HashSet, not the order of the head.
        return Sets.newHashSet(JavaConversions.asJavaIterable(cands));
    }

    @SuppressWarnings({ "unchecked", "cast" })
    public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
        // Head and body both inherit this node's own ruleHead value; any other caller is passed up
        // to the parent.
        if(caller == getBodyNoTransform()) {
            return ruleHead();
        }
        if(caller == getHeadNoTransform()) {
            return ruleHead();
        }
        return getParent().Define_boolean_ruleHead(this, caller);
    }

    @SuppressWarnings({ "unchecked", "cast" })
    public boolean Define_boolean_inConstraintConclusion(ASTNode caller,
        ASTNode child) {
        if(caller == getBodyNoTransform()) {
            return inConstraintConclusion();
        }
        if(caller == getHeadNoTransform()) {
            return inConstraintConclusion();
        }
        return getParent().Define_boolean_inConstraintConclusion(this, caller);
    }

    @SuppressWarnings({ "unchecked", "cast" })
    public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(
        ASTNode caller, ASTNode child) {
        // Both children see this node as their enclosing hierarchical construct, and other callers
        // ask the parent.
        if(caller == getHeadNoTransform()) {
            return Option.<Hierarchical> some(this);
        }
        if(caller == getBodyNoTransform()) {
            return Option.<Hierarchical> some(this);
        }
        return getParent().Define_Option_Hierarchical__enclosingHierarchical(
            this, caller);
    }

    public ASTNode rewriteTo() {
        return super.rewriteTo();
    }
}
