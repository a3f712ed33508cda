/*
 * Represents a formula paired with a condition, printed as "(formula) where (condition)", that is
 * also a scope for local variable declarations and for predicates registered per level. The node
 * keeps three pieces of shared state: a VarDeclMap of its own declarations, a map from each of
 * those declarations to its uses, and a table from level to name to predicate. Variable and
 * predicate lookups try this node first and then move outward through enclosing scopes, while
 * children ask it questions through the Define_ methods. Bound variables, declared-type and
 * boundness results come from fixed-point iteration and stay cached until flushCache or clone
 * clears them. Declarations must be installed through setVarDecls before most scope methods are
 * called, since those throw while the map is still null.
 */
package datalog.ast;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VarDeclMap;
import com.dalbelix.compiler.VariableUsage;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.predicates.ConcretePredicate;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.datastructure.AdaptiveSet;
import com.dalbelix.datastructure.BoundSet;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.SetAccumulator;
import com.dalbelix.datastructure.StatsMap;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Child 0 is the formula and child 1 the condition; numChildren and init$Children fix the count at
 * two.
 */
public class Where extends Formula implements Cloneable, Scope, PredicateScope {
    /**
     * Clears every cached attribute value held by this node so the next query recomputes it;
     * boundVars_visited goes back to -1, as on construction.
     */
    @Override
    public void flushCache() {
        super.flushCache();
        hasDeclaredType_VarDecl_values = null;
        isBound_VarDecl_values = null;
        boundVars_visited = -1;
        boundVars_computed = false;
        boundVars_initialized = false;
        boundVars_value = null;
        varsInScope_computed = false;
        varsInScope_value = null;
    }
    /**
     * Adds no collection state of its own and only forwards to the inherited flush.
     */
    @Override
    public void flushCollectionCache() {
        super.flushCollectionCache();
    }
    /**
     * The clone starts with empty attribute caches, and in$Circle and is$Final are reset to false,
     * so values computed for the original are not reused for the copy.
     */
    @Override
    public Where clone() throws CloneNotSupportedException {
        Where node = (Where)super.clone();
        node.hasDeclaredType_VarDecl_values = null;
        node.isBound_VarDecl_values = null;
        node.boundVars_visited = -1;
        node.boundVars_computed = false;
        node.boundVars_initialized = false;
        node.boundVars_value = null;
        node.varsInScope_computed = false;
        node.varsInScope_value = null;
        node.in$Circle(false);
        node.is$Final(false);
        return node;
    }
    /**
     * The copy is detached from any parent and gets its own children array, but the child nodes in
     * that array are still the original's objects until fullCopy replaces them.
     */
    @Override
    public Where copy() {
        try {
            Where node = clone();
            node.parent = null;
            if(children != null) node.children = (ASTNode[])children.clone();
            return node;
        } catch (CloneNotSupportedException e) {
            throw new Error("Error: clone not supported for " + getClass().getName());
        }
    }
    /**
     * Each non-null child is deep-copied and set into the same slot of the copy, so no direct
     * child slot is shared with this tree.
     */
    @Override
    public Where fullCopy() {
        Where tree = copy();
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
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
    public void dumpTree(StringBuilder b, String indent) {
  // After the inherited dump the local declarations are appended; this throws if they have not
  // been computed yet.
  super.dumpTree(b, indent);
  dumpVarDecls(b, getVarDecls(), indent);
 }
    boolean canEquiv(Object that) {
    return that instanceof Where;
  }
    /**
     * Two Where nodes are equivalent only when the inherited check holds and the formulas and the
     * conditions are each equivalent.
     */
    public boolean equiv(Object that) {
    if (that instanceof Where) {
      Where w = (Where) that;
      return super.equiv(w) &&
        getFormula().equiv(w.getFormula()) &&
        getCondition().equiv(w.getCondition());
    }
    return false;
  }
    /**
     * A Where node is itself the first Where, so it returns itself unchanged.
     */
    public Where removeFirstWhere() {
    return this;
  }
    /**
     * Adds only this node; its children are not searched for further Where nodes.
     */
    public void whereFormulas(Collection<Where> formulas) {
    formulas.add(this);
  }
    /**
     * Only an Exists sitting directly in the formula slot contributes declarations; any other
     * formula, even one containing an Exists deeper down, gives an empty list.
     */
    public Collection<VarDecl> formulaVarDecls() {
    Formula form = getFormula();
    if (form instanceof Exists) {
      return ((Exists) form).getVarDecls();
    }
    return Collections.emptyList();
  }
    /**
     * Same rule as formulaVarDecls, applied to the condition slot.
     */
    public Collection<VarDecl> conditionVarDecls() {
    Formula form = getCondition();
    if (form instanceof Exists) {
      return ((Exists) form).getVarDecls();
    }
    return Collections.emptyList();
  }
    /**
     * Type inference in the body is refused for this construct with an internal error.
     */
    public InferenceResult typeInBody(VarDecl decl) {
        throw new InternalCompilerException(this,
            "typeInBody is not supported by Where");
    }
    public scala.collection.Set<Expr> findCandidates() {
        return hierarchicalError();
    }
    /**
     * Rewrites both children in place, formula first, and returns this same node rather than a new
     * one.
     */
    public Where substitute(LegacySubstitution sub) {
        setFormula(getFormula().substitute(sub));
        setCondition(getCondition().substitute(sub));
        return this;
    }
    /**
     * Finding a Where while checking a normalized tree counts as a failure: the parent's tree is
     * printed to standard error and false is returned.
     */
    public boolean checkNormalizedTree() {
        System.err.println("Where is in tree: \n" + getParent().dumpTree());
        return false;
    }
    /**
     * A Where must not reach protobuf emission, so getting here raises an internal error carrying
     * the dumped tree.
     */
    public ProtoBuf.Formula protoFormula(ProtoScope scope) {
        throw new InternalCompilerException(this,
            "unexpected construct in result of compilation: " + dumpTree());
    }
    /**
     * Same in-place rewrite as the LegacySubstitution overload.
     */
    public Where substitute(Substitution sub) {
        setFormula(getFormula().substitute(sub));
        setCondition(getCondition().substitute(sub));
        return this;
    }
    public Where lbFullCopy(boolean makeNewVars) {
    // The declarations are rebuilt for the copied scope: with makeNewVars fresh VarDecl objects
    // are made, otherwise the existing ones are modified for the new scope, and the result
    // replaces the copy's map.
    Where where = (Where) super.lbFullCopy(makeNewVars);
    Map<String, VarDecl> newDeclMap = 
        makeNewVars ?
        VarDecl.copyVarDeclsForNewScope(getVarDecls(), where) :
        VarDecl.modifyVarDeclsForNewScope(getVarDecls(), where);
    where.setVarDecls(newDeclMap);
    return where;
  }
    public ASTNode getNode() {
    return this;
  }
    /**
     * Returns the scope that already declares name and conflicts, or null; the scope being checked
     * never conflicts with itself, and a scope without computed declarations has nothing to
     * conflict with.
     */
    public Scope checkNoOtherVarDeclByName(String name, Scope thisScope) {
    if (this == thisScope)
      return null;
    if (_varDeclMap == null)
      return null;
    for (VarDecl decl : _varDeclMap.values()) {
      // A same-named declaration is tolerated when both scopes sit at the same level under a
      // disjunction, and then the search continues in the inherited method.
      if (decl.getName().equals(name) && 
          !sameLevelUnderDisjunction(this, thisScope))
        return this;
    }
    return super.checkNoOtherVarDeclByName(name, thisScope);
  }
    public void typeCheck() {
        // Declarations are checked against the set from boundVars, with no outer constraint and
        // the types gathered from the declarations themselves.
        StaticConstraint<VarDecl> innerTypes = varDeclTypes();
        typeCheckVarDecls(boundVars(), Option.<StaticConstraint<VarDecl>>none(),
                innerTypes);
    }
    public Option<Predicate> findPredicate(String name, int level, boolean create) {
        assert name != null;
        assert level >= 0;
        // Looks in this scope first and only creates a predicate variable when create is set, the
        // scope is not quoted, it sits above level 0 and the requested level is below its own.
        Option<Predicate> optPred = getPredicate(name, level);
        if (create && optPred.isNone() && !isQuoted() && getLevel() > 0 && 
            level < getLevel()) {
            Option<VarDecl> varDeclOpt = findPredicateVariable(name);
            if (varDeclOpt.isSome()) {
                VarDecl varDecl = varDeclOpt.unwrap();
                // The variable must live exactly one level above the predicate: a lookup at level
                // 1 matches a variable declared at level 2, while one declared at level 3 does
                // not.
                if (varDecl.level() == level + 1) {
                    optPred = varDecl.scope().getPredicate(name, level);
                     // If the variable's scope has no predicate of that name yet, a new
                     // PredicateVariable tied to the enclosing clause is created and registered
                     // there, so later lookups get the same object.
                     if (optPred.isNone()) {
                         Clause clause = clauseOrEnclosingClause();
                         PredicateVariable pv =
                             PredicateVariable.newInstance(name, varDecl, clause);
                         varDecl.scope().registerPredicate(pv);
                         optPred = Option.<Predicate>some(pv);
                     }
                 }
            }
        }
        return optPred;
    }
    public Option<VarDecl> findPredicateVariable(String name) {
        // Local declarations take precedence over enclosing ones; this throws when the local map
        // has not been computed.
        VarDeclMap map = localVarDeclMap();
        if (map.containsKey(name)) return Option.some(map.get(name));
        return super.findPredicateVariable(name);
    }
    /**
     * Declarations local to this scope; null until one of the setVarDecls overloads runs, which is
     * what varDeclsComputed tests.
     */
    VarDeclMap _varDeclMap;
    public void setVarDecls(Map<String, VarDecl> decls) {
    // Only the map's values are used, so the keys passed in are ignored; a fresh VarDeclMap
    // replaces the previous one.
    VarDecl[] declArray = new VarDecl[decls.size()];
    declArray = decls.values().toArray(declArray);
    _varDeclMap = VarDeclMap.createMap(declArray);
  }      
    public void setVarDecls(Collection<VarDecl> decls) {
    VarDecl[] declArray = new VarDecl[decls.size()];
    declArray = decls.toArray(declArray);
    _varDeclMap = VarDeclMap.createMap(declArray);
  }
    public void setVarDecls(VarDeclMap declMap) {
        // Installs the given map object itself, so later addVarDecl or removeVarDecl calls on this
        // scope change the caller's map as well.
        _varDeclMap = declMap;
    }
    public void addVarDecl(VarDecl decl) {
    // Adding needs computed declarations and a name not yet present; a duplicate name raises an
    // internal error instead of replacing the old declaration.
    if (_varDeclMap == null)
      throw new InternalCompilerException("Cannot invoke addVarDecl on " +
          "Scope when VarDecl's have not been computed");
    if (_varDeclMap.containsKey(decl.getName()))
      throw new InternalCompilerException("Scope already contains VarDecl " +
          "with name " + decl.getName());
    _varDeclMap.add(decl);
  }
    public void removeVarDecl(VarDecl decl) {
    // Removal also requires computed declarations.
    if (_varDeclMap == null)
      throw new InternalCompilerException("Cannot invoke removeVarDecl on " +
          "Scope when VarDecl's have not been computed");
    _varDeclMap.remove(decl);
  }
    public boolean varDeclsComputed() {
    return _varDeclMap != null;
  }
    public VarDeclMap localVarDeclMap() {
    if (varDeclsComputed())
      return _varDeclMap;
    throw new InternalCompilerException(
        "Cannot invoke localVarDeclMap when VarDecl's " + 
        "has not been computed on scope " + pp());
  }
    public Collection<VarDecl> getVarDecls() {
    // Returns the live values of the local map, and throws rather than returning an empty
    // collection when declarations were never computed.
    if (_varDeclMap == null) {
      throw new InternalCompilerException(this, "" + 
        "VarDecl's has not been computed on this scope: " + pp());
    }
    return _varDeclMap.values();
  }
    public Collection<VarName> getVarUses(VarDecl decl) {
        // Returns the uses recorded by mapVarDeclToUses or addUse for this declaration.
        return _varDecl2UsesMap.get(decl);
    }
    public void removeUse(VarDecl decl, VarName use) {
        // Removal is strict: a declaration without a recorded entry and a use not recorded for it
        // both raise an internal error.
        if (!_varDecl2UsesMap.containsKey(decl)) {
            throw new InternalCompilerException(this, 
                "VarDecl has no uses computed on this scope: " + pp());
        }
        Collection<VarName> uses = _varDecl2UsesMap.get(decl);
        if (!uses.contains(use)) {
            throw new InternalCompilerException(this, 
                "VarDecl " + decl + " has no use " + use);
        }
        uses.remove(use);
    }
    public void addUse(VarDecl decl, VarName use) {
        assert decl != null;
        assert use != null;
        assert _varDecl2UsesMap != null;
        // The first use of a declaration creates its set; this relies on mapVarDeclToUses having
        // created the map, which the assertion checks.
        if (!_varDecl2UsesMap.containsKey(decl)) {
            _varDecl2UsesMap.put(decl, AdaptiveSet.<VarName>create());
        }
        Collection<VarName> uses = _varDecl2UsesMap.get(decl);
        uses.add(use);
    }
    public void removeUnusedVarDeclsHelp(Collection<VarDecl> removed) {
    // Children are pruned first through the inherited method, then every local declaration without
    // uses is moved into removed and the map is rebuilt from the survivors.
    super.removeUnusedVarDecls(removed);
    ArrayList<VarDecl> usedDecls = new ArrayList<VarDecl>();
    for (VarDecl decl : getVarDecls()) {
      if (decl.hasUses())
        usedDecls.add(decl);
      else
        removed.add(decl);
    }
    setVarDecls(usedDecls);
  }
    public void removeUnusedVarDecls(Collection<VarDecl> removed) {
    removeUnusedVarDeclsHelp(removed);
  }
 
    /**
     * Uses per local declaration; set by mapVarDeclToUses and updated by addUse and removeUse.
     */
    Map<VarDecl, Collection<VarName>> _varDecl2UsesMap;
    public void mapVarDeclToUses(Map<VarDecl, Collection<VarName>> map) {
        // Starts from an empty map each time, so uses recorded earlier on this scope are
        // discarded.
        _varDecl2UsesMap =
           StatsMap.<VarDecl, Collection<VarName>>wrap
           ("ASTNode.mapVarDeclsToUses",
            new LinkedHashMap<VarDecl, Collection<VarName>>());

        for (Map.Entry<VarDecl, Collection<VarName>> entry : map.entrySet()) {
            VarDecl decl = entry.getKey();
            VarDecl decl2 = localVarDeclMap().get(decl.getName());
            // Keeps an entry only when its declaration is the very object this scope holds under
            // that name, so a same-named declaration from another scope is skipped; the whole map
            // is then passed to the inherited method.
            if (decl == decl2) {
                _varDecl2UsesMap.put(decl, entry.getValue());
            }
        }
        super.mapVarDeclToUses(map);
    }
    public Option<VarDecl> topdownSearchVarDecl(String var) {
    // Searches this scope's declarations by name before the inherited search.
    for (  VarDecl d : getVarDecls()) {
      if (d.getName().equals(var)) {
        return Option.<VarDecl> some(d);
      }
    }
    return super.topdownSearchVarDecl(var);
  }
    public Option<VarDecl> findVarDecl(String name, int level) {
        assert name != null;
        assert level >= 0;
        // When the requested level equals this scope's level, local declarations are tried and
        // then lookupVarName continues outward; a higher requested level goes straight outward,
        // and a lower one ends with none. Example: a scope at level 1 asked for level 2 skips its
        // own declarations, asked for level 0 returns none.
        if (level() == level) {
            for (VarDecl d : getVarDecls()) {
                if (d.getName().equals(name)) {
                    return Option.<VarDecl> some(d);
                }
            }
            return lookupVarName(name, level);
        } else if (level() < level) {
            // Look for declaration at enclosing levels
            return lookupVarName(name, level);
        } else {
            return Option.none();
        }
    }
    public void clearPredicates() {
        // Drops every registration on every level by installing a new empty table.
        _predicateMaps =
            StatsMap.<Integer, Map<String, Predicate>>wrap
            ("Scope._predicateMaps",
             new LinkedHashMap<Integer, Map<String, Predicate>>());
    }
    public void registerPredicates() {
        // Pre-creates an empty global and local map for each level from 0 to the program's
        // maxLevel, so the recursive pass can put into any level without checking first; with
        // maxLevel 2 each table gets three entries.
        Map<Integer, Map<String, Predicate>> globalMap = 
            StatsMap.<Integer, Map<String, Predicate>>wrap
            ("Scope.registerPredicates.global",
             new LinkedHashMap<Integer, Map<String, Predicate>>());

        Map<Integer, Map<String, PredicateVariable>> localMap = 
            StatsMap.<Integer, Map<String, PredicateVariable>>wrap
            ("Scope.registerPredicates.local",
             new LinkedHashMap<Integer, Map<String, PredicateVariable>>());

        Program prog = getProgram();
        int maxLevel = prog.maxLevel();
        for (int level = 0; level <= maxLevel; ++level) {
            globalMap.put(level,
                          StatsMap.<String, Predicate>wrap
                          ("Scope.registerPredicates.global.entry",
                           new LinkedHashMap<String, Predicate>()));
            localMap.put(level, 
                         StatsMap.<String, PredicateVariable>wrap
                         ("Scope.registerPredicates.local.entry",
                          new LinkedHashMap<String, PredicateVariable>()));
        }

        registerPredicates(globalMap, localMap);
    }
    public void registerPredicates(Map<Integer, Map<String, 
                                          Predicate>> globalMap, 
                                   Map<Integer, Map<String, 
                                          PredicateVariable>> localMap) {
        assert globalMap != null;
        assert localMap != null;

        // The inherited pass runs first and fills localMap; afterwards this scope claims the
        // predicate variables that belong to it.
        super.registerPredicates(globalMap, localMap);
        for (Map<String, PredicateVariable> map : localMap.values()) {
            Set<Map.Entry<String, PredicateVariable>> entries = map.entrySet();
            Iterator<Map.Entry<String, PredicateVariable>> it =
                entries.iterator();
            while (it.hasNext()) {
                Map.Entry<String, PredicateVariable> entry = it.next();
                PredicateVariable pv = entry.getValue();
                // A predicate variable belongs here when its level is known, that level plus one
                // equals this scope's level, and its scope is this node; for a scope at level 1, a
                // variable at level 0 qualifies.
                if (pv.getLevel().isSome() &&
                    (pv.getLevel().unwrap() + 1 == getLevel()) &&
                    (pv.scope() == this)) {
                    registerPredicate(pv);
                    // Removal goes through the iterator so the map can shrink during the loop, and
                    // claimed variables no longer appear in localMap when this returns.
                    it.remove();
                }
            }
        }
    }
    public BoundSet findBoundVars(boolean polarity) {
        // Variables declared here are quantified by this scope, so they are taken out of the
        // bound, always-bound and unbound sets from the inherited result; with no local
        // declarations that result is returned as is.
        BoundSet s = super.findBoundVars(polarity);
        Collection<VarDecl> vars = getVarDecls();
        if (vars.size() > 0) {
            SetAccumulator<VarDecl> bound =
                SetAccumulator.<VarDecl>make(s.bound()).subtract(vars);
            SetAccumulator<VarDecl> alwaysBound =
                SetAccumulator.<VarDecl>make(s.alwaysBound()).subtract(vars);
            SetAccumulator<VarDecl> unbound =
                SetAccumulator.<VarDecl>make(s.unbound()).subtract(vars);
            s = new BoundSet(bound.asSet(), alwaysBound.asSet(),
                             unbound.asSet());
        }
        return s;
    }
    /**
     * Defaults to creating predicate variables when needed.
     */
    public Option<Predicate> lookupPredicate(String name, int level) {
        return lookupPredicate(name, level, true);
    }
    public Option<Predicate> lookupPredicate(String name, int level,
                                             boolean create) {
        assert name != null;
        assert level >= 0;
        // Tries this scope, then walks outward through enclosing predicate scopes until one finds
        // the name or none is left, passing the create flag unchanged at each step.
        Option<Predicate> optPred = findPredicate(name, level, create);
        if (optPred.isNone()) {
            Option<PredicateScope> optScope = enclosingPredicateScope();
            if (optScope.isSome()) {
                optPred = optScope.unwrap().lookupPredicate(name, level, create);
            }
        }
        return optPred;
    }
    public Map<Integer, Map<String, Predicate>> getAllPredicateMaps() {
        // Returns read-only views level by level and wraps the outer map read-only too, so callers
        // cannot register predicates through it.
        Map<Integer, Map<String, Predicate>> maps =
            StatsMap.<Integer, Map<String, Predicate>>wrap
            ("PredicateScope.getAllPredicateMaps",
             new LinkedHashMap<Integer, Map<String, Predicate>>());
        for (Map.Entry<Integer, Map<String, Predicate>> entry :
                 _predicateMaps.entrySet()) {
            maps.put(entry.getKey(),
                     Collections.unmodifiableMap(entry.getValue()));
        }
        return Collections.unmodifiableMap(maps);
    }
    public Map<String, Predicate> getPredicateMap(int level) {
        assert level >= 0;
        // A level with nothing registered yields an empty map rather than null.
        if (_predicateMaps.containsKey(level)) {
            return Collections.unmodifiableMap(_predicateMaps.get(level));
        } else {
            return Collections.emptyMap();
        }
    }
    public boolean isPredicateRegistered(String name, int level) {
        // The name must be non-empty here, while getPredicate only asserts it is non-null.
        assert name != null && name.length() > 0;
        assert level >= 0;
        if (_predicateMaps.containsKey(level)) {
            Map<String, Predicate> map = _predicateMaps.get(level);
            if (map.containsKey(name)) return true;
        }
        return false;
    }
    public Option<Predicate> getPredicate(String name, int level) {
        assert name != null;
        assert level >= 0;
        Map<String, Predicate> map = getPredicateMap(level);
        if (map.containsKey(name))
            return Option.some(map.get(name));
        return Option.none();
    }
    public void registerPredicate(Predicate p, int level) {
        assert p != null;
        assert level >= 0;
        ASTNode node = this;
        // A predicate variable must not be registered on a Program or CompilationUnit node.
        assert(!(p instanceof PredicateVariable) ||
               !(node instanceof Program ||
                 node instanceof CompilationUnit));
        String name = p.getName();
        // Registering the same object again under its name is a no-op; a different object under a
        // taken name raises an internal error naming both objects by identity hash.
        if (_predicateMaps.containsKey(level)) {
            Map<String, Predicate> map = _predicateMaps.get(level);
            if (map.containsKey(name)) {
                if (map.get(name) != p) {
                    throw new InternalCompilerException(this, "A predicate " +
                                                        "with the name \"" +
                                                        name + "\" (" +
                                                        map.get(name).getClass() +
                                                        ":" + 
                                                        System.identityHashCode(map.get(name)) +
                                                        ") has already been registered at level " + 
                                                        level + " on " + this +
                                                        " (" +
                                                        System.identityHashCode(this) + ")!");
                }
            }
            else
                map.put(name, p);
        }
        else {
            // The first predicate on a level creates that level's map.
            Map<String, Predicate> map = 
                StatsMap.<String, Predicate>wrap
                ("PredicateScope.registerPredicate",
                 new LinkedHashMap<String, Predicate>());
            map.put(name, p);
            _predicateMaps.put(level, map);
        }
        // Concrete predicates take their display name from the program's map when their name is
        // listed there; otherwise the display name is left untouched.
        if (p instanceof ConcretePredicate) {
            // Set the display name
            Program prog = getProgram();
            if (prog.getPredicateDisplayNameMap().containsKey(p.getName())) {
                String displayName = 
                    prog.getPredicateDisplayNameMap().get(p.getName());
                ((ConcretePredicate)p).setDisplayName(displayName);
            }
        }
    }
    public void registerPredicate(Predicate p) {
        assert p != null;
        // A predicate with a known level is registered on that level only; one without a level is
        // registered on every level from 0 to maxLevel, for example three times when maxLevel is
        // 2.
        Option<Integer> optLevel = p.getLevel();
        if (optLevel.isSome()) {
            int level = optLevel.unwrap();
            assert level >= 0;
            registerPredicate(p, level);
        }
        else {
            int maxLevel = getProgram().maxLevel();
            for (int level = 0; level <= maxLevel; ++level) {
                registerPredicate(p, level);
            }
        }
    }
    /**
     * Mirrors registerPredicate: a known level is cleared alone, otherwise every level up to
     * maxLevel.
     */
    public void unregisterPredicate(Predicate p) {
        assert p != null;
        Option<Integer> optLevel = p.getLevel();
        if (optLevel.isSome()) {
            int level = optLevel.unwrap();
            assert level >= 0;
            unregisterPredicate(p, level);
        }
        else {
            int maxLevel = getProgram().maxLevel();
            for (int level = 0; level <= maxLevel; ++level) {
                unregisterPredicate(p, level);
            }
        }
    }
    public void unregisterPredicate(Predicate p, int level) {
        // Removal goes by name, so whatever predicate is registered under p's name on that level
        // is removed; a level without a map is left alone.
        if (_predicateMaps.containsKey(level)) {
            Map<String, Predicate> map = _predicateMaps.get(level);
            map.remove(p.getName());
        }
    }
    /**
     * Runs three profiled phases in order, each with a matching enter and exit: setting reference
     * modes, collecting predicates, and initializing them.
     */
    public void initializeScopePredicates(Program prog, int maxLevel) {   
        Object refModeToken =
            CompilerOptions.getProfiler().enter("determineRefModes");
        for (int level = 0; level <= maxLevel; ++level) {
            // Reference modes come from the program's map for each level, so they are set for
            // every predicate listed there, not only those registered in this scope.
            Map<Predicate, Collection<Predicate>> refModeMap =
                prog.getRefModeMap(level);
            for (Map.Entry<Predicate, Collection<Predicate>>
                     entry : refModeMap.entrySet()) {
                entry.getKey().setRefModes(entry.getValue());
            }
        }
        CompilerOptions.getProfiler().exit(refModeToken);

        Object mapCopyToken =
            CompilerOptions.getProfiler().enter("mapCopy");
        // The linked set keeps first-seen order and holds a predicate registered on several levels
        // once, so each is initialized a single time.
        Collection<Predicate> preds =
            StatsSet.<Predicate>wrap
            ("PredicateScope.initializeScopePredicates",
             new LinkedHashSet<Predicate>());
        for (Map<String, Predicate> map : _predicateMaps.values()) {
            preds.addAll(map.values());
        }
        CompilerOptions.getProfiler().exit(mapCopyToken);

        Object initToken =
            CompilerOptions.getProfiler().enter("initializeScopePredicates");
        for (Predicate p : preds) {
            prog.initializePredicate(p);
        }
        CompilerOptions.getProfiler().exit(initToken);
    }
    public void freezePredicateTypes(AssumedArgumentTypes argTypes) {
        Object freezeToken =
            CompilerOptions.getProfiler().enter("PredicateScope.freezePredicateTypes");
        // There is no de-duplication here, so a predicate registered on several levels is passed
        // to the program once per level.
        for (Map<String, Predicate> map : _predicateMaps.values()) {
            for (Predicate p : map.values()) {
                getProgram().freezePredicateTypes(p, argTypes);
            }
        }
        CompilerOptions.getProfiler().exit(freezeToken);
    }
    /**
     * Registrations of this scope, from level to name to predicate; created with the node and
     * replaced by clearPredicates.
     */
    private Map<Integer, Map<String, Predicate>> _predicateMaps =
        StatsMap.<Integer, Map<String, Predicate>>wrap
        ("Where._predicateMaps",
         new LinkedHashMap<Integer, Map<String, Predicate>>());
    public Where() {
        super();
    }
    public void init$Children() {
        children = new ASTNode[2];
    }
    /**
     * Builds a node from formula and condition, in that order.
     */
    public Where(Formula p0, Formula p1) {
        setChild(p0, 0);
        setChild(p1, 1);
    }
    protected int numChildren() {
        return 2;
    }
    /**
     * This node has no rewrite of its own; rewriteTo only defers to the inherited one.
     */
    public boolean mayHaveRewrite() {
        return false;
    }
    public void setFormula(Formula node) {
        setChild(node, 0);
    }
    public Formula getFormula() {
        return (Formula)getChild(0);
    }
    public Formula getFormulaNoTransform() {
        return (Formula)getChildNoTransform(0);
    }
    public void setCondition(Formula node) {
        setChild(node, 1);
    }
    public Formula getCondition() {
        return (Formula)getChild(1);
    }
    public Formula getConditionNoTransform() {
        return (Formula)getChildNoTransform(1);
    }
    public boolean hasCases() {
        // True when either child reports cases; the children are read without triggering their
        // transforms.
        state();
        return getFormulaNoTransform().hasCases() || getConditionNoTransform().hasCases();
    }
    public StringBuilder pp(StringBuilder sb, boolean verbose) {
        state();
        sb.append("(");
        this.getFormula().pp(sb, verbose);
        sb.append(") where (");
        this.getCondition().pp(sb, verbose);
        sb.append(")");
        return sb;
    }
    public boolean hasWhereFormulas() {
        state();
        return true;
    }
    public Formula removeWhereConditions(List<Formula> conditions) {
        state();
        // Detaches this construct: the condition is appended to conditions and the formula is
        // returned to take this node's place.
        conditions.add(getCondition());
        return getFormula();
    }
    /**
     * Per-declaration cache holding a CircularValue while the fixed point is still being found and
     * a Boolean once the result is final.
     */
    protected Map hasDeclaredType_VarDecl_values;
    /**
     * Finds whether any use has a declared type by fixed-point iteration: the first visit starts
     * from false and repeats hasDeclaredType_compute until no value changes.
     */
    public boolean hasDeclaredType(VarDecl decl) {
        Object _parameters = decl;
        if(hasDeclaredType_VarDecl_values == null) hasDeclaredType_VarDecl_values = new java.util.LinkedHashMap(4);
        ASTNode$State.CircularValue _value;
        if(hasDeclaredType_VarDecl_values.containsKey(_parameters)) {
            Object _o = hasDeclaredType_VarDecl_values.get(_parameters);
            if(!(_o instanceof ASTNode$State.CircularValue)) {
                return ((Boolean)_o).booleanValue();
            }
            _value = (ASTNode$State.CircularValue)_o;
        }
        else {
            _value = new ASTNode$State.CircularValue();
            hasDeclaredType_VarDecl_values.put(_parameters, _value);
            _value.value = false;
        }
        ASTNode$State state = state();
        // The outermost call drives the loop; nested calls reached during it fall through to the
        // branch below.
        if (!state.IN_CIRCLE) {
            state.IN_CIRCLE = true;
            int boundariesBefore = state.boundariesCrossed;
            boolean isFinal = this.is$Final();
            boolean new_hasDeclaredType_VarDecl_value;
            do {
                _value.visited = new Integer(state.CIRCLE_INDEX);
                state.CHANGE = false;
                new_hasDeclaredType_VarDecl_value = hasDeclaredType_compute(decl);
                if (new_hasDeclaredType_VarDecl_value != ((Boolean)_value.value).booleanValue()) {
                    state.CHANGE = true;
                    _value.value = new_hasDeclaredType_VarDecl_value;
                }
                state.CIRCLE_INDEX++;
            } while (state.CHANGE);
            // The result is stored for good only when the node is final and no boundary was
            // crossed meanwhile; one extra pass with LAST_CYCLE set then lets dependent values
            // store theirs too.
            if(isFinal && boundariesBefore == state().boundariesCrossed) {
                hasDeclaredType_VarDecl_values.put(_parameters, new_hasDeclaredType_VarDecl_value);
                state.LAST_CYCLE = true;
                hasDeclaredType_compute(decl);
                state.LAST_CYCLE = false;
            }
            else {
                // Otherwise the entry is dropped and a pass with RESET_CYCLE set lets dependent
                // values drop theirs, so the next query starts over.
                hasDeclaredType_VarDecl_values.remove(_parameters);
                state.RESET_CYCLE = true;
                hasDeclaredType_compute(decl);
                state.RESET_CYCLE = false;
            }
            state.IN_CIRCLE = false;
            return new_hasDeclaredType_VarDecl_value;
        }
        // Inside a running cycle each declaration is recomputed at most once per circle index; a
        // change sets CHANGE so the outer loop runs another round.
        if (!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
            _value.visited = new Integer(state.CIRCLE_INDEX);
            boolean new_hasDeclaredType_VarDecl_value = hasDeclaredType_compute(decl);
            if (state.LAST_CYCLE) {
                hasDeclaredType_VarDecl_values.put(_parameters, new_hasDeclaredType_VarDecl_value);
            }
            if (state.RESET_CYCLE) {
                hasDeclaredType_VarDecl_values.remove(_parameters);
            }
            else if (new_hasDeclaredType_VarDecl_value != ((Boolean)_value.value).booleanValue()) {
                state.CHANGE = true;
                _value.value = new_hasDeclaredType_VarDecl_value;
            }

            return new_hasDeclaredType_VarDecl_value;
        }
        // Already visited in this round, so the current approximation is returned.
        return ((Boolean)_value.value).booleanValue();
    }
    private boolean hasDeclaredType_compute(VarDecl decl) {
    // True as soon as one use of the declaration as a variable has a declared type; a declaration
    // without such uses yields false.
    for (VarName use : decl.usesAsVar()) {
      if (use.hasDeclaredType())
        return true;
    }
    return false;
  }
    public Collection<Predicate> getAllPredicates() {
        // Gathers predicates from all levels into a new linked set, so one registered on several
        // levels appears once.
        state();
        Collection<Predicate> predicates =
            StatsSet.<Predicate>wrap
            ("Scope.getAllPredicates", new LinkedHashSet<Predicate>());
        for (Map<String, Predicate> map : _predicateMaps.values()) {
            predicates.addAll(map.values());
        }
        return predicates;
    }
    /**
     * Same scheme as hasDeclaredType_VarDecl_values, for isBound.
     */
    protected Map isBound_VarDecl_values;
    /**
     * Boundness per declaration, found by the same fixed-point loop as hasDeclaredType and
     * starting from false.
     */
    public boolean isBound(VarDecl decl) {
        Object _parameters = decl;
        if(isBound_VarDecl_values == null) isBound_VarDecl_values = new java.util.LinkedHashMap(4);
        ASTNode$State.CircularValue _value;
        if(isBound_VarDecl_values.containsKey(_parameters)) {
            Object _o = isBound_VarDecl_values.get(_parameters);
            if(!(_o instanceof ASTNode$State.CircularValue)) {
                return ((Boolean)_o).booleanValue();
            }
            _value = (ASTNode$State.CircularValue)_o;
        }
        else {
            _value = new ASTNode$State.CircularValue();
            isBound_VarDecl_values.put(_parameters, _value);
            _value.value = false;
        }
        ASTNode$State state = state();
        if (!state.IN_CIRCLE) {
            state.IN_CIRCLE = true;
            int boundariesBefore = state.boundariesCrossed;
            boolean isFinal = this.is$Final();
            boolean new_isBound_VarDecl_value;
            do {
                _value.visited = new Integer(state.CIRCLE_INDEX);
                state.CHANGE = false;
                new_isBound_VarDecl_value = isBound_compute(decl);
                if (new_isBound_VarDecl_value != ((Boolean)_value.value).booleanValue()) {
                    state.CHANGE = true;
                    _value.value = new_isBound_VarDecl_value;
                }
                state.CIRCLE_INDEX++;
            } while (state.CHANGE);
            if(isFinal && boundariesBefore == state().boundariesCrossed) {
                isBound_VarDecl_values.put(_parameters, new_isBound_VarDecl_value);
                state.LAST_CYCLE = true;
                isBound_compute(decl);
                state.LAST_CYCLE = false;
            }
            else {
                isBound_VarDecl_values.remove(_parameters);
                state.RESET_CYCLE = true;
                isBound_compute(decl);
                state.RESET_CYCLE = false;
            }
            state.IN_CIRCLE = false;
            return new_isBound_VarDecl_value;
        }
        if (!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
            _value.visited = new Integer(state.CIRCLE_INDEX);
            boolean new_isBound_VarDecl_value = isBound_compute(decl);
            if (state.LAST_CYCLE) {
                isBound_VarDecl_values.put(_parameters, new_isBound_VarDecl_value);
            }
            if (state.RESET_CYCLE) {
                isBound_VarDecl_values.remove(_parameters);
            }
            else if (new_isBound_VarDecl_value != ((Boolean)_value.value).booleanValue()) {
                state.CHANGE = true;
                _value.value = new_isBound_VarDecl_value;
            }

            return new_isBound_VarDecl_value;
        }
        return ((Boolean)_value.value).booleanValue();
    }
    /**
     * Reduces to membership in boundVars, so it follows that attribute's fixed point.
     */
    private boolean isBound_compute(VarDecl decl) {
    return boundVars().contains(decl);
  }
    /**
     * State of the circular boundVars attribute: visited holds the circle index of the last
     * evaluation, initialized marks that a starting value is in place, and computed marks a final
     * value.
     */
    protected int boundVars_visited = -1;
    protected boolean boundVars_computed = false;
    protected boolean boundVars_initialized = false;
    protected Set<VarDecl> boundVars_value;
    public Set<VarDecl> boundVars() {
        if (boundVars_computed) {
            return boundVars_value;
        }
        ASTNode$State state = state();
        if (!boundVars_initialized) {
            boundVars_initialized = true;
            // The fixed point starts from the empty set.
            boundVars_value = Collections.<VarDecl> emptySet();
        }
        if (!state.IN_CIRCLE) {
            state.IN_CIRCLE = true;
            int boundariesBefore = state.boundariesCrossed;
            boolean isFinal = this.is$Final();
            do {
                boundVars_visited = state.CIRCLE_INDEX;
                state.CHANGE = false;
                Set<VarDecl> new_boundVars_value = boundVars_compute();
                // A round counts as a change when the new set differs from the previous one by
                // equals, or when exactly one of them is null.
                if (new_boundVars_value == null && boundVars_value!= null || new_boundVars_value != null && !new_boundVars_value.equals(boundVars_value)) {
                    state.CHANGE = true;
                }
                boundVars_value = new_boundVars_value;
                state.CIRCLE_INDEX++;
            } while (state.CHANGE);
            if(isFinal && boundariesBefore == state().boundariesCrossed) {
                boundVars_computed = true;
                state.LAST_CYCLE = true;
                boundVars_compute();
                state.LAST_CYCLE = false;
            }
            else {
                // When the value cannot be stored for good, the reset pass runs and the flags are
                // cleared, so the next query begins again from the empty set.
                state.RESET_CYCLE = true;
                boundVars_compute();
                state.RESET_CYCLE = false;
                boundVars_computed = false;
                boundVars_initialized =  false;
            }
            state.IN_CIRCLE = false;
            return boundVars_value;
        }
        if (boundVars_visited != state.CIRCLE_INDEX) {
            boundVars_visited = state.CIRCLE_INDEX;
            // In the storing pass the value is recomputed and marked final; in the reset pass the
            // flags and visited index are cleared and the current approximation is returned.
            if (state.LAST_CYCLE) {
                boundVars_computed = true;
                return boundVars_compute();
            }
            if (state.RESET_CYCLE) {
                boundVars_computed = false;
                boundVars_initialized = false;
                boundVars_visited = -1;
                return boundVars_value;
            }
            Set<VarDecl> new_boundVars_value = boundVars_compute();
            if (new_boundVars_value == null && boundVars_value!= null || new_boundVars_value != null && !new_boundVars_value.equals(boundVars_value)) {
                state.CHANGE = true;
            }
            boundVars_value = new_boundVars_value;
            return boundVars_value;
        }
        return boundVars_value;
    }
    private Set<VarDecl> boundVars_compute() {
        Collection<VarDecl> vars = getVarDecls();
        // A scope with no declarations binds nothing.
        if (vars.size() == 0) {
            return Collections.emptySet();
        }
        // The polarity of the first local declaration is used for all of them.
        boolean polarity = vars.iterator().next().isPositive();
        BoundSet bset = unionBoundVars(this, polarity);
        // Keeps only local declarations that are always bound in this scope's union: with
        // declarations x and y and always-bound set {x, z}, the result is {x}.
        Set<VarDecl> allBound = bset.alwaysBound();
        Set<VarDecl> result = 
            SetAccumulator.<VarDecl>make(allBound).intersect(vars).asSet();
        return result;
    }
    public boolean hasSolitaryUsage(VarDecl var) {
        state();
        // True only when the usage found for the variable is exactly SOLITARY.
        return findSolitaryUsage(var).equals(VariableUsage.SOLITARY);
    }
    protected boolean varsInScope_computed = false;
    protected Collection<VarDecl> varsInScope_value;
    public Collection<VarDecl> varsInScope() {
        if (varsInScope_computed) {
            return varsInScope_value;
        }
        ASTNode$State state = state();
        int boundariesBefore = state.boundariesCrossed;
        boolean isFinal = this.is$Final();
        // The variables visible here are whatever the parent supplies for this child; the value is
        // cached only under the same final-and-no-boundary rule as the circular attributes, and
        // otherwise recomputed on each call.
        varsInScope_value = getParent().Define_Collection_VarDecl__varsInScope(this, null);
        if(isFinal && boundariesBefore == state().boundariesCrossed) varsInScope_computed = true;
        return varsInScope_value;
    }
    public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
        // Inside the condition the answer is fixed to false, while the formula gets the answer the
        // parent gives for this node.
        if (caller == getConditionNoTransform()) {
            return false;
        }
        else {
            return getParent().Define_boolean_ruleHead(this, caller);
        }
    }
    public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
        // The condition gets this node's own syntacticRuleHead; the formula asks the parent with
        // this node as caller.
        if (caller == getConditionNoTransform()) {
            return syntacticRuleHead();
        }
        else {
            return getParent().Define_boolean_syntacticRuleHead(this, caller);
        }
    }
    public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
        // The condition is never in a constraint conclusion; the formula takes the parent's
        // answer.
        if (caller == getConditionNoTransform()) {
            return false;
        }
        else {
            return getParent().Define_boolean_inConstraintConclusion(this, caller);
        }
    }
    public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
        // Both children get this node's own enclosingHierarchical.
        this.getIndexOfChild(caller);
        return this.enclosingHierarchical();
    }
    public Option<VarDecl> Define_Option_VarDecl__lookupVarName(ASTNode caller, ASTNode child, String name, int level) {
        this.getIndexOfChild(caller);
        assert name != null;
        assert level >= 0;
        // Both children resolve variable names through this scope's findVarDecl, so local
        // declarations shadow outer ones at the same level.
        return this.findVarDecl(name, level);
    }
    public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child) {
        if (caller == getConditionNoTransform()) {
            // The condition is always treated as positive; the formula takes its polarity from the
            // parent.
            return true;
        }
        else {
            return getParent().Define_boolean_isPositive(this, caller);
        }
    }
    public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level) {
        this.getIndexOfChild(caller);
        assert name != null;
        assert level >= 0;
        // Predicate lookups from either child start in this scope and may create predicate
        // variables.
        return this.lookupPredicate(name, level, true);
    }
    public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level, boolean create) {
        this.getIndexOfChild(caller);
        assert name != null;
        assert level >= 0;
        // Same lookup, with the caller choosing whether predicate variables may be created.
        return this.lookupPredicate(name, level, create);
    }
    public Collection<VarDecl> Define_Collection_VarDecl__varsInScope(ASTNode caller, ASTNode child) {
        this.getIndexOfChild(caller);
        // A child sees the variables visible at this node plus this node's own declarations,
        // collected into a fresh linked set on each call.
        Collection<VarDecl> decls =
            StatsSet.<VarDecl>wrap
            ("Scope.varsInScope", new LinkedHashSet<VarDecl>(varsInScope()));
        decls.addAll(getVarDecls());
        return decls;
    }
    public boolean Define_boolean_predicateRegistered(ASTNode caller, ASTNode child, String name, int level) {
        this.getIndexOfChild(caller);
        // True when the name is registered in this scope at that level, otherwise whatever
        // predicateRegistered reports for this node.
        return isPredicateRegistered(name, level) || predicateRegistered(name, level);
    }
    public ASTNode rewriteTo() {
    return super.rewriteTo();
}
}
