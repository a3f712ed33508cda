/*
 * Represents an expression that carries a formula: child 0 is a Formula, child 1 is an Expr, and
 * pp prints it as "(expr with (formula))". The node is also a variable scope, holding its own
 * declaration map and a per-declaration map of uses, and a predicate scope, holding per-level maps
 * from name to predicate. Variable and predicate lookups try this node first and then defer to
 * enclosing scopes or the superclass. Most scope queries need setVarDecls to have run first, and
 * the use queries need mapVarDeclToUses. Attribute results such as inferredType, boundVars and
 * isBound are kept in fields that flushCache and clone reset; the bound-ness attributes are
 * circular and are solved by fixpoint iteration over flags in the shared state object.
 */
package datalog.ast;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VarDeclMap;
import com.dalbelix.compiler.VariableUsage;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.generic.CollectVarUses;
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

public class With extends Expr implements Cloneable, datalog.ast.Scope, datalog.ast.PredicateScope {
  /**
   * Resets every cached attribute field to its not-yet-computed state so the next query recomputes
   * it; the declaration map, the use map and the predicate maps are left as they are.
   */
  public void flushCache() {
    super.flushCache();
    inferredType_computed = false;
    inferredType_value = null;
    isBound_visited = -1;
    isBound_computed = false;
    isBound_initialized = false;
    hasDeclaredType_VarDecl_values = null;
    isBound_VarDecl_values = null;
    boundVars_visited = -1;
    boundVars_computed = false;
    boundVars_initialized = false;
    boundVars_value = null;
    varsInScope_computed = false;
    varsInScope_value = null;
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  /**
   * Clears the attribute caches on the new node so it never returns results computed for the
   * original, including the per-VarDecl result maps, which would otherwise be the same map objects
   * on both nodes.
   */
  public With clone() throws CloneNotSupportedException {
    With node = (With) super.clone();
    node.inferredType_computed = false;
    node.inferredType_value = null;
    node.isBound_visited = -1;
    node.isBound_computed = false;
    node.isBound_initialized = false;
    node.hasDeclaredType_VarDecl_values = null;
    node.isBound_VarDecl_values = null;
    node.boundVars_visited = -1;
    node.boundVars_computed = false;
    node.boundVars_initialized = false;
    node.boundVars_value = null;
    node.varsInScope_computed = false;
    node.varsInScope_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * Detaches the clone from any parent and gives it its own children array, but the array still
   * refers to the original child nodes; fullCopy replaces them.
   */
  public With copy() {
    try {
        With node = clone();
        node.parent = null;
        if(children != null) node.children = (ASTNode[]) children.clone();
        return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }
  /**
   * Copies each non-null child recursively and installs it with setChild, giving a deep copy of
   * the subtree; null slots stay null.
   */
  public With fullCopy() {
    With tree = this.copy();
    if (children != null) {
      for(int i = 0; i < children.length; i++) {
        ASTNode child = children[i];
        if (child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  /**
   * Appends this scope's declarations after the base dump; this throws if the declarations have
   * not been computed yet.
   */
  public void dumpTree(StringBuilder b, String indent) {
    super.dumpTree(b,indent);
    dumpVarDecls(b, getVarDecls(),indent);
  }
  boolean canEquiv(Object that) {
    return that instanceof With;
  }
  /**
   * Two With nodes are equivalent only when the superclass check passes and both the formula and
   * the expression children are equivalent.
   */
  public boolean equiv(Object that) {
    if (that instanceof With) {
      With w = (With) that;
      return super.equiv(w) && getFormula().equiv(w.getFormula()) && getExpr().equiv(w.getExpr());
    }
    return false;
  }
  /**
   * Rewrites both children in place and returns this same node, so callers holding the old node
   * see the change.
   */
  public With substitute(LegacySubstitution sub) {
    setFormula(getFormula().substitute(sub));
    setExpr(getExpr().substitute(sub));
    return this;
  }
  public void flushInferredType() {
    inferredType_computed = false;
    inferredType_value = null;
  }
  /**
   * Always fails the normalization check: it prints the parent's tree to standard error and
   * returns false, so any With still in the tree is reported.
   */
  public boolean checkNormalizedTree() {
    System.err.println("With is in tree:\n" + getParent().dumpTree());
    return false;
  }
  /**
   * Folds the class hash and both children's hashes with multiplier 97 from seed 83: ((83*97 +
   * class)*97 + formula)*97 + expr, letting int overflow wrap.
   */
  public int structHash() {
    int result = 83;
    result = 97 * result + getClass().hashCode();
    result = 97 * result + this.getFormula().structHash();
    result = 97 * result + this.getExpr().structHash();
    return result;
  }
  public With substitute(Substitution sub) {
    setFormula(getFormula().substitute(sub));
    setExpr(getExpr().substitute(sub));
    return this;
  }
  /**
   * Gathers every declaration-to-uses pair found below this node at its level, then
   * mapVarDeclToUses keeps the pairs that belong to this scope and passes the full map on.
   */
  public void collectVarUses() {
    Map<VarDecl, Collection<VarName>> map = StatsMap.wrap("collectVarUses",new LinkedHashMap<>());
    collect(CollectVarUses.INSTANCE, map, level());
    mapVarDeclToUses(map);
  }
  /**
   * Maps each level to a map from predicate name to the predicate registered here at that level.
   */
  private Map<Integer, Map<String, Predicate>> _predicateMaps = StatsMap.wrap("With._predicateMaps",new LinkedHashMap<>());
  /**
   * Looks only at the expression child; a With inside the formula does not count.
   */
  public boolean hasWith() {
    if (getExpr() instanceof With)
      return true;
    return false;
  }
  public ASTNode getNode() { return this; }
  /**
   * Stays null until a setVarDecls call; most scope methods below throw an
   * InternalCompilerException while it is null.
   */
  VarDeclMap _varDeclMap;
  /**
   * Returns this scope when it declares a variable with the given name, unless the two scopes are
   * at the same level under a disjunction. When the asking scope is this node, or no declarations
   * exist yet, the search stops with null; otherwise it continues in the superclass.
   */
  public Scope checkNoOtherVarDeclByName(String name, Scope thisS) {
    if(this == thisS)
      return null;
    if(_varDeclMap == null)
      return null;
    for(VarDecl v : _varDeclMap.values())
      if(v.getName().equals(name) && !sameLevelUnderDisjunction(this, thisS))
        return this;
    return super.checkNoOtherVarDeclByName(name, thisS);
  }
  /**
   * Checks the local declarations against the variables this scope binds and the types from
   * varDeclTypes, passing no outer type.
   */
  public void typeCheck() {
    StaticConstraint<VarDecl> innerTypes = varDeclTypes();
    typeCheckVarDecls(boundVars(), Option.none(), innerTypes);
  }
  /**
   * Looks in the local registry first. With create set and nothing found, and only when this scope
   * is not quoted and the requested level is below this scope's level, a variable of that name
   * declared exactly one level higher yields a PredicateVariable. It is registered on the
   * declaring scope, not necessarily here, and an existing one there is reused, so repeated
   * lookups return the same instance. Example: scope at level 2, lookup "p" at level 1, p declared
   * at level 2.
   */
  public Option<Predicate> findPredicate(String name, int level, boolean create) {
    assert name != null;
    assert level >= 0;
    Option<Predicate> optPred = getPredicate(name, level);
    if (create) {
      if (optPred.isNone()) {
        if (!isQuoted() && getLevel() > 0 && level < getLevel()) {
          Option<VarDecl> varDeclOpt = findPredicateVariable(name);
          if (varDeclOpt.isSome()) {
            VarDecl varDecl = varDeclOpt.unwrap();
            // The predicate variable must be declared exactly one level above the requested level
            if (varDecl.level() == level+1) {
              optPred = varDecl.scope().getPredicate(name, level);
              if (optPred.isNone()) {
                Clause clause = clauseOrEnclosingClause();
                PredicateVariable pv = PredicateVariable.newInstance(name, varDecl, clause);
                varDecl.scope().registerPredicate(pv);
                optPred = Option.some((Predicate)pv);
              }
            }
          }
        }
      }
    }
    return optPred;
  }
  /**
   * Local declarations win over outer ones; this throws when the local declarations are not
   * computed yet.
   */
  public Option<VarDecl> findPredicateVariable(String name) {
    VarDeclMap map = localVarDeclMap();
    if (map.containsKey(name)) {
      return Option.some(map.get(name));
    } else {
      return super.findPredicateVariable(name);
    }
  }
  /**
   * Only the values of the given map are used; its keys are ignored and a fresh VarDeclMap
   * replaces the current one.
   */
  public void setVarDecls(Map<String, VarDecl> decls) {
    VarDecl[] declArray = new VarDecl[decls.size()];
    declArray = decls.values().toArray(declArray);
    _varDeclMap = VarDeclMap.createMap(declArray);
  }
  public void setVarDecls(Collection<VarDecl> decls) {
    VarDecl[] declArray = new VarDecl[decls.size()];
    declArray = decls.toArray(declArray);
    _varDeclMap = VarDeclMap.createMap(declArray);
  }
  /**
   * Keeps the given map object itself, so later addVarDecl or removeVarDecl calls change that same
   * map.
   */
  public void setVarDecls(VarDeclMap declMap) {
    _varDeclMap = declMap;
  }
  /**
   * Needs the declarations computed and rejects a second declaration with a name already present.
   */
  public void addVarDecl(VarDecl decl) {
    if(_varDeclMap == null)
      throw new InternalCompilerException("Cannot invoke addVarDecl on Scope when VarDecl's have not been computed");
    if (_varDeclMap.containsKey(decl.getName()))
      throw new InternalCompilerException("Scope already contains VarDecl with name " + decl.getName());
    _varDeclMap.add(decl);
  }
  /**
   * Needs the declarations computed; removing a declaration that is not present is not checked
   * here.
   */
  public void removeVarDecl(VarDecl decl) {
    if(_varDeclMap == null)
      throw new InternalCompilerException("Cannot invoke removeVarDecl on Scope when VarDecl's have not been computed");
    _varDeclMap.remove(decl);
  }
  public boolean varDeclsComputed() {
    return _varDeclMap != null;
  }
  public VarDeclMap localVarDeclMap() {
    if(!varDeclsComputed())
      throw new InternalCompilerException("Cannot invoke localVarDeclMap when VarDecl's has not been computed on scope " + pp());
    return _varDeclMap;
  }
  public Collection<VarDecl> getVarDecls() {
    if(_varDeclMap == null)
      throw new InternalCompilerException(this, "VarDecl's has not been computed on this scope: " + pp());
    return _varDeclMap.values();
  }
  /**
   * Filled by mapVarDeclToUses; until then the use methods below cannot work, and a declaration
   * with no entry gives null from getVarUses.
   */
  Map<VarDecl, Collection<VarName>> _varDecl2UsesMap;
  public Collection<VarName> getVarUses(VarDecl decl) {
    return _varDecl2UsesMap.get(decl);
  }
  /**
   * Both the declaration's entry and the use must exist or an InternalCompilerException is thrown;
   * an entry whose uses become empty is kept.
   */
  public void removeUse(VarDecl decl, VarName use) {
    if(!_varDecl2UsesMap.containsKey(decl))
      throw new InternalCompilerException(this, "VarDecl has no uses computed on this scope: " + pp());
    Collection<VarName> uses = _varDecl2UsesMap.get(decl);
    if(!uses.contains(use))
      throw new InternalCompilerException(this, "VarDecl " + decl + " has no use " + use);
    uses.remove(use);
  }
  /**
   * Creates the use collection for a declaration the first time one of its uses is added.
   */
  public void addUse(VarDecl decl, VarName use) {
    assert decl != null;
    assert use != null;
    assert _varDecl2UsesMap != null;
    if(!_varDecl2UsesMap.containsKey(decl))
      _varDecl2UsesMap.put(decl, AdaptiveSet.create());
    Collection<VarName> uses = _varDecl2UsesMap.get(decl);
    uses.add(use);
  }
  /**
   * Lets the superclass prune first, then keeps only declarations that have uses, appends the rest
   * to removed and rebuilds the map from the kept ones in their existing order.
   */
  public void removeUnusedVarDeclsHelp(Collection<VarDecl> removed) {
    super.removeUnusedVarDecls(removed);
    ArrayList<VarDecl> usedDecls = new ArrayList<>();
    for (VarDecl decl : getVarDecls()) {
      if(decl.hasUses())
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
   * The incoming map may contain declarations from nested scopes. Only an entry whose key is the
   * very object this scope declares under that name is kept, so a same-named declaration of
   * another scope is not mixed in. The use collections are stored as given, and the whole map
   * still goes to the superclass.
   */
  public void mapVarDeclToUses(Map<VarDecl, Collection<VarName>> map) {
    _varDecl2UsesMap = StatsMap.wrap("ASTNode.mapVarDeclsToUses",new LinkedHashMap<>());
    for (Map.Entry<VarDecl, Collection<VarName>> entry : map.entrySet()) {
      VarDecl decl = entry.getKey();
      VarDecl decl2 = localVarDeclMap().get(decl.getName());
      if(decl == decl2)
        _varDecl2UsesMap.put(decl, entry.getValue());
    }
    super.mapVarDeclToUses(map);
  }
  /**
   * Searches the local names first and falls back to the superclass only when none matches.
   */
  public Option<VarDecl> topdownSearchVarDecl(String var) {
    for(VarDecl d : getVarDecls()) {
      if(d.getName().equals(var))
        return Option.some(d);
    }
    return super.topdownSearchVarDecl(var);
  }
  /**
   * At this scope's own level it searches the local declarations and then lookupVarName; for a
   * higher requested level it skips the local ones; for a lower level it returns none. Example: a
   * scope at level 1 asked for level 0 returns none.
   */
  public Option<VarDecl> findVarDecl(String name, int level) {
    assert name != null;
    assert level >= 0;
    if(level()==level) {
      for(VarDecl d : getVarDecls()) {
        if(d.getName().equals(name))
          return Option.some(d);
      }
      return this.lookupVarName(name, level);
    }
    else if(level() < level) {
      return this.lookupVarName(name, level);
    }
    return Option.none();
  }
  /**
   * Discards every predicate registered on this scope.
   */
  public void clearPredicates() {
    _predicateMaps = StatsMap.wrap("Scope._predicateMaps",new LinkedHashMap<>());
  }
  /**
   * Prepares an empty global and local map for every level from 0 to the program's maximum level,
   * e.g. keys 0, 1 and 2 for maximum level 2, then runs the two-map pass.
   */
  public void registerPredicates() {
    Map<Integer, Map<String, Predicate>> globalMap = StatsMap.wrap("Scope.registerPredicates.global",new LinkedHashMap<>());
    Map<Integer, Map<String, PredicateVariable>> localMap = StatsMap.wrap("Scope.registerPredicates.local",new LinkedHashMap<>());
    Program prog = getProgram();
    int maxLevel = prog.maxLevel();
    for(int level=0; level <= maxLevel; level++) {
      globalMap.put(level, StatsMap.wrap("Scope.registerPredicates.global.entry",new LinkedHashMap<>()));
      localMap.put(level, StatsMap.wrap("Scope.registerPredicates.local.entry",new LinkedHashMap<>()));
    }
    registerPredicates(globalMap, localMap);
  }
  /**
   * After the superclass fills the maps, each collected predicate variable whose level is exactly
   * one below this scope and whose scope is this node is registered here. It is removed through
   * the iterator so no other scope registers it again. Example: scope level 2, variable level 1,
   * since 1+1 == 2.
   */
  public void registerPredicates(Map<Integer, Map<String, Predicate>> globalMap, Map<Integer, Map<String, PredicateVariable>> localMap) {
    assert globalMap != null;
    assert localMap != null;
    super.registerPredicates(globalMap, localMap);
    for (Map<String, PredicateVariable> map : localMap.values()) {
      Set<Map.Entry<String, PredicateVariable>> entries = map.entrySet();
      Iterator<Map.Entry<String, PredicateVariable>> it = entries.iterator();
      while (it.hasNext()) {
        Map.Entry<String, PredicateVariable> entry = it.next();
        PredicateVariable pv = entry.getValue();
        if (pv.getLevel().isSome() && pv.getLevel().unwrap()+1 == getLevel() && pv.scope() == this) {
          registerPredicate(pv);
          it.remove();
        }
      }
    }
  }
  /**
   * Removes the local declarations from all three sets of the superclass result, so variables
   * declared in this scope are not reported outward as bound, always bound or unbound; with no
   * declarations the result is returned unchanged.
   */
  public BoundSet findBoundVars(boolean polarity) {
    BoundSet s = super.findBoundVars(polarity);
    Collection<VarDecl> vars = getVarDecls();
    if (vars.size() > 0) {
      SetAccumulator<VarDecl> bound = SetAccumulator.make(s.bound()).subtract(vars);
      SetAccumulator<VarDecl> alwaysBound = SetAccumulator.make(s.alwaysBound()).subtract(vars);
      SetAccumulator<VarDecl> unbound = SetAccumulator.make(s.unbound()).subtract(vars);
      s = new BoundSet(bound.asSet(), alwaysBound.asSet(), unbound.asSet());
    }
    return s;
  }
  public Option<Predicate> lookupPredicate(String name, int level) {
    return lookupPredicate(name, level, true);
  }
  /**
   * Tries this scope and then each enclosing predicate scope in turn, passing create along, so any
   * scope on the way may create a predicate variable.
   */
  public Option<Predicate> lookupPredicate(String name, int level, boolean create) {
    assert name != null;
    assert level >= 0;
    Option<Predicate> optPred = this.findPredicate(name, level, create);
    if (optPred.isNone()) {
      Option<PredicateScope> optScope = enclosingPredicateScope();
      if (optScope.isSome())
        optPred = optScope.unwrap().lookupPredicate(name, level, create);
    }
    return optPred;
  }
  /**
   * Returns a new outer map of read-only views; the inner views reflect later registrations at
   * existing levels, but a level added later does not appear.
   */
  public Map<Integer, Map<String, Predicate>> getAllPredicateMaps() {
    Map<Integer, Map<String, Predicate>> maps = StatsMap.wrap("PredicateScope.getAllPredicateMaps",new LinkedHashMap<>());
    for (Map.Entry<Integer, Map<String, Predicate>> entry : _predicateMaps.entrySet())
      maps.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
    return Collections.unmodifiableMap(maps);
  }
  /**
   * Gives a read-only view of the level's map, or an empty map for a level with no registrations.
   */
  public Map<String, Predicate> getPredicateMap(int level) {
    assert level >= 0;
    if (_predicateMaps.containsKey(level))
      return Collections.unmodifiableMap(_predicateMaps.get(level));
    else
      return Collections.emptyMap();
  }
  /**
   * The name must be non-empty by assertion.
   */
  public boolean isPredicateRegistered(String name, int level) {
    assert name != null && name.length() > 0;
    assert level >= 0;
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      if (map.containsKey(name))
        return true;
    }
    return false;
  }
  public Option<Predicate> getPredicate(String name, int level) {
    assert name != null;
    assert level >= 0;
    Map<String, Predicate> map = getPredicateMap(level);
    if (map.containsKey(name))
      return Option.some(map.get(name));
    else
      return Option.none();
  }
  /**
   * Registering the same instance again under a name is a no-op, while a different instance under
   * a taken name at that level throws. The level's map is created on first use. A concrete
   * predicate takes its display name from the program's display-name map when that map has its
   * name.
   */
  public void registerPredicate(Predicate p, int level) {
    assert p != null;
    assert level >= 0;
    ASTNode node = this;
    assert !(p instanceof PredicateVariable) || !(node instanceof Program || node instanceof CompilationUnit);
    String name = p.getName();
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      if (map.containsKey(name)) {
        if (map.get(name) != p) {
          throw new InternalCompilerException(this, "A predicate with the name \"" + name + "\" (" + map.get(name).getClass() + ":" + System.identityHashCode(map.get(name)) + ") has already been registered at level " + level + " on " + this + " (" + System.identityHashCode(this) + ")!");
        }
      } else {
        map.put(name, p);
      }
    } else {
      Map<String, Predicate> map = StatsMap.wrap("PredicateScope.registerPredicate",new LinkedHashMap<>());
      map.put(name, p);
      _predicateMaps.put(level, map);
    }
    if (p instanceof ConcretePredicate) {
      Program prog = getProgram();
      if (prog.getPredicateDisplayNameMap().containsKey(p.getName())) {
        String displayName = prog.getPredicateDisplayNameMap().get(p.getName());
        ((ConcretePredicate)p).setDisplayName(displayName);
      }
    }
  }
  /**
   * A predicate with a fixed level is registered only at that level; the loop below covers levels
   * 0 to the program's maximum inclusive.
   */
  public void registerPredicate(Predicate p) {
    assert p != null;
    Option<Integer> optLevel = p.getLevel();
    if (optLevel.isSome()) {
      int level = optLevel.unwrap();
      assert level >= 0;
      registerPredicate(p, level);
    } else {
      // No fixed level: register at every level of the program
      int maxLevel = getProgram().maxLevel();
      for (int level=0; level <= maxLevel; level++)
        registerPredicate(p, level);
    }
  }
  /**
   * Mirrors registerPredicate for choosing the levels.
   */
  public void unregisterPredicate(Predicate p) {
    assert p != null;
    Option<Integer> optLevel = p.getLevel();
    if (optLevel.isSome()) {
      int level = optLevel.unwrap();
      assert level >= 0;
      unregisterPredicate(p, level);
    } else {
      // No fixed level: unregister from every level of the program
      int maxLevel = getProgram().maxLevel();
      for (int level=0; level <= maxLevel; level++)
        unregisterPredicate(p, level);
    }
  }
  /**
   * Removes by name, so whatever predicate holds that name at that level is removed, even a
   * different instance; an unknown level is ignored.
   */
  public void unregisterPredicate(Predicate p, int level) {
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      map.remove(p.getName());
    }
  }
  /**
   * Runs three profiled phases, each enter paired with an exit. It first sets ref modes from the
   * program's ref-mode maps for every level, which covers every entry of those maps and not only
   * this scope's predicates. Then it collects this scope's predicates into an insertion-ordered
   * set, so one registered at several levels is initialized once. Finally it initializes each.
   */
  public void initializeScopePredicates(Program prog, int maxLevel) {
    Object refModeToken = CompilerOptions.getProfiler().enter("determineRefModes");
    for (int level=0; level <= maxLevel; level++) {
      Map<Predicate, Collection<Predicate>> refModeMap = prog.getRefModeMap(level);
      for (Map.Entry<Predicate, Collection<Predicate>> entry : refModeMap.entrySet())
        entry.getKey().setRefModes(entry.getValue());
    }
    CompilerOptions.getProfiler().exit(refModeToken);
    Object mapCopyToken = CompilerOptions.getProfiler().enter("mapCopy");
    Collection<Predicate> preds = StatsSet.wrap("PredicateScope.initializeScopePredicates",new LinkedHashSet<>());
    for (Map<String, Predicate> map : _predicateMaps.values()) {
      preds.addAll(map.values());
    }
    CompilerOptions.getProfiler().exit(mapCopyToken);
    Object initToken = CompilerOptions.getProfiler().enter("initializeScopePredicates");
    for (Predicate p : preds)
      prog.initializePredicate(p);
    CompilerOptions.getProfiler().exit(initToken);
  }
  /**
   * Unlike initializeScopePredicates this does not remove duplicates, so a predicate registered at
   * several levels is frozen once per level.
   */
  public void freezePredicateTypes(AssumedArgumentTypes argTypes) {
    Object freezeToken = CompilerOptions.getProfiler().enter("PredicateScope.freezePredicateTypes");
    for (Map<String, Predicate> map : _predicateMaps.values()) {
      for (Predicate p : map.values())
        getProgram().freezePredicateTypes(p, argTypes);
    }
    CompilerOptions.getProfiler().exit(freezeToken);
  }
  public With() {
  }
  public void init$Children() {
    children = new ASTNode[2];
  }
  /**
   * The formula goes in slot 0 and the expression in slot 1, the indices every accessor below
   * relies on.
   */
  public With(Formula p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  protected int numChildren() {
    return 2;
  }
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
  public void setExpr(Expr node) {
    setChild(node, 1);
  }
  public Expr getExpr() {
    return (Expr)getChild(1);
  }
  public Expr getExprNoTransform() {
    return (Expr)getChildNoTransform(1);
  }
  public boolean isAtomicExpr() {
    state();
    return getExpr().isAtomicExpr();
  }
  public boolean requiresLifting() {
    state();
    return false;
  }
  /**
   * Example: expression x with formula p(x) prints as "(x with (p(x)))".
   */
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    sb.append("(");
    getExpr().pp(sb, verbose);
    sb.append(" with (");
    getFormula().pp(sb, verbose);
    sb.append("))");
    return sb;
  }
  /**
   * The delta modifier comes from the expression, while isDelta below asks the formula.
   */
  public Delta getDeltaModifier() {
    state();
    return getExpr().getDeltaModifier();
  }
  public boolean isDelta() {
    state();
    return getFormula().isDelta();
  }
  /**
   * The result is the expression's type; the formula does not affect it. It is kept only when the
   * node is final and no boundary was crossed while computing, otherwise each call recomputes.
   */
  protected boolean inferredType_computed = false;
  protected InferenceResult inferredType_value;
  public InferenceResult inferredType() {
    if(inferredType_computed) {
        return inferredType_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    inferredType_value = inferredType_compute();
    if(isFinal && num == state().boundariesCrossed) inferredType_computed = true;
    return inferredType_value;
  }
  private InferenceResult inferredType_compute() {
    return getExpr().inferredType();
  }
  /**
   * The visited field holds the circle index of the last evaluation. The per-VarDecl maps hold an
   * in-progress CircularValue while iterating and a plain Boolean once the value is final.
   */
  protected int isBound_visited = -1;
  protected boolean isBound_computed = false;
  protected boolean isBound_initialized = false;
  protected boolean isBound_value;
  protected java.util.Map hasDeclaredType_VarDecl_values;
  protected java.util.Map isBound_VarDecl_values;
  // Circular attribute: iterated from false until the value no longer changes
  public boolean isBound() {
    if (isBound_computed) {
      return isBound_value;
    }
    ASTNode$State state = state();
    if (!isBound_initialized) {
      isBound_initialized = true;
      isBound_value = false;
    }
    // The first caller outside any cycle drives the iteration, repeating until no attribute in the
    // cycle changes. It then either runs one LAST_CYCLE pass so every participant stores its final
    // value, or, when the result cannot be kept, a RESET_CYCLE pass so every participant discards
    // its approximation.
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      do {
        isBound_visited = state.CIRCLE_INDEX;
        state.CHANGE = false;
        boolean new_isBound_value = isBound_compute();
        if ((new_isBound_value!=isBound_value))
          state.CHANGE = true;
        isBound_value = new_isBound_value;
        state.CIRCLE_INDEX++;
      } while (state.CHANGE);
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
    // Inside a cycle each node evaluates at most once per circle index; a repeated request in the
    // same round gets the current approximation.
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
      if ((new_isBound_value!=isBound_value))
        state.CHANGE = true;
      isBound_value = new_isBound_value;
      return isBound_value;
    }
    return isBound_value;
  }
  /**
   * Starting from false, the value simply follows the expression's isBound.
   */
  private boolean isBound_compute() {
    return getExpr().isBound();
  }
  // Circular attribute per VarDecl: iterated from false until the value no longer changes
  public boolean hasDeclaredType(VarDecl decl) {
    // A Boolean entry means the value for this declaration is already final and is returned at
    // once.
    Object _parameters = decl;
    if(hasDeclaredType_VarDecl_values == null) hasDeclaredType_VarDecl_values = new LinkedHashMap<>(4);
    java.util.Map _map = hasDeclaredType_VarDecl_values;
    ASTNode$State.CircularValue _value;
    if(_map.containsKey(_parameters)) {
      Object _o = _map.get(_parameters);
      if(!(_o instanceof ASTNode$State.CircularValue)) return ((Boolean)_o).booleanValue();
      _value = (ASTNode$State.CircularValue)_o;
    }
    else {
      _value = new ASTNode$State.CircularValue();
      _map.put(_parameters, _value);
      _value.value = false;
    }
    ASTNode$State state = state();
    boolean _value_copy;
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      do {
        _value.visited = new Integer(state.CIRCLE_INDEX);
        state.CHANGE = false;
        _value_copy = hasDeclaredType_compute(decl);
        if (_value_copy!=((Boolean)_value.value).booleanValue()) {
          state.CHANGE = true;
          _value.value = _value_copy;
        }
        state.CIRCLE_INDEX++;
      } while (state.CHANGE);
      if(isFinal && num == state().boundariesCrossed) {
        _map.put(_parameters, _value_copy);
        state.LAST_CYCLE = true;
        hasDeclaredType_compute(decl);
        state.LAST_CYCLE = false;
      }
      else {
        _map.remove(_parameters);
        state.RESET_CYCLE = true;
        hasDeclaredType_compute(decl);
        state.RESET_CYCLE = false;
      }
      state.IN_CIRCLE = false;
      return _value_copy;
    }
    // Nested call during another node's iteration: evaluates once per round and records a change
    // so the outer loop runs again.
    if (!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
      _value.visited = new Integer(state.CIRCLE_INDEX);
      _value_copy = hasDeclaredType_compute(decl);
      if (state.LAST_CYCLE) {
        _map.put(_parameters, _value_copy);
      }
      if(state.RESET_CYCLE) {
        _map.remove(_parameters);
      }
      else if (_value_copy!=((Boolean)_value.value).booleanValue()) {
        state.CHANGE = true;
        _value.value = _value_copy;
      }
      return _value_copy;
    }
    return ((Boolean)_value.value).booleanValue();
  }
  /**
   * True as soon as any use of the declaration as a variable has a declared type; a declaration
   * with no such uses gives false.
   */
  private boolean hasDeclaredType_compute(VarDecl decl) {
    for(VarName use : decl.usesAsVar()) {
      if(use.hasDeclaredType())
        return true;
    }
    return false;
  }
  /**
   * Collects the distinct predicates of all levels in registration order, into a new set the
   * caller may change.
   */
  public Collection<Predicate> getAllPredicates() {
    state();
    Collection<Predicate> predicates = StatsSet.wrap("Scope.getAllPredicates",new LinkedHashSet<>());
    for (Map<String, Predicate> map : _predicateMaps.values()) {
      predicates.addAll(map.values());
    }
    return predicates;
  }
  // Circular attribute per VarDecl: iterated from false until the value no longer changes
  public boolean isBound(VarDecl decl) {
    Object _parameters = decl;
    if(isBound_VarDecl_values == null) isBound_VarDecl_values = new LinkedHashMap<>(4);
    java.util.Map _map = isBound_VarDecl_values;
    ASTNode$State.CircularValue _value;
    if(_map.containsKey(_parameters)) {
      Object _o = _map.get(_parameters);
      if(!(_o instanceof ASTNode$State.CircularValue)) return ((Boolean)_o).booleanValue();
      _value = (ASTNode$State.CircularValue)_o;
    }
    else {
      _value = new ASTNode$State.CircularValue();
      _map.put(_parameters, _value);
      _value.value = false;
    }
    ASTNode$State state = state();
    boolean _value_copy;
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      do {
        _value.visited = new Integer(state.CIRCLE_INDEX);
        state.CHANGE = false;
        _value_copy = isBound_compute(decl);
        if (_value_copy!=((Boolean)_value.value).booleanValue()) {
          state.CHANGE = true;
          _value.value = _value_copy;
        }
        state.CIRCLE_INDEX++;
      } while (state.CHANGE);
      if(isFinal && num == state().boundariesCrossed) {
        _map.put(_parameters, _value_copy);
        state.LAST_CYCLE = true;
        isBound_compute(decl);
        state.LAST_CYCLE = false;
      }
      else {
        _map.remove(_parameters);
        state.RESET_CYCLE = true;
        isBound_compute(decl);
        state.RESET_CYCLE = false;
      }
      state.IN_CIRCLE = false;
      return _value_copy;
    }
    if (!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
      _value.visited = new Integer(state.CIRCLE_INDEX);
      _value_copy = isBound_compute(decl);
      if (state.LAST_CYCLE) {
        _map.put(_parameters, _value_copy);
      }
      if(state.RESET_CYCLE) {
        _map.remove(_parameters);
      }
      else if (_value_copy!=((Boolean)_value.value).booleanValue()) {
        state.CHANGE = true;
        _value.value = _value_copy;
      }
      return _value_copy;
    }
    return ((Boolean)_value.value).booleanValue();
  }
  /**
   * Membership in boundVars, which is itself circular, so this joins the same fixpoint.
   */
  private boolean isBound_compute(VarDecl decl) {
    return boundVars().contains(decl);
  }
  protected int boundVars_visited = -1;
  protected boolean boundVars_computed = false;
  protected boolean boundVars_initialized = false;
  protected Set<VarDecl> boundVars_value;
  // Circular attribute: iterated from the empty set until the value no longer changes
  public Set<VarDecl> boundVars() {
    if (boundVars_computed) {
      return boundVars_value;
    }
    ASTNode$State state = state();
    if (!boundVars_initialized) {
      boundVars_initialized = true;
      boundVars_value = Collections.emptySet();
    }
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      do {
        boundVars_visited = state.CIRCLE_INDEX;
        state.CHANGE = false;
        Set<VarDecl> new_boundVars_value = boundVars_compute();
        if ((new_boundVars_value==null&&boundVars_value!=null)||(new_boundVars_value!=null&&!new_boundVars_value.equals(boundVars_value)))
          state.CHANGE = true;
        boundVars_value = new_boundVars_value;
        state.CIRCLE_INDEX++;
      } while (state.CHANGE);
      if (isFinal && num == state().boundariesCrossed) {
        boundVars_computed = true;
        state.LAST_CYCLE = true;
        boundVars_compute();
        state.LAST_CYCLE = false;
      } else {
        state.RESET_CYCLE = true;
        boundVars_compute();
        state.RESET_CYCLE = false;
        boundVars_computed = false;
        boundVars_initialized = false;
      }
      state.IN_CIRCLE = false;
      return boundVars_value;
    }
    if (boundVars_visited != state.CIRCLE_INDEX) {
      boundVars_visited = state.CIRCLE_INDEX;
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
      if ((new_boundVars_value==null&&boundVars_value!=null)||(new_boundVars_value!=null&&!new_boundVars_value.equals(boundVars_value)))
        state.CHANGE = true;
      boundVars_value = new_boundVars_value;
      return boundVars_value;
    }
    return boundVars_value;
  }
  /**
   * Takes the polarity from the first declaration only and keeps the always-bound variables that
   * are declared here. Example: declarations {x, y} and always bound {x, z} give {x}. With no
   * declarations the union is not computed at all.
   */
  private Set<VarDecl> boundVars_compute() {
    Collection<VarDecl> vars = getVarDecls();
    if (vars.size() == 0)
      return Collections.emptySet();
    boolean polarity = vars.iterator().next().isPositive();
    BoundSet bset = unionBoundVars(this, polarity);
    Set<VarDecl> allBound = bset.alwaysBound();
    Set<VarDecl> result = SetAccumulator.make(allBound).intersect(vars).asSet();
    return result;
  }
  public boolean hasSolitaryUsage(VarDecl var) {
    state();
    return findSolitaryUsage(var).equals(VariableUsage.SOLITARY);
  }
  protected boolean varsInScope_computed = false;
  protected Collection<VarDecl> varsInScope_value;
  /**
   * Asks the parent for the variables visible here, with this as the caller, and caches under the
   * same rule as inferredType.
   */
  public Collection<VarDecl> varsInScope() {
    if(varsInScope_computed) {
        return varsInScope_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    varsInScope_value = getParent().Define_Collection_VarDecl__varsInScope(this, null);
    if(isFinal && num == state().boundariesCrossed) varsInScope_computed = true;
    return varsInScope_value;
  }
  /**
   * The expression is in rule-head position only if this node is and the expression needs no
   * lifting; the formula takes this node's own value, and any other caller is answered by the
   * parent.
   */
  public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      return ruleHead() && !getExpr().requiresLifting();
    }
    else
    
    if (caller == getFormulaNoTransform()) {
      return ruleHead();
    }
    else { return getParent().Define_boolean_ruleHead(this, caller); }
  }
  /**
   * Both children take this node's own syntactic rule-head value unchanged.
   */
  public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      return syntacticRuleHead();
    }
    else
    
    if (caller == getFormulaNoTransform()) {
      return syntacticRuleHead();
    }
    else { return getParent().Define_boolean_syntacticRuleHead(this, caller); }
  }
  /**
   * Same pattern as ruleHead: lifting keeps the expression out of the constraint conclusion.
   */
  public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      return inConstraintConclusion() && !getExpr().requiresLifting();
    }
    else
    
    if (caller == getFormulaNoTransform()) {
      return inConstraintConclusion();
    }
    else { return getParent().Define_boolean_inConstraintConclusion(this, caller); }
  }
  /**
   * Every child sees no enclosing hierarchical node, whichever child asks.
   */
  public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
    int childIndex = this.getIndexOfChild(caller);
    {
          return Option.none();
      }
  }
  /**
   * Any child resolves names through findVarDecl on this node, so the local declarations are
   * visible in both the formula and the expression.
   */
  public Option<VarDecl> Define_Option_VarDecl__lookupVarName(ASTNode caller, ASTNode child, String name, int level) {
    int childIndex = this.getIndexOfChild(caller);
    {
          assert name != null;
          assert level >= 0;
          return findVarDecl(name, level);
      }
  }
  /**
   * The expression counts as positive when this node is positive or when the expression requires
   * lifting; the formula takes this node's value.
   */
  public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      return isPositive() || getExpr().requiresLifting();
    }
    else
    
    if (caller == getFormulaNoTransform()) {
      return isPositive();
    }
    else { return getParent().Define_boolean_isPositive(this, caller); }
  }
  /**
   * The expression inherits this node's binding context; the formula gets the value the parent
   * gives this node.
   */
  public boolean Define_boolean_inBindingContext(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      return inBindingContext();
    }
    else { return getParent().Define_boolean_inBindingContext(this, caller); }
  }
  /**
   * The expression is never inside a signature; the formula gets the value the parent gives this
   * node.
   */
  public boolean Define_boolean_insideSignature(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      return false;
    }
    else { return getParent().Define_boolean_insideSignature(this, caller); }
  }
  /**
   * Predicate lookups from a child start at this scope and create predicate variables when needed.
   */
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level) {
    int childIndex = this.getIndexOfChild(caller);
    {
          assert name != null;
          assert level >= 0;
          return lookupPredicate(name, level, true);
      }
  }
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level, boolean create) {
    int childIndex = this.getIndexOfChild(caller);
    {
            assert name != null;
            assert level >= 0;
            return lookupPredicate(name, level, create);
        }
  }
  /**
   * Children see the variables visible at this node plus the local declarations, in a set that
   * keeps insertion order and drops duplicates.
   */
  public Collection<VarDecl> Define_Collection_VarDecl__varsInScope(ASTNode caller, ASTNode child) {
    int childIndex = this.getIndexOfChild(caller);
    {
      Collection<VarDecl> decls = StatsSet.wrap("Scope.varsInScope",new LinkedHashSet<>(varsInScope()));
      decls.addAll(getVarDecls());
      return decls;
    }
  }
  /**
   * True if the predicate is registered here at that level, otherwise the inherited answer from
   * outer scopes decides.
   */
  public boolean Define_boolean_predicateRegistered(ASTNode caller, ASTNode child, String name, int level) {
    int childIndex = this.getIndexOfChild(caller);
    {
      return isPredicateRegistered(name, level) || predicateRegistered(name, level);
    }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
