/*
 * A Conditional is an expression node that pairs an expression (child 1) with a condition formula
 * (child 0) and prints as "(expr where condition)". It also acts as a scope. It keeps a
 * name-to-declaration map, a declaration-to-uses map and per-level predicate maps, and it resolves
 * variables and predicates against these tables before handing the lookup to enclosing nodes.
 * Inferred type, varsInScope and the circular attributes isBound, hasDeclaredType and boundVars
 * are cached on the node and shared through the ASTNode$State flags during fixpoint rounds.
 * flushCache and clone clear these caches. The declaration map must be set through setVarDecls
 * before the declaration queries run, or they throw InternalCompilerException.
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

public class Conditional extends Expr implements Cloneable, Scope, PredicateScope {
  /**
   * Declarations owned by this scope. The field stays null until one of the setVarDecls overloads
   * runs. varDeclsComputed tests for null, and addVarDecl, removeVarDecl, localVarDeclMap and
   * getVarDecls throw while it is null.
   */
  VarDeclMap _varDeclMap;
  /**
   * Uses per declaration, filled by mapVarDeclToUses and edited by addUse and removeUse. The field
   * is null until mapVarDeclToUses runs, so getVarUses, removeUse and addUse depend on that call
   * having happened first.
   */
  Map<VarDecl, Collection<VarName>> _varDecl2UsesMap;

  /**
   * Flushes the cached attribute values of this node.
   */
  public void flushCache() {
    // Resets every cached attribute so the next query recomputes it. The per-declaration maps are
    // set to null and are rebuilt lazily on the next hasDeclaredType or isBound(VarDecl) call.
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

  public Conditional clone() throws CloneNotSupportedException {
    // super.clone copies every field, cached attribute values included. They are cleared here so
    // the copy recomputes them for its own position in the tree. The scope tables (_varDeclMap,
    // _varDecl2UsesMap, _predicateMaps) are left as they are, so the clone refers to the same map
    // objects as the original.
    Conditional node = (Conditional) super.clone();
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

  public Conditional copy() {
    try {
      Conditional node = clone();
      // The copy starts detached. The child array is cloned so that setChild on the copy writes
      // into its own array, but the child nodes themselves are still shared until fullCopy
      // replaces them.
      node.parent = null;
      if(children != null) {
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }

  /**
   * Create a deep copy of the AST subtree at this node.
   * The copy is dangling, i.e. has no parent.
   */
  public Conditional fullCopy() {
    Conditional tree = copy();
    if (children != null) {
      // Each non-null child slot is replaced by that child's own deep copy, at the same index.
      // Null slots stay null in the copy.
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = children[i];
        if (child == null) {
          continue;
        }
        child = child.fullCopy();
        tree.setChild(child, i);
      }
    }
    return tree;
  }

  @Override
  public void dumpTree(StringBuilder b, String indent) {
    b.append(indent+dumpString()+"\n");
    // The expression is dumped before the condition, although the condition is child 0. The
    // declarations follow at this node's indent.
    this.getExprNoTransform().dumpTree(b, indent+"  ");
    this.getConditionNoTransform().dumpTree(b, indent+"  ");
    dumpVarDecls(b, getVarDecls(), indent);
  }

  boolean canEquiv(Object that) {
    // Any Conditional may be compared; equiv performs the structural check.
    return that instanceof Conditional;
  }

  public boolean equiv(Object that) {
    if (!(that instanceof Conditional))
      return false;
    Conditional c = (Conditional)that;
    // Two Conditionals are equivalent only when the superclass check passes and both the
    // conditions and the expressions are equivalent.
    return super.equiv(c) && this.getCondition().equiv(c.getCondition()) && this.getExpr().equiv(c.getExpr());
  }
  /**
   * Applies the substitution to the condition and the expression.
   */
  public Conditional substitute(LegacySubstitution sub) {
    // Substitutes in place and returns this. The substituted results are stored back through the
    // setters, because substitution may return a different node than it was given.
    setCondition(getCondition().substitute(sub));
    setExpr(getExpr().substitute(sub));
    return this;
  }

  public void flushInferredType() {
    inferredType_computed = false;
    inferredType_value = null;
  }

  public boolean checkNormalizedTree() {
    // Prints the parent subtree to standard error and reports false, so a normalized-tree check
    // fails whenever a Conditional is still present.
    System.err.println("Conditional is in tree:\n" + getParent().dumpTree());
    return false;
  }

  public int structHash() {
    // The hash folds class, condition and expression in that order with seed 233 and multiplier
    // 103. For class hash c, condition hash h1 and expression hash h2, it computes ((23999 + c) *
    // 103 + h1) * 103 + h2, with int overflow wrapping.
    int result = 233;
    result = 103 * result + getClass().hashCode();
    result = 103 * result + getCondition().structHash();
    result = 103 * result + getExpr().structHash();
    return result;
  }
  /**
   * Applies the substitution to the condition and the expression.
   */
  public Conditional substitute(Substitution sub) {
    setCondition(getCondition().substitute(sub));
    setExpr(getExpr().substitute(sub));
    return this;
  }
  // //
  // The following methods implement requirements of the Scope interface
  // of the parser.
  // //

  public void collectVarUses() {
    // Collects the variable uses of this subtree at this node's level into one map.
    // mapVarDeclToUses then keeps the entries for this scope's own declarations and passes the
    // whole map on to the superclass.
    Map<VarDecl, Collection<VarName>> map = StatsMap.wrap("collectVarUses", new LinkedHashMap<VarDecl, Collection<VarName>>());
    collect(CollectVarUses.INSTANCE, map, this.level());
    mapVarDeclToUses(map);
  }

  /**
   * Maps each level to a map from predicate name to predicate. A level key appears only once
   * something has been registered at that level, and clearPredicates replaces the whole table.
   */
  private Map<Integer, Map<String, Predicate>> _predicateMaps = StatsMap.wrap("Conditional._predicateMaps",
      new LinkedHashMap<Integer, Map<String, Predicate>>());

  public boolean hasConditional() {
    {
        // True when the expression child reports a conditional. For example, if the expression is
        // itself a Conditional, its conditional() returns that node.
        if (this.getExpr().conditional() != null)
          return true;
        return false;
    }
  }

  public ASTNode getNode() { return this; }

  public Scope checkNoOtherVarDeclByName(String name, Scope thisScope) {
    // Returns null when asked about itself, or when its declarations are not yet set. It returns
    // this when it declares the name, unless the two scopes sit at the same level under a
    // disjunction. Otherwise the check continues in the superclass.
    if (this == thisScope) {
      return null;
    }
    if (_varDeclMap == null) {
      return null;
    }

    for (VarDecl decl : _varDeclMap.values()) {
      if (decl.getName().equals(name) && !ASTNode.sameLevelUnderDisjunction(this, thisScope))
        return this;
    }

    return super.checkNoOtherVarDeclByName(name, thisScope);
  }

  public void typeCheck() {
    // Type-checks the bound variables against the types of this scope's own declarations, with no
    // outer constraint supplied.
    StaticConstraint<VarDecl> innerTypes = this.varDeclTypes();
    typeCheckVarDecls(boundVars(), Option.<StaticConstraint<VarDecl>>none(), innerTypes);
  }

  public Option<Predicate> findPredicate(String name, int level, boolean create) {
    assert name != null;
    assert level >= 0;

    // Creation happens only when create is set, nothing is registered under the name, the scope is
    // not quoted, the scope's level is above 0 and the requested level is below it. For example,
    // in a scope at level 2, a request for P at level 1 needs a declaration P at level 2.
    Option<Predicate> optPred = getPredicate(name, level);
    if (create && optPred.isNone() && !isQuoted() && getLevel() > 0) {
      if (level < getLevel()) {
        Option<VarDecl> varDeclOpt = findPredicateVariable(name);
        if (varDeclOpt.isSome()) {
          VarDecl varDecl = varDeclOpt.unwrap();
          if (varDecl.level() == level + 1) {
            // Checks the declaring scope before creating anything, so a second PredicateVariable
            // is not built for a name that is already registered there. Registering a different
            // object under the same name and level would throw.
            optPred = varDecl.scope().getPredicate(name, level);
            if (optPred.isNone()) {
              Clause clause = this.<Clause>clauseOrEnclosingClause();
              PredicateVariable pv = PredicateVariable.newInstance(name, varDecl, clause);
              // Register the new predicate variable on the scope that declares it
              varDecl.scope().registerPredicate(pv);
              optPred = Option.<Predicate>some(pv);
            }
          }
        }
      }
    }

    return optPred;
  }

  public Option<VarDecl> findPredicateVariable(String name) {
    // Searches only this scope's own declarations, then continues in the superclass.
    // localVarDeclMap throws if the declarations are not yet set.
    VarDeclMap map = localVarDeclMap();
    if (map.containsKey(name)) {
      return Option.some(map.get(name));
    }

    return super.findPredicateVariable(name);
  }
  // //
  // The following methods implement requirements of the Scope interface
  // of the parser.
  // //

  public void setVarDecls(Map<String, VarDecl> decls) {
    // Only the map's values are used; the keys are ignored. The new VarDeclMap receives them in
    // the map's iteration order.
    VarDecl[] declArray = new VarDecl[decls.size()];
    declArray = decls.values().toArray(declArray);
    _varDeclMap = VarDeclMap.createMap(declArray);
  }

  public void setVarDecls(Collection<VarDecl> decls) {
    VarDecl[] declArray = new VarDecl[decls.size()];
    declArray = decls.toArray(declArray);
    // Replaces the declaration map with a new one built from the collection. Any earlier
    // VarDeclMap object is no longer referenced by this scope.
    _varDeclMap = VarDeclMap.createMap(declArray);
  }

  @Override
  public void setVarDecls(VarDeclMap declMap) {
    // Stores the given map itself, not a copy. Later addVarDecl and removeVarDecl calls on this
    // scope therefore change the caller's object too.
    _varDeclMap = declMap;
  }

  public void addVarDecl(VarDecl decl) {
    if (_varDeclMap == null)
      throw new InternalCompilerException(
          "Cannot invoke addVarDecl on Scope when VarDecl's have not been computed");

    // Duplicates are detected by name, not by identity. A second declaration with an existing name
    // is rejected even if it is a different object.
    if (_varDeclMap.containsKey(decl.getName()))
      throw new InternalCompilerException("Scope already contains VarDecl with name "
          + decl.getName());
    _varDeclMap.add(decl);
  }

  public void removeVarDecl(VarDecl decl) {
    if (_varDeclMap == null)
      throw new InternalCompilerException(
          "Cannot invoke removeVarDecl on Scope when VarDecl's have not been computed");

    _varDeclMap.remove(decl);
  }

  public boolean varDeclsComputed() {
    return _varDeclMap != null;
  }

  public VarDeclMap localVarDeclMap() {
    // Returns the live map, so changes made through the returned map show up in this scope.
    if (!varDeclsComputed()) {
      throw new InternalCompilerException(
          "Cannot invoke localVarDeclMap when VarDecl's has not been computed on scope " + pp());
    }
    return _varDeclMap;
  }

  public Collection<VarDecl> getVarDecls() {
    if (_varDeclMap == null)
      throw new InternalCompilerException(this, "VarDecl's has not been computed on this scope: "
          + pp());
    return _varDeclMap.values();
  }

  public Collection<VarName> getVarUses(VarDecl decl) {
    // Returns null for a declaration that has no entry. If mapVarDeclToUses has never run, the map
    // field is null and this call throws NullPointerException.
    return _varDecl2UsesMap.get(decl);
  }

  public void removeUse(VarDecl decl, VarName use) {
    // Both the declaration entry and the use must be present. Removing the same use twice
    // therefore throws on the second call.
    if (!_varDecl2UsesMap.containsKey(decl))
      throw new InternalCompilerException(this, "VarDecl has no uses computed on this scope: "
          + pp());

    Collection<VarName> uses = _varDecl2UsesMap.get(decl);
    if (!uses.contains(use))
      throw new InternalCompilerException(this, "VarDecl " + decl + " has no use " + use);

    uses.remove(use);
  }

  public void addUse(VarDecl decl, VarName use) {
    assert decl != null;
    assert use != null;
    assert _varDecl2UsesMap != null;

    // A declaration seen for the first time gets a new AdaptiveSet. Uses are added to a set, so
    // adding the same use twice keeps only one entry.
    if (!_varDecl2UsesMap.containsKey(decl))
      _varDecl2UsesMap.put(decl, AdaptiveSet.<VarName> create());
    Collection<VarName> uses = _varDecl2UsesMap.get(decl);
    uses.add(use);
  }

  public void removeUnusedVarDeclsHelp(Collection<VarDecl> removed) {
    // The superclass runs first, then this scope's declarations are split by hasUses. Unused ones
    // are appended to removed, and the declaration map is rebuilt from the used ones in their
    // original order.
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

  public void mapVarDeclToUses(Map<VarDecl, Collection<VarName>> map) {
    // Starts a fresh map on each call. An entry is kept only if the local declaration with the
    // same name is that very object, so a same-named declaration of another scope is not attached
    // here.
    _varDecl2UsesMap = StatsMap.wrap("ASTNode.mapVarDeclsToUses",
        new LinkedHashMap<VarDecl, Collection<VarName>>());
    for (Map.Entry<VarDecl, Collection<VarName>> entry : map.entrySet()) {
      VarDecl decl = entry.getKey();
      VarDecl decl2 = localVarDeclMap().get(decl.getName());
      if (decl == decl2)
        _varDecl2UsesMap.put(decl, entry.getValue());
    }
    // The full map, including entries this scope skipped, is passed on so the superclass can
    // assign the remaining uses.
    super.mapVarDeclToUses(map);
  }

  public Option<VarDecl> topdownSearchVarDecl(String var) {
    // Returns the first own declaration whose name matches; if none matches, the search continues
    // in the superclass.
    for (VarDecl d : getVarDecls()) {
      if (d.getName().equals(var)) {
        return Option.some(d);
      }
    }
    return super.topdownSearchVarDecl(var);
  }

  /**
   * Resolves a variable name at the given level. If this scope is at that level, its own
   * declarations are searched first; otherwise, or if nothing is found, the lookup continues
   * through lookupVarName. Levels below this scope's level yield no result.
   */
  public Option<VarDecl> findVarDecl(String name, int level) {
    assert name != null;
    assert level >= 0;

    /*
     * Attempt to find the variable among the declarations of this scope.
     */
    if (this.level() == level) {
      // For example, a scope at level 1 searches its own declarations for (x, 1), passes (x, 2)
      // straight to lookupVarName, and returns none for (x, 0).
      for (VarDecl d : getVarDecls()) {
        if (d.getName().equals(name)) {
          return Option.some(d);
        }
      }
      /*
       * Otherwise lookup the variable through the enclosing nodes.
       */
      return this.lookupVarName(name, level);
    } else if (this.level() < level) {
      /*
       * Requested level is higher than this scope. Lookup variable from the next scope.
       */
      return this.lookupVarName(name, level);
    }
    return Option.none();
  }

  public void clearPredicates() {
    // Replaces the table with a new empty one. Maps handed out earlier by getPredicateMap or
    // getAllPredicateMaps stay views of the old maps.
    _predicateMaps = StatsMap.wrap("Scope._predicateMaps",
        new LinkedHashMap<Integer, Map<String, Predicate>>());
  }

  public void registerPredicates() {
    // Create empty global and local maps for every level
    Map<Integer, Map<String, Predicate>> globalMap = StatsMap.wrap("Scope.registerPredicates.global", new LinkedHashMap<Integer, Map<String, Predicate>>());
    Map<Integer, Map<String, PredicateVariable>> localMap = StatsMap.wrap("Scope.registerPredicates.local", new LinkedHashMap<Integer, Map<String, PredicateVariable>>());
    Program prog = this.<Program>getProgram();
    int maxLevel = prog.maxLevel();
    for (int level = 0; level <= maxLevel; ++level) {
      globalMap.put(level, StatsMap.<String, Predicate>wrap("Scope.registerPredicates.global.entry", new LinkedHashMap<String, Predicate>()));
      localMap.put(level, StatsMap.<String, PredicateVariable>wrap("Scope.registerPredicates.local.entry", new LinkedHashMap<String, PredicateVariable>()));
    }
    registerPredicates(globalMap, localMap);
  }

  public void registerPredicates(Map<Integer, Map<String, Predicate>> globalMap, Map<Integer, Map<String, PredicateVariable>> localMap) {
    assert globalMap != null;
    assert localMap != null;

    // The superclass call runs first so that nested scopes can add their predicate variables to
    // localMap before this scan.
    super.registerPredicates(globalMap, localMap);

    // Scan predicate variables at this level for predicates in this scope
    for (Map<String, PredicateVariable> map : localMap.values()) {
      Set<Map.Entry<String, PredicateVariable>> entries = map.entrySet();
      Iterator<Map.Entry<String, PredicateVariable>> it = entries.iterator();
      while (it.hasNext()) {
        Map.Entry<String, PredicateVariable> entry = it.next();
        PredicateVariable pv = entry.getValue();
        if (pv.getLevel().isSome()) {
          if (pv.getLevel().unwrap() + 1 == this.getLevel()) {
            if (pv.scope() == this) {
              registerPredicate(pv);
              it.remove();
            }
          }
        }
      }
    }
  }

  public BoundSet findBoundVars(boolean polarity) {
    // The variables this scope declares are taken out of the inherited bound, always-bound and
    // unbound sets. With no declarations, the superclass result is returned unchanged.
    BoundSet s = super.findBoundVars(polarity);

    // Variables declared in this scope are removed from all three sets.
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
    // Predicate variables may be created during this lookup.
    return lookupPredicate(name, level, true);
  }

  /**
   * This method is used to resolve predicates. It first calls #findPredicate on this scope and,
   * if no predicate is found, continues with lookupPredicate on the enclosing predicate scope.
   */
  public Option<Predicate> lookupPredicate(String name, int level, boolean create) {
    assert name != null;
    assert level >= 0;

    // If neither this scope nor any enclosing predicate scope yields a predicate, the result is
    // none.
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
    // The outer map is a new read-only snapshot of the level keys. The inner maps are read-only
    // views of the live per-level maps, so later registrations at an existing level still show
    // through them.
    Map<Integer, Map<String, Predicate>> maps =
        StatsMap.wrap("PredicateScope.getAllPredicateMaps", new LinkedHashMap<Integer, Map<String, Predicate>>());
    for (Map.Entry<Integer, Map<String, Predicate>> entry : _predicateMaps.entrySet()) {
      maps.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
    }
    return Collections.unmodifiableMap(maps);
  }

  public Map<String, Predicate> getPredicateMap(int level) {
    assert level >= 0;
    // A level that has never been registered gives an empty read-only map rather than null.
    if (_predicateMaps.containsKey(level)) {
      return Collections.unmodifiableMap(_predicateMaps.get(level));
    }
    return Collections.emptyMap();
  }

  public boolean isPredicateRegistered(String name, int level) {
    assert name != null;
    // Empty names are rejected by assertion; a missing level map simply answers false.
    assert name.length() > 0;
    assert level >= 0;
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      if (map.containsKey(name)) {
        return true;
      }
    }
    return false;
  }

  public Option<Predicate> getPredicate(String name, int level) {
    assert name != null;
    assert level >= 0;
    // Reads through getPredicateMap, so an unregistered level yields none rather than failing.
    Map<String, Predicate> map = getPredicateMap(level);
    if (map.containsKey(name)) {
      return Option.some(map.get(name));
    }
    return Option.none();
  }

  public void registerPredicate(Predicate p, int level) {
    assert p != null;
    assert level >= 0;
    ASTNode node = this;
    // A PredicateVariable must not be registered on a Program or CompilationUnit node.
    assert !(p instanceof PredicateVariable) || !(node instanceof Program || node instanceof CompilationUnit);

    String name = p.getName();
    // Registering the same object again under a name is a no-op, while a different object under a
    // taken name at that level throws. A level with no map yet gets a new map.
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      if (map.containsKey(name)) {
        if (map.get(name) != p) {
          throw new InternalCompilerException(this, "A predicate with the name \"" + name + "\" (" + map.get(name).getClass() + ":" + System.identityHashCode(map.get(name)) + ") has already been registered at level " + level
              + " on " + this + " (" + System.identityHashCode(this) + ")!");
        }
      } else {
        map.put(name, p);
      }
    } else {
      Map<String, Predicate> map = StatsMap.wrap("PredicateScope.registerPredicate", new LinkedHashMap<String, Predicate>());
      map.put(name, p);
      _predicateMaps.put(level, map);
    }

    // Concrete predicates take their display name from the program's map when it has an entry.
    // This also happens on a repeated registration.
    if (p instanceof ConcretePredicate) {
      Program prog = this.<Program>getProgram();
      if (prog.getPredicateDisplayNameMap().containsKey(p.getName())) {
        String displayName = prog.getPredicateDisplayNameMap().get(p.getName());
        ((ConcretePredicate) p).setDisplayName(displayName);
      }
    }
  }

  public void registerPredicate(Predicate p) {
    assert p != null;
    // A predicate without a level is registered at every level from 0 to the program's maxLevel.
    Option<Integer> optLevel = p.getLevel();
    if (optLevel.isSome()) {
      int level = optLevel.unwrap();
      assert level >= 0;
      registerPredicate(p, level);
    } else {
      int maxLevel = this.<Program>getProgram().maxLevel();
      for (int level = 0; level <= maxLevel; ++level) {
        registerPredicate(p, level);
      }
    }
  }

  public void unregisterPredicate(Predicate p) {
    assert p != null;
    // Mirrors registerPredicate: a predicate without a level is removed from every level from 0 to
    // maxLevel.
    Option<Integer> optLevel = p.getLevel();
    if (optLevel.isSome()) {
      int level = optLevel.unwrap();
      assert level >= 0;
      unregisterPredicate(p, level);
    } else {
      int maxLevel = this.<Program>getProgram().maxLevel();
      for (int level = 0; level <= maxLevel; ++level) {
        unregisterPredicate(p, level);
      }
    }
  }

  public void unregisterPredicate(Predicate p, int level) {
    // Removes whatever is stored under the predicate's name, even if it is a different object. A
    // level with no map is ignored.
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      map.remove(p.getName());
    }
  }

  public void initializeScopePredicates(Program prog, int maxLevel) {

    //-- Set the reference modes of every predicate before the predicates are initialized.
    Object refModeToken = CompilerOptions.getProfiler().enter("determineRefModes");
    for (int level = 0; level <= maxLevel; ++level) {
      Map<Predicate, Collection<Predicate>> refModeMap = prog.getRefModeMap(level);
      for (Map.Entry<Predicate, Collection<Predicate>> entry : refModeMap.entrySet()) {
        entry.getKey().setRefModes(entry.getValue());
      }
    }
    CompilerOptions.getProfiler().exit(refModeToken);

    Object mapCopyToken = CompilerOptions.getProfiler().enter("mapCopy");

    // Predicates registered at several levels are gathered into one set, so each predicate is
    // initialized only once.
    Collection<Predicate> preds = StatsSet.wrap("PredicateScope.initializeScopePredicates", new LinkedHashSet<Predicate>());
    for (Map<String, Predicate> map : _predicateMaps.values()) {
      preds.addAll(map.values());
    }

    CompilerOptions.getProfiler().exit(mapCopyToken);

    Object initToken = CompilerOptions.getProfiler().enter("initializeScopePredicates");

    for (Predicate p : preds) {
      prog.initializePredicate(p);
    }

    CompilerOptions.getProfiler().exit(initToken);
  }

  public void freezePredicateTypes(AssumedArgumentTypes argTypes) {
    // Unlike initializeScopePredicates, this loop does not remove duplicates: a predicate
    // registered at several levels is passed to freezePredicateTypes once per level.
    Object token = CompilerOptions.getProfiler().enter("PredicateScope.freezePredicateTypes");

    for (Map<String, Predicate> map : _predicateMaps.values()) {
      for (Predicate p : map.values()) {
        getProgram().freezePredicateTypes(p, argTypes);
      }
    }

    CompilerOptions.getProfiler().exit(token);
  }

  public Conditional() {
    super();

  }

  /**
   * Initializes the child array to the correct size.
   */
  public void init$Children() {
    // Slot 0 holds the condition and slot 1 the expression; the getters and setters below rely on
    // this layout.
    children = new ASTNode[2];
  }

  public Conditional(Formula p0, Expr p1) {
    // The condition comes first and the expression second, matching the child slots.
    setChild(p0, 0);
    setChild(p1, 1);
  }

  /**
   * @return number of children
   */
  protected int numChildren() {
    return 2;
  }

  @Override
  public boolean mayHaveRewrite() {
    return false;
  }

  /**
   * Setter for child 0
   */
  public void setCondition(Formula node) {
    setChild(node, 0);
  }

  /**
   * Getter for child 0
   */
  public Formula getCondition() {
    return (Formula) getChild(0);
  }

  /**
   * <p>Direct getter for child 0 without triggering AST transform.
   */
  public Formula getConditionNoTransform() {
    return (Formula) getChildNoTransform(0);
  }

  /**
   * Setter for child 1
   */
  public void setExpr(Expr node) {
    setChild(node, 1);
  }

  /**
   * Getter for child 1
   */
  public Expr getExpr() {
    return (Expr) getChild(1);
  }

  /**
   * <p>Direct getter for child 1 without triggering AST transform.
   */
  public Expr getExprNoTransform() {
    return (Expr) getChildNoTransform(1);
  }

  public boolean isAtomicExpr() {
    state();
    // The node counts as atomic exactly when its expression is atomic.
    return getExpr().isAtomicExpr();
  }

  public boolean requiresLifting() {
    state();
    return false;
  }

  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    // An expression x with condition p(x) prints as "(x where p(x))".
    sb.append("(");
    getExpr().pp(sb, verbose);
    sb.append(" where ");
    getCondition().pp(sb, verbose);
    sb.append(")");
    return sb;
  }

  public Delta getDeltaModifier() {
    state();
    // The delta modifier and isDelta come from the condition, not from the expression.
    return getCondition().getDeltaModifier();
  }

  public boolean isDelta() {
    state();
    return getCondition().isDelta();
  }

  protected boolean inferredType_computed = false;

  protected InferenceResult inferredType_value;

  /**
   * The expression's type is cached only when the node is final and no boundary was crossed while
   * it was computed. Otherwise every call computes it again.
   */
  public InferenceResult inferredType() {
    if (inferredType_computed) {
      return inferredType_value;
    }
    ASTNode$State state = this.state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();

    inferredType_value = inferredType_compute();

    if (isFinal && num == this.state().boundariesCrossed) {
      inferredType_computed = true;
    }

    return inferredType_value;
  }
  private InferenceResult inferredType_compute() {
      return getExpr().inferredType();
  }

  protected int isBound_visited = -1;

  protected boolean isBound_computed = false;

  protected boolean isBound_initialized = false;

  protected boolean isBound_value;

  protected java.util.Map hasDeclaredType_VarDecl_values;

  protected java.util.Map isBound_VarDecl_values;

  /**
   * A circular attribute that starts at false. The outermost call sets IN_CIRCLE and repeats
   * isBound_compute until no attribute in the cycle reports a change, raising CIRCLE_INDEX each
   * round. It then makes one pass with LAST_CYCLE to fix the values, or with RESET_CYCLE to
   * discard them when the node is not final.
   */
  public boolean isBound() {
    if (isBound_computed) {
      return isBound_value;
    }
    ASTNode$State state = this.state();
    if (isBound_initialized) {
    } else {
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
      if (isFinal && num == this.state().boundariesCrossed) {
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
    // A nested call inside a running cycle evaluates at most once per round, which the visited
    // index records. It marks CHANGE when its value moved so the outer loop runs another round.
    if (isBound_visited != state.CIRCLE_INDEX) {
      isBound_visited = state.CIRCLE_INDEX;
      if (state.LAST_CYCLE) {
        isBound_computed = true;
        boolean new_isBound_value = isBound_compute();
        return new_isBound_value;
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
  private boolean isBound_compute() {
      return getExpr().isBound();
  }

  public Conditional conditional() {
    state();
    return this;
  }

  public boolean hasDeclaredType(VarDecl decl) {
    Object _parameters = decl;
    // Per-declaration cache. An entry holds a CircularValue while evaluation is in progress and a
    // plain Boolean once finalized, and a Boolean hit is returned at once.
    if(hasDeclaredType_VarDecl_values == null) hasDeclaredType_VarDecl_values = new java.util.LinkedHashMap(4);
    ASTNode$State.CircularValue _value;
    if ( hasDeclaredType_VarDecl_values.containsKey(_parameters) ) {
      Object _o = hasDeclaredType_VarDecl_values.get(_parameters);
      if (!(_o instanceof ASTNode$State.CircularValue)) {
        return (Boolean) _o;
      }
      else
        _value = (ASTNode$State.CircularValue) _o;
    }
    else {
      _value = new ASTNode$State.CircularValue();
      hasDeclaredType_VarDecl_values.put(_parameters, _value);
      _value.value = false;
    }
    ASTNode$State state = this.state();
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      boolean new_hasDeclaredType_VarDecl_value;
      do {
        _value.visited = new Integer(state.CIRCLE_INDEX);
        state.CHANGE = false;
        new_hasDeclaredType_VarDecl_value = hasDeclaredType_compute(decl);
        if (new_hasDeclaredType_VarDecl_value != ((Boolean) _value.value)) {
          state.CHANGE = true;
          _value.value = new_hasDeclaredType_VarDecl_value;
        }
        state.CIRCLE_INDEX++;
       } while (state.CHANGE);
      if (isFinal && num == this.state().boundariesCrossed) {
        hasDeclaredType_VarDecl_values.put(_parameters, new_hasDeclaredType_VarDecl_value);
        state.LAST_CYCLE = true;
        hasDeclaredType_compute(decl);
        state.LAST_CYCLE = false;
      } else {
        hasDeclaredType_VarDecl_values.remove(_parameters);
        state.RESET_CYCLE = true;
        hasDeclaredType_compute(decl);
        state.RESET_CYCLE = false;
      }
      state.IN_CIRCLE = false;
      return new_hasDeclaredType_VarDecl_value;
    }
    // A nested call evaluates once per round. During LAST_CYCLE it stores the final Boolean;
    // during RESET_CYCLE it drops the entry so the next call starts over.
    if (!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
      _value.visited = new Integer(state.CIRCLE_INDEX);
      boolean new_hasDeclaredType_VarDecl_value = hasDeclaredType_compute(decl);
      if (state.LAST_CYCLE) {
        hasDeclaredType_VarDecl_values.put(_parameters, new_hasDeclaredType_VarDecl_value);
      }
      if (state.RESET_CYCLE) {
        hasDeclaredType_VarDecl_values.remove(_parameters);
      }
      else if (new_hasDeclaredType_VarDecl_value != ((Boolean) _value.value)) {
        state.CHANGE = true;
        _value.value = new_hasDeclaredType_VarDecl_value;
      }
      return new_hasDeclaredType_VarDecl_value;
    }
    return (Boolean) _value.value;
  }
  private boolean hasDeclaredType_compute(VarDecl decl) {
      // True if any use of the variable has a declared type
      for (VarName use : decl.usesAsVar())
        if (use.hasDeclaredType())
          return true;
      return false;
  }

  public Collection<Predicate> getAllPredicates() {
    state();
    // Returns a new mutable set holding the union of every level's predicates. A predicate
    // registered at several levels appears once.
    Collection<Predicate> predicates = StatsSet.wrap("Scope.getAllPredicates", new LinkedHashSet<Predicate>());
    for (Map<String, Predicate> map : _predicateMaps.values()) {
      predicates.addAll(map.values());
    }
    return predicates;
  }

  public boolean isBound(VarDecl decl) {
    Object _parameters = decl;
    // Follows the same fixpoint scheme as hasDeclaredType, with the result keyed by declaration.
    if(isBound_VarDecl_values == null) isBound_VarDecl_values = new java.util.LinkedHashMap(4);
    ASTNode$State.CircularValue _value;
    if ( isBound_VarDecl_values.containsKey(_parameters) ) {
      Object _o = isBound_VarDecl_values.get(_parameters);
      if (!(_o instanceof ASTNode$State.CircularValue)) {
        return (Boolean) _o;
      }
      else
        _value = (ASTNode$State.CircularValue) _o;
    }
    else {
      _value = new ASTNode$State.CircularValue();
      isBound_VarDecl_values.put(_parameters, _value);
      _value.value = false;
    }
    ASTNode$State state = this.state();
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      boolean new_isBound_VarDecl_value;
      do {
        _value.visited = new Integer(state.CIRCLE_INDEX);
        state.CHANGE = false;
        new_isBound_VarDecl_value = isBound_compute(decl);
        if (new_isBound_VarDecl_value != ((Boolean) _value.value)) {
          state.CHANGE = true;
          _value.value = new_isBound_VarDecl_value;
        }
        state.CIRCLE_INDEX++;
       } while (state.CHANGE);
      if (isFinal && num == this.state().boundariesCrossed) {
        isBound_VarDecl_values.put(_parameters, new_isBound_VarDecl_value);
        state.LAST_CYCLE = true;
        isBound_compute(decl);
        state.LAST_CYCLE = false;
      } else {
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
      else if (new_isBound_VarDecl_value != ((Boolean) _value.value)) {
        state.CHANGE = true;
        _value.value = new_isBound_VarDecl_value;
      }
      return new_isBound_VarDecl_value;
    }
    return (Boolean) _value.value;
  }
  private boolean isBound_compute(VarDecl decl) {
      // A declaration counts as bound when it belongs to boundVars(), which is itself circular and
      // may feed back into this attribute.
      return boundVars().contains(decl);
  }

  protected int boundVars_visited = -1;

  protected boolean boundVars_computed = false;

  protected boolean boundVars_initialized = false;

  protected Set<VarDecl> boundVars_value;
  /**
   * Returns the variables declared in this scope that are always bound, computed as a
   * circular attribute.
   */
  public Set<VarDecl> boundVars() {
    // A circular set attribute that starts empty. A round counts as changed when the new set
    // differs by equals, or when null is compared with non-null.
    if (boundVars_computed) {
      return boundVars_value;
    }
    ASTNode$State state = this.state();
    if (boundVars_initialized) {
    } else {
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
        if (new_boundVars_value == null && boundVars_value != null
           || new_boundVars_value != null && !new_boundVars_value.equals(boundVars_value)) {
          state.CHANGE = true;
        }
        boundVars_value = new_boundVars_value;
        state.CIRCLE_INDEX++;
      } while (state.CHANGE);
      if (isFinal && num == this.state().boundariesCrossed) {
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
        Set<VarDecl> new_boundVars_value = boundVars_compute();
        return new_boundVars_value;
      }
      if (state.RESET_CYCLE) {
        boundVars_computed = false;
        boundVars_initialized = false;
        boundVars_visited = -1;
        return boundVars_value;
      }
      Set<VarDecl> new_boundVars_value = boundVars_compute();
      if (new_boundVars_value == null && boundVars_value != null
         || new_boundVars_value != null && !new_boundVars_value.equals(boundVars_value)) {
        state.CHANGE = true;
      }
      boundVars_value = new_boundVars_value;
      return boundVars_value;
    }
    return boundVars_value;
  }
  private Set<VarDecl> boundVars_compute() {
      // With declarations {x, y} and an always-bound set {x, z}, the intersection gives {x}. Bound
      // variables that are not declared here are dropped.
      Collection<VarDecl> vars = getVarDecls();
      if (vars.size() == 0)
        return Collections.emptySet();

      // The polarity of the first declared variable is used for the whole scope
      boolean polarity = vars.iterator().next().isPositive();
      BoundSet bset = unionBoundVars(this, polarity);
      final Set<VarDecl> allBound = bset.alwaysBound();
      Set<VarDecl> result = SetAccumulator.make(allBound).intersect(vars).asSet();

      return result;
  }

  public boolean hasSolitaryUsage(VarDecl var) {
    state();
    // True only when findSolitaryUsage reports SOLITARY for the variable.
    return findSolitaryUsage(var).equals(VariableUsage.SOLITARY);
  }

  protected boolean varsInScope_computed = false;

  protected Collection<VarDecl> varsInScope_value;

  public Collection<VarDecl> varsInScope() {
    if (varsInScope_computed) {
      return varsInScope_value;
    }
    ASTNode$State state = this.state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();

    // Asks the parent with this node as caller, so the parent decides which variables are visible
    // at this node.
    varsInScope_value = getParent().Define_Collection_VarDecl__varsInScope(this, null);

    if (isFinal && num == this.state().boundariesCrossed) {
      varsInScope_computed = true;
    }

    return varsInScope_value;
  }

  public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
    // The expression inherits ruleHead unless it needs lifting. The condition is never treated as
    // part of a rule head, and any other caller gets the parent's answer.
    if (caller == getExprNoTransform()) {
      return ruleHead() && !getExpr().requiresLifting();
    }
    else if (caller == getConditionNoTransform()) {
      return false;
    }
    else { return getParent().Define_boolean_ruleHead(this, caller); }
  }

  public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
    // Both children receive this node's own syntacticRuleHead value unchanged.
    if (caller == getExprNoTransform()) {
      return syntacticRuleHead();
    }
    else if (caller == getConditionNoTransform()) {
      return syntacticRuleHead();
    }
    else { return getParent().Define_boolean_syntacticRuleHead(this, caller); }
  }

  public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
    // Same pattern as ruleHead: the expression inherits the value unless it needs lifting, and the
    // condition always gets false.
    if (caller == getExprNoTransform()) {
      return inConstraintConclusion() && !getExpr().requiresLifting();
    }
    else if (caller == getConditionNoTransform()) {
      return false;
    }
    else { return getParent().Define_boolean_inConstraintConclusion(this, caller); }
  }

  public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
    // Neither child has an enclosing hierarchical node through this scope, so the search stops
    // here with none.
    getIndexOfChild(caller);
    return Option.none();
  }
  /**
   * This is the top of the lookupVarName traversal
   */
  public Option<VarDecl> Define_Option_VarDecl__lookupVarName(ASTNode caller, ASTNode child, String name, int level) {
    // A child's variable lookup starts at this scope's findVarDecl, so this scope's own
    // declarations are searched before any outer ones.
    getIndexOfChild(caller);
    assert name != null;
    assert level >= 0;
    return findVarDecl(name, level);
  }

  public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      // The expression is positive when this node is positive or when the expression needs
      // lifting. The condition is always positive.
      return isPositive() || getExpr().requiresLifting();
    }
    else if (caller == getConditionNoTransform()) {
      return true;
    }
    else { return getParent().Define_boolean_isPositive(this, caller); }
  }

  public boolean Define_boolean_inBindingContext(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      // Only the expression receives this node's binding context. The condition reaches the parent
      // branch, which answers for this node.
      return inBindingContext();
    }
    else { return getParent().Define_boolean_inBindingContext(this, caller); }
  }

  public boolean Define_boolean_insideSignature(ASTNode caller, ASTNode child) {
    // The expression is never inside a signature; the condition takes the parent's answer for this
    // node.
    if (caller == getExprNoTransform()) {
      return false;
    }
    else { return getParent().Define_boolean_insideSignature(this, caller); }
  }

  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level) {
    getIndexOfChild(caller);
    assert name != null;
    assert level >= 0;
    // Lookups coming from children may create predicate variables here.
    return lookupPredicate(name, level, true);
  }

  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level, boolean create) {
    getIndexOfChild(caller);
    assert name != null;
    assert level >= 0;
    return lookupPredicate(name, level, create);
  }

  public Collection<VarDecl> Define_Collection_VarDecl__varsInScope(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    // The set holds the variables visible at this node plus this scope's declarations, with
    // duplicates collapsed. It throws if the declarations are not yet set.
    Collection<VarDecl> decls = StatsSet.wrap("Scope.varsInScope", new LinkedHashSet<VarDecl>(varsInScope()));
    decls.addAll(getVarDecls());
    return decls;
  }

  public boolean Define_boolean_predicateRegistered(ASTNode caller, ASTNode child, String name, int level) {
    getIndexOfChild(caller);
    // Checks this scope's own registrations first, then the inherited predicateRegistered value
    // for this node.
    return isPredicateRegistered(name, level) || predicateRegistered(name, level);
  }

  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
