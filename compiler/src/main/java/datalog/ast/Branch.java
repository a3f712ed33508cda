/*
 * Represents one case branch of the form guard => consequence as a tree node with two formula
 * children, and makes that node a scope for both variables and predicates. Variable declarations
 * live in _varDeclMap, which computeVarDecls or setVarDecls must fill before getVarDecls,
 * localVarDeclMap, typeCheck, lbFullCopy or protoBranch are used; until then those calls throw.
 * Uses of those declarations are kept in _varDecl2UsesMap, filled by collectVarUses through
 * mapVarDeclToUses, and predicates are kept per level in _predicateMaps, filled by
 * registerPredicates. Variable and predicate lookups coming from either child are routed to
 * findVarDecl and lookupPredicate here, which fall back to enclosing scopes. Bound variables and
 * declared-type checks are cached attributes iterated to a fixpoint, and flushCache and clone
 * clear those caches.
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
import com.dalbelix.compiler.generic.CollectVarUses;
import com.dalbelix.compiler.predicates.ConcretePredicate;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.datastructure.AdaptiveMap;
import com.dalbelix.datastructure.AdaptiveSet;
import com.dalbelix.datastructure.BoundSet;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.SetAccumulator;
import com.dalbelix.datastructure.StatsMap;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements Scope and PredicateScope itself, so each branch owns its declaration, use and
 * predicate maps rather than sharing those of the enclosing clause.
 */
public class Branch extends Formula implements Cloneable,Scope,PredicateScope {
  /**
   * Drops every cached attribute value held on this node so the next call recomputes it; the
   * boundVars fields go back to their uninitialized state, with visited at -1 as in their
   * declarations.
   */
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
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  /**
   * Shallow clone through the superclass, then resets the same caches flushCache clears, so the
   * clone never shares memoized results or fixpoint state with the original; in$Circle(false) and
   * is$Final(0) reset its cycle and finality marks.
   */
  public Branch clone() throws CloneNotSupportedException {
    Branch node = (Branch)super.clone();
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
   * Clones and detaches: parent is cleared and the child array is copied, but the array still
   * points at the original child nodes, so changing a child through the copy changes the original
   * as well.
   */
  public Branch copy() {
    try {
      Branch node = clone();
      node.parent = null;
      if(children != null)
      node.children = (ASTNode[])children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
      // Turns the checked exception into an unchecked Error, so callers of copy need not handle
      // it.
      throw new Error("Error: clone not supported for " +
        getClass().getName());
    }
  }
  
  /**
   * Deep copy: copy gives a detached node sharing children, then each non-null child is replaced
   * by its own fullCopy so no node is shared with the original tree; null slots stay null.
   */
  public Branch fullCopy() {
    Branch tree = copy();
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

  /**
   * A branch needs disjunctive normal form when either its guard or its consequence does.
   */
  @Override
  public boolean needsDNF() {
    return getGuard().needsDNF() || getConseq().needsDNF();
  }

  @Override
  public boolean canDNF(boolean quantified) {

    // Can still do a DNF if quantified is false. If the guard
    // is negative the checks will be too restrictive, and the
    // case won't be flattened, however the consequent can
    // be made DNF form
    if ((quantified && !isPositive()) ||
        getGuard().needsDNF() || !getGuard().canDNF(quantified) ||
        !getConseq().canDNF(quantified)) {
      // Reached when the branch is quantified and not positive, when the guard itself still needs
      // DNF, or when either child cannot be converted; a guard that needs DNF blocks conversion
      // even if it could be converted.
      return false;
    }
    // With quantified false, a negative branch still qualifies as long as both children can be
    // converted.
    return true;
  }
  

  /**
   * Appends the superclass dump, then this scope's declarations or a note that they are not yet
   * computed, then one line per registered predicate with its runtime class.
   */
  @Override
  public void dumpTree(StringBuilder b, String indent) {
    super.dumpTree(b, indent);

    // Guarded because getVarDecls throws before declarations exist, and a dump has to work at any
    // stage of compilation.
    if (! varDeclsComputed()) {
      b.append(indent + "   VarDecls has not been computed on this scope\n");
    }
    else {
      dumpVarDecls(b, getVarDecls(), indent);
    }
    b.append("\n");

    Collection<Predicate> preds = getAllPredicates();
    for (Predicate pred : preds) {
      b.append(indent + "  Predicate: " + pred + " (" + pred.getClass() + ")\n");
    }
  }


  @Override
  boolean canEquiv(Object that) {
    return that instanceof Branch;
  }

  /**
   * Structural equivalence: the superclass check plus pairwise equivalence of the guards and of
   * the consequences; any object that is not a Branch gives false.
   */
  @Override
  public boolean equiv(Object that) {
    if (that instanceof Branch) {
      Branch b = (Branch)that;
      return
        super.equiv(b) &&
        getGuard().equiv(b.getGuard())
        && getConseq().equiv(b.getConseq());
    }
    else {
      return false;
    }
  }


  /**
   * Returns whatever hierarchicalError yields; a branch computes no candidates of its own.
   */
  @Override
  public scala.collection.Set<Expr> findCandidates() {
    return hierarchicalError();
  }


  
  /**
   * Applies the substitution to both children, installs the results as the new children and
   * returns this node, so the branch is changed in place rather than copied.
   */
  @Override
  public Branch substitute(LegacySubstitution sub)
  {
    setGuard(getGuard().substitute(sub));
    setConseq(getConseq().substitute(sub));
    return this;
  }

  /**
   * A branch has no encoding as a standalone formula; it is serialized only through protoBranch,
   * so this always throws.
   */
  public ProtoBuf.Formula protoFormula(ProtoScope scope) {
    throw new InternalCompilerException(this, "Tried to convert a case branch to a formula.");
  }

  /**
   * Builds a CaseBranch message: first one variable entry per declaration of this scope, then the
   * guard and the consequence encoded with a scope that appends any declarations they report to
   * the same branch's variable list, so those declarations are attached to this branch rather than
   * to s.
   */
  public ProtoBuf.CaseBranch protoBranch(final ProtoScope s) {
    ProtoBuf.CaseBranch.Builder branch = ProtoBuf.CaseBranch.newBuilder();
    for (VarDecl d : getVarDecls())
      branch.addVar(d.protoVariableDeclaration());
    // Anonymous scope capturing the builder; its add appends a declaration to this branch's own
    // variable list.
    ProtoScope branchScope = new ProtoScope() {
        
         /*
         * Add a VarDecl to the variables of this branch.
         */
        public void add(VarDecl d) {
          branch.addVar(d.protoVariableDeclaration());
        }
      };
    // The guard is encoded before the consequence, so variables reported by the guard enter the
    // message first.
    branch.setGuard(getGuard().protoFormula(branchScope));
    branch.setConsequence(getConseq().protoFormula(branchScope));
    return branch.build();
  }

  /**
   * Once declarations exist, free names from both children are gathered into a fresh set and the
   * names declared here are removed before the rest go to accum; for example, with children free
   * in x and y and y declared on the branch, only x is added. Before declarations exist the
   * superclass handles it.
   */
  @Override
  public void accumulateFreeVarsFromChild(Set<String> accum) {
    if (varDeclsComputed()) {
      Set<String> freeVars = new LinkedHashSet<String>();
      getGuard().accumulateFreeVarsFromChild(freeVars);
      getConseq().accumulateFreeVarsFromChild(freeVars);

      // keySet on VarDeclMap yields an array of the declared names here, wrapped as a list so
      // removeAll can take it.
      Collection<String> boundVars = Arrays.asList(localVarDeclMap().keySet());
      freeVars.removeAll(boundVars);
      accum.addAll(freeVars);
    }
    else {
      super.accumulateFreeVarsFromChild(accum);
    }
  }
  
  /**
   * Same in-place rewrite of both children as the LegacySubstitution overload, returning this
   * node.
   */
  @Override
  public Branch substitute(Substitution sub)
  {
    setGuard(getGuard().substitute(sub));
    setConseq(getConseq().substitute(sub));
    return this;
  }
  
  
  
  
  /**
   * Checks each child's declarations against this branch's bound variables, with this branch's
   * varDeclTypes as the outer constraint and the child's own varDeclTypes as its local one; the
   * child's constraint comes from Define_StaticConstraint_VarDecl__varDeclTypes below.
   */
  @Override
  public void typeCheck() {
    getGuard().typeCheckVarDecls(boundVars(), Option.some(varDeclTypes()), getGuard().varDeclTypes());
    getConseq().typeCheckVarDecls(boundVars(), Option.some(varDeclTypes()), getConseq().varDeclTypes());
  }

    /**
     * Copies through the superclass, then gives the copy its own declaration map with the copy as
     * scope: copyVarDeclsForNewScope builds it when makeNewVars is set, modifyVarDeclsForNewScope
     * otherwise. Throws if declarations are not computed, since getVarDecls does.
     */
    public Branch lbFullCopy (boolean makeNewVars) {
        Branch newB = (Branch)super.lbFullCopy(makeNewVars);
        Map<String,VarDecl> newDeclMap =
            (makeNewVars)?
            VarDecl.copyVarDeclsForNewScope(getVarDecls(),newB):
            VarDecl.modifyVarDeclsForNewScope(getVarDecls(),newB);
        newB.setVarDecls(newDeclMap);
        return newB;
    }

  /**
   * Maps each declaration of this scope to the names that use it; replaced wholesale by
   * mapVarDeclToUses and edited one use at a time by addUse and removeUse.
   */
  Map<VarDecl,Collection<VarName>> _varDecl2UsesMap = AdaptiveMap.create();

  /**
   * Creates one declaration for each implicitly quantified name through the program's factory,
   * with this branch as scope, and only then lets the superclass continue, so anything it does
   * already sees this scope's declarations.
   */
  @Override
  public void computeVarDecls() {
    Set<String> names = implicitlyQuantifiedNames();
    _varDeclMap = getProgram().getVarDeclFactory().createMap(names, this);
    super.computeVarDecls();
  }

  @Override
  public void collectVarUses() {
    // Insertion-ordered, so declarations keep the order in which their uses were found during the
    // walk.
    Map<VarDecl, Collection<VarName>> map = StatsMap.wrap("collectVarUses", new LinkedHashMap<VarDecl,Collection<VarName>>());
    // Walks the subtree with the CollectVarUses collector at this node's level, filling the map
    // from each declaration to its uses.
    collect(CollectVarUses.INSTANCE, map, level());
    mapVarDeclToUses(map);
  }

  /**
   * Registered predicates of this scope keyed first by level and then by name; registerPredicate
   * keeps at most one predicate per name and level.
   */
  private Map<Integer,Map<String, Predicate>> _predicateMaps = StatsMap.<Integer,Map<String, Predicate>>wrap("Branch._predicateMaps", new LinkedHashMap<Integer,Map<String, Predicate>>());

  /**
   * Asks each declaration of this scope to check itself for solitary use, passing this scope.
   */
  public void checkSolitaryVariables() {
    for (VarDecl var : getVarDecls())
      var.checkSolitary(this);
  }

  public void variableBindingCheck() {
    // The profiler token from enter must be handed back to exit; the usage check is skipped when
    // the enclosing clause is an unknown aggregate.
    Object token0 = CompilerOptions.getProfiler().enter("Branch.variableBindingCheck");
    if (!enclosingClause().isUnknownAggregate())
      for (VarDecl v : getVarDecls())
        v.checkUsage();
    CompilerOptions.getProfiler().exit(token0);
  }

  /**
   * When the requested polarity matches this branch's polarity, the variables bound by guard and
   * consequence are unioned; otherwise only variables bound in both children count, through
   * intersection.
   */
  public BoundSet findBoundVars(boolean polarity) {
    return polarity == isPositive() ?
      unionBoundVars(getChildren(), polarity) :
      intersectBoundVars(getChildren(), polarity);
  }


  
    /**
     * Builds a fresh two-element list, guard first then consequence, so callers may modify it
     * without touching the node.
     */
    public java.util.List<ASTNode> getChildren() {
    java.util.List<ASTNode> _children = new java.util.ArrayList<ASTNode>();
    _children.add(getGuard());
    _children.add(getConseq());
    return _children;
  }

  public ASTNode getNode() { return this; }

  /**
   * Returns this branch when it declares name and is not the scope asking, unless both sit at the
   * same level under a disjunction. Returns null without searching further when this is the asking
   * scope or no declarations exist yet, otherwise defers to the superclass.
   */
  public Scope checkNoOtherVarDeclByName(String name, Scope thisScope) {
    if (this == thisScope) return null;
    if (_varDeclMap == null)
      return null;
    for (VarDecl decl : _varDeclMap.values()) {
      if (decl.getName().equals(name) && !sameLevelUnderDisjunction(this, thisScope)) {
        return this;
      }
    }
    return super.checkNoOtherVarDeclByName(name, thisScope);
  }


/**
 * Looks up name at level in this scope's maps. If absent and create is set, and this unquoted
 * branch sits above the requested level, a predicate variable of that name declared exactly one
 * level above the request turns into a PredicateVariable registered on its declaring scope. For
 * example, a level-0 lookup from a level-1 branch with a level-1 declaration of name creates and
 * registers the variable there.
 */
public Option<Predicate> findPredicate(String name, int level, boolean create) {
    assert name != null;
    assert level >= 0;
      
    Option<Predicate> optPred = getPredicate(name, level);
    
    if(create && optPred.isNone() && !isQuoted() && getLevel() > 0 && level < getLevel()) {
      Option<VarDecl> varDeclOpt = findPredicateVariable(name);
      if(varDeclOpt.isSome()) {
	VarDecl varDecl = varDeclOpt.unwrap();
	// Only a declaration one level above the requested predicate level can stand for that
	// predicate; any other level leaves optPred empty.
	if(varDecl.level() == level + 1) {
	  // The declaring scope may already hold the variable from an earlier lookup; reusing it
	  // avoids the duplicate-name exception in registerPredicate.
	  optPred = varDecl.scope().getPredicate(name, level);
	  if(optPred.isNone()) {
	    Clause clause = clauseOrEnclosingClause();
	    PredicateVariable pv = PredicateVariable.newInstance(name, varDecl, clause);
	    varDecl.scope().registerPredicate(pv);
	    optPred = Option.some((Predicate)pv);
	  }
	}
      }
    }
    return optPred;
  }
      
    /**
     * Checks local declarations first, then the superclass; throws if declarations are not
     * computed, because localVarDeclMap does.
     */
    public Option<VarDecl> findPredicateVariable(String name) {
    VarDeclMap map = localVarDeclMap();
    if(map.containsKey(name)) {
      return Option.some(map.get(name));
    }
    return super.findPredicateVariable(name);
  }
  

    /**
     * Null until computeVarDecls or a setVarDecls overload runs; varDeclsComputed tests exactly
     * this.
     */
    VarDeclMap _varDeclMap;

    /**
     * The map's keys are ignored; only its values become the new declaration map, replacing any
     * previous one.
     */
    public void setVarDecls(Map<String,VarDecl> decls) {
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
     * Installs declMap itself, so later addVarDecl and removeVarDecl calls act on the caller's
     * object.
     */
    public void setVarDecls(VarDeclMap declMap) {
        _varDeclMap = declMap;
    }

    /**
     * Names must be unique within one scope: a second declaration with the same name throws, as
     * does calling before declarations exist.
     */
    public void addVarDecl(VarDecl decl) {
        if (_varDeclMap == null)
            throw new InternalCompilerException("Cannot invoke addVarDecl on Scope when VarDecl's have not been computed");
        if (_varDeclMap.containsKey(decl.getName())) {
            throw new InternalCompilerException("Scope already contains VarDecl with name " + decl.getName());
        }
        _varDeclMap.add(decl); 
    }

    public void removeVarDecl(VarDecl decl) {
        if (_varDeclMap == null)
            throw new InternalCompilerException("Cannot invoke removeVarDecl on Scope when VarDecl's have not been computed");
        _varDeclMap.remove(decl);
    }

    public boolean varDeclsComputed() {
        return _varDeclMap != null;
    }

    /**
     * Throws with the pretty-printed branch in the message when declarations are absent.
     */
    public VarDeclMap localVarDeclMap() {
        if (! varDeclsComputed())
          throw new InternalCompilerException("Cannot invoke localVarDeclMap when VarDecl's has not been computed on scope " + pp());
        return _varDeclMap;
    }

    /**
     * Unlike localVarDeclMap, passes this node to the exception as well as the message.
     */
    public Collection<VarDecl> getVarDecls() {
        if (_varDeclMap == null)
            throw new InternalCompilerException(this, "VarDecl's has not been computed on this scope: " + pp());
        return _varDeclMap.values();
    }

    
    /**
     * Reads the map directly, so a declaration with no recorded uses gives null rather than an
     * empty collection.
     */
    public Collection<VarName> getVarUses(VarDecl decl) {
      return _varDecl2UsesMap.get(decl);
    }

    // remove the use; fails if the use is not recorded
    public void removeUse(VarDecl decl, VarName use) {
      // Both checks throw instead of ignoring a missing entry, so callers may only remove uses
      // they recorded before.
      if (!_varDecl2UsesMap.containsKey(decl))
        throw new InternalCompilerException(this, "VarDecl has no uses computed on this scope: " + pp());
      Collection<VarName> uses = _varDecl2UsesMap.get(decl);
      if (!uses.contains(use))
        throw new InternalCompilerException(this, "VarDecl " + decl + " has no use " + use);
      uses.remove(use);
    }

    // add a use, if there isn't one already
    public void addUse(VarDecl decl, VarName use) {
      assert decl != null;
      assert use != null;
      assert _varDecl2UsesMap != null;

      // The set for a declaration is created lazily on its first recorded use.
      if (!_varDecl2UsesMap.containsKey(decl))
        _varDecl2UsesMap.put(decl, AdaptiveSet.<VarName>create());

      Collection<VarName> uses = _varDecl2UsesMap.get(decl);

      // Won't add if already there due to the properties of Set
      uses.add(use);
    }

    /**
     * Lets the superclass prune first, then keeps only declarations that report uses and appends
     * the others to removed; the kept list replaces the map, so pruned declarations vanish from
     * lookups in this scope.
     */
    public void removeUnusedVarDeclsHelp(Collection<VarDecl> removed) {
        super.removeUnusedVarDecls(removed);
        ArrayList<VarDecl> usedDecls = new ArrayList<VarDecl>();
        for (VarDecl decl : getVarDecls()) {
          if (decl.hasUses()) {
            usedDecls.add(decl);
          }
          else {
            removed.add(decl);
          }
        }
        setVarDecls(usedDecls);
    }

    public void removeUnusedVarDecls(Collection<VarDecl> removed) {
      removeUnusedVarDeclsHelp(removed);
    }

    /**
     * Replaces the uses map with one holding only entries whose declaration is the very object
     * this scope maps its name to; entries for other scopes' declarations, or for declarations
     * replaced or pruned here, are skipped. The full map then goes on to the superclass. Throws if
     * declarations are not computed.
     */
    public void mapVarDeclToUses(Map<VarDecl, Collection<VarName>> map) {
      _varDecl2UsesMap = StatsMap.wrap("ASTNode.mapVarDeclsToUses", new LinkedHashMap<VarDecl, Collection<VarName>>());
      for (Map.Entry<VarDecl, Collection<VarName>> entry : map.entrySet()) {
        VarDecl decl = entry.getKey();
        VarDecl decl2 = localVarDeclMap().get(decl.getName());
        // Check to make sure the varDecl hasn't been removed
        // before adding uses
        if (decl == decl2)
          _varDecl2UsesMap.put(decl, entry.getValue());
      }
      super.mapVarDeclToUses(map);
    }

    /**
     * Linear scan of local declarations by name, then the superclass search.
     */
    public Option<VarDecl> topdownSearchVarDecl(String var) {
      for (VarDecl d: getVarDecls()) {
        if (d.getName().equals(var)) {
          return Option.some(d);
        }
      }
      return super.topdownSearchVarDecl(var);
    }

    /**
     * At this scope's own level the local declarations are searched first and lookupVarName
     * continues outward; for a higher requested level the search goes straight outward; for a
     * lower one nothing is found. For example, a level-1 branch asked for level 0 returns none
     * without consulting outer scopes.
     */
    public Option<VarDecl> findVarDecl(String name, int level) {
      assert name != null;
      assert level >= 0;

      if (this.level() == level) {
        for (VarDecl d : getVarDecls()) {
          if (d.getName().equals(name)) {
            return Option.some(d);
          }
        }
        return lookupVarName(name, level);

      }
      else if (this.level() < level) {
        return lookupVarName(name, level);
      }
      else {
        return Option.none();
      }
    }

    

    
    /**
     * Discards every registered predicate by installing a fresh empty map.
     */
    public void clearPredicates() {
      _predicateMaps = StatsMap.<Integer,Map<String, Predicate>>wrap("Scope._predicateMaps", new LinkedHashMap<Integer,Map<String, Predicate>>());
    }

        /*
         * Creates an empty global and local map for every level
         * of the program and registers predicates into them.
         */
    public void registerPredicates() {

      Map<Integer,Map<String,Predicate>> globalMap =
        StatsMap.<Integer,Map<String,Predicate>>wrap("Scope.registerPredicates.global", new LinkedHashMap<Integer, Map<String,Predicate>>());
      Map<Integer,Map<String,PredicateVariable>> localMap =
        StatsMap.<Integer,Map<String,PredicateVariable>>wrap("Scope.registerPredicates.local", new LinkedHashMap<Integer, Map<String,PredicateVariable>>());
      
      Program prog = getProgram();
        
      int maxLevel = prog.maxLevel();
      // Levels run from 0 through maxLevel inclusive, so a program with maxLevel 2 gets three
      // entries in each map.
      for (int level = 0; level <= maxLevel; level++) {
        
          globalMap.put(level, StatsMap.<String,Predicate>wrap("Scope.registerPredicates.global.entry", new LinkedHashMap<String,Predicate>()));
          localMap.put(level, StatsMap.<String,PredicateVariable>wrap("Scope.registerPredicates.local.entry", new LinkedHashMap<String, PredicateVariable>()));
      }
      registerPredicates(globalMap, localMap);
    }


    public void registerPredicates(Map<Integer,Map<String, Predicate>> globalMap, Map<Integer,Map<String,PredicateVariable>> localMap) {
      assert globalMap != null;
      assert localMap != null;

      super.registerPredicates(globalMap, localMap);

      // Handle PredicateVariables that are defined at this level.
      // Remove the corresponding ones from localMap
      // and register them immediately with the scope.
      for (Map<String, PredicateVariable> map : localMap.values()) {
        Set<Map.Entry<String,PredicateVariable>> entries = map.entrySet();
        Iterator<Map.Entry<String,PredicateVariable>> it = entries.iterator();
        while (it.hasNext()) {
          Map.Entry<String,PredicateVariable> entry = it.next();
          PredicateVariable pv = entry.getValue();
          // A predicate variable stands for a predicate one level below its declaration, as in
          // findPredicate, so level plus one must equal this scope's level and the variable must
          // belong to this branch.
          if (pv.getLevel().isSome() && pv.getLevel().unwrap() + 1 == getLevel() && pv.scope() == this) {
            registerPredicate(pv);
            // Removal goes through the iterator so the map can be changed while it is being
            // scanned.
            it.remove();
          }
        }
      }
    }

    /**
     * Defaults create to true, so this lookup may create predicate variables.
     */
    public Option<Predicate> lookupPredicate(String name, int level) {
      return lookupPredicate(name, level, true);
    }

    /**
     * Tries this scope through findPredicate, then asks the enclosing predicate scope, which
     * repeats the same steps outward; returns none once no enclosing scope remains.
     */
    public Option<Predicate> lookupPredicate(String name, int level, boolean create) {
      assert name != null;
      assert level >= 0;
      Option<Predicate> optPred = findPredicate(name, level, create);
      if (optPred.isNone()) {
        Option<PredicateScope> optScope = enclosingPredicateScope();
        if (optScope.isSome()) {
          optPred = optScope.unwrap().lookupPredicate(name, level, create);
        }
      }
      return optPred;
    }

    /**
     * Read-only result: the outer map is a new copy, while each inner map is a read-only view that
     * still reflects later registrations at that level.
     */
    public Map<Integer,Map<String, Predicate>> getAllPredicateMaps() {
      Map<Integer,Map<String, Predicate>> maps =
        StatsMap.<Integer,Map<String, Predicate>>wrap("PredicateScope.getAllPredicateMaps", new LinkedHashMap<Integer, Map<String, Predicate>>());
      for (Map.Entry<Integer, Map<String, Predicate>> entry : _predicateMaps.entrySet())
        maps.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
      return Collections.unmodifiableMap(maps);
    }

    /**
     * A level that was never registered gives an empty map rather than null.
     */
    public Map<String, Predicate> getPredicateMap(int level) {
      assert level >= 0;
      if (_predicateMaps.containsKey(level))
        return Collections.unmodifiableMap(_predicateMaps.get(level));
      return Collections.emptyMap();
    }

    public boolean isPredicateRegistered(String name, int level) {
      assert name != null;
      assert name.length() > 0;
      assert level >= 0;
      if (_predicateMaps.containsKey(level)) {
        Map<String, Predicate> map = _predicateMaps.get(level);
        if (map.containsKey(name))
          return true;
      }
      return false;
    }

    /**
     * Returns none when the level has no map or the name is absent at that level.
     */
    public Option<Predicate> getPredicate(String name, int level) {
      assert name != null;
      assert level >= 0;
      Map<String, Predicate> map = getPredicateMap(level);
      if (map.containsKey(name))
        return Option.<Predicate>some(map.get(name));
      else
        return Option.<Predicate>none();
    }

    /**
     * Registering the same object again is a no-op, but a different predicate under a taken name
     * at that level throws; the first registration at a level creates that level's map. The
     * assertion forbids predicate variables on a program or compilation unit node.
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
          if (map.get(name) != p)
            throw new InternalCompilerException(this, "A predicate with the name \"" + name + "\" (" + map.get(name).getClass() + ":" + System.identityHashCode(map.get(name)) + ") has already been registered at level " + level + " on " + this + " (" + System.identityHashCode(this) + ")!");
        }
        else
          map.put(name, p);
      }
      else {
        Map<String, Predicate> map = StatsMap.<String, Predicate>wrap("PredicateScope.registerPredicate", new LinkedHashMap<String, Predicate>());
        map.put(name, p);
        _predicateMaps.put(level, map);
      }

    // Carry over display name
      if (p instanceof ConcretePredicate) {
        Program prog = getProgram();
        if (prog.getPredicateDisplayNameMap().containsKey(p.getName())) {
          String displayName = prog.getPredicateDisplayNameMap().get(p.getName());
          ((ConcretePredicate)p).setDisplayName(displayName);
        }
      }
    }

    /** Registers predicate p at its level, if that level is
     * set. Otherwise registers p at every level.
     * @param p Predicate instance
     */
    public void registerPredicate(Predicate p) {
      assert p != null;

      // A predicate without a level is entered at every level from 0 to maxLevel.
      Option<Integer> optLevel = p.getLevel();
      if (optLevel.isSome()) {
        int level = optLevel.unwrap();
        assert level >= 0;
        registerPredicate(p, level);
      }
      else {
        // register at all levels
        int maxLevel = getProgram().maxLevel();
        for (int level = 0; level <= maxLevel; level++)
          registerPredicate(p, level);
      }

    }

    /** Unregisters predicate p at its level, if that level is
     * set. Otherwise unregisters p at every level.
     * @param p Predicate instance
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
        // unregister at all levels
        int maxLevel = getProgram().maxLevel();
        for (int level = 0; level <= maxLevel; level++)
          unregisterPredicate(p, level);
      }
    }

    /**
     * Unregisters predicate p from level.
     */
    public void unregisterPredicate(Predicate p, int level) {
      // Removes by name only, so whatever predicate holds that name at the level goes, even if it
      // is not p; a level with no map is ignored.
      if (_predicateMaps.containsKey(level)) {
        Map<String, Predicate> map = _predicateMaps.get(level);
        map.remove(p.getName());
      }
    }

  /**
   * Three timed phases: each level's reference-mode map from the program assigns reference modes
   * to its key predicates, then the predicates registered here are gathered into an
   * insertion-ordered set so one registered at several levels appears once, and finally the
   * program initializes each of them.
   */
  public void initializeScopePredicates(Program prog, int maxLevel) {
    Object token0 = CompilerOptions.getProfiler().enter("determineRefModes");
    for (int level = 0; level <= maxLevel; level++) {
      Map<Predicate, Collection<Predicate>> refModeMap = prog.getRefModeMap(level);
      for (Map.Entry<Predicate, Collection<Predicate>> entry : refModeMap.entrySet())
        entry.getKey().setRefModes(entry.getValue());
    }
    CompilerOptions.getProfiler().exit(token0);

    Object token1 = CompilerOptions.getProfiler().enter("mapCopy");
    Collection<Predicate> preds = StatsSet.<Predicate>wrap("PredicateScope.initializeScopePredicates", new LinkedHashSet<Predicate>());
    for (Map<String, Predicate> map : _predicateMaps.values())
      preds.addAll(map.values());
    CompilerOptions.getProfiler().exit(token1);

    Object token2 = CompilerOptions.getProfiler().enter("initializeScopePredicates");
    for (Predicate p : preds) {
      prog.initializePredicate(p);
    }
    CompilerOptions.getProfiler().exit(token2);
  }

  /**
   * Freezes the argument types of all predicates registered in this
   * scope.
   * @param argTypes Assumed argument types
   */
  public void freezePredicateTypes(AssumedArgumentTypes argTypes) {
    // A predicate registered at several levels is handed to the program once per level.
    Object token0 = CompilerOptions.getProfiler().enter("PredicateScope.freezePredicateTypes");
    for (Map<String, Predicate> map : _predicateMaps.values())
      for (Predicate p : map.values())
        getProgram().freezePredicateTypes(p, argTypes);
    CompilerOptions.getProfiler().exit(token0);
  }

    public Branch() {
        super();

    }
    /**
     * Initializes the child array to the correct size.
     * @apilevel internal
     * @ast method
     */
    public void init$Children() {
        // Two slots: index 0 holds the guard, index 1 the consequence, as the getters and setters
        // below assume.
        children = new ASTNode[2];
    }
    /**
     * Builds guard => consequence with p0 as guard and p1 as consequence.
     */
    public Branch(Formula p0, Formula p1) {
        setChild(p0, 0);
        setChild(p1, 1);
    }
    /**
     * @apilevel low-level
     */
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
     * Setter for Guard
     * @apilevel high-level
     */
    public void setGuard(Formula node) {
        setChild(node, 0);
    }
    /**
     * Getter for Guard
     * @apilevel high-level
     */
    public Formula getGuard() {
        return (Formula)getChild(0);
    }
    /**
     * Getter for Guard
     * @apilevel low-level
     */
    public Formula getGuardNoTransform() {
        return (Formula)getChildNoTransform(0);
    }
    /**
     * Setter for Conseq
     * @apilevel high-level
     */
    public void setConseq(Formula node) {
        setChild(node, 1);
    }
    /**
     * Getter for Conseq
     * @apilevel high-level
     */
    public Formula getConseq() {
        return (Formula)getChild(1);
    }
    /**
     * Getter for Conseq
     * @apilevel low-level
     */
    public Formula getConseqNoTransform() {
        return (Formula)getChildNoTransform(1);
    }
    /**
     * @attribute syn
     */
    public boolean hasCases() {
        ASTNode$State state = state();
        return getGuardNoTransform().hasCases() || getConseqNoTransform().hasCases();
    }
    /**
     * @attribute syn
     */
    public StringBuilder pp(StringBuilder sb, boolean verbose) {
        ASTNode$State state = state();
        getGuard().pp(sb, verbose);
        sb.append(" => ");
        getConseq().pp(sb, verbose);
        return sb;
    }
    /**
     * @attribute syn
     */
    public boolean hasWhereFormulas() {
        ASTNode$State state = state();
        return getGuardNoTransform().hasWhereFormulas() || getConseqNoTransform().hasWhereFormulas() ? true : false;
    }
    /**
     * @attribute syn
     */
    public boolean hasUpdate() {
        ASTNode$State state = state();
        return getGuard().hasUpdate() || getConseq().hasUpdate();
    }
    /**
     * @attribute syn
     */
    public boolean hasUpsert() {
        ASTNode$State state = state();
        return getGuard().hasUpsert() || getConseq().hasUpsert();
    }
    /**
     * @apilevel internal
     */
    private boolean hasDeclaredType_compute(VarDecl decl) {

        for (VarName use : decl.usesAsVar()) {
          if (use.hasDeclaredType())
            return true;
        }

        return false;
      }
    /**
     * @attribute circular [false]
     */
    protected Map hasDeclaredType_VarDecl_values;
    /**
     * Fixpoint evaluation per declaration starting from false. The outermost call sets IN_CIRCLE
     * and recomputes until no value in the cycle changes, then either caches the Boolean for good
     * or drops the entry and runs a reset pass. Nested calls during the cycle recompute at most
     * once per CIRCLE_INDEX and set CHANGE when their value moves.
     */
    public boolean hasDeclaredType(VarDecl decl) {
        Object _parameters = decl;
        if(hasDeclaredType_VarDecl_values == null) hasDeclaredType_VarDecl_values = new LinkedHashMap(4);
        ASTNode$State.CircularValue _value;
        if(hasDeclaredType_VarDecl_values.containsKey(_parameters)) {
            Object _o = hasDeclaredType_VarDecl_values.get(_parameters);
            // A plain Boolean is a finished result; a CircularValue means evaluation is in
            // progress or was left uncached.
            if(!(_o instanceof ASTNode$State.CircularValue)) {
                return ((Boolean)_o).booleanValue();
            } else {
                _value = (ASTNode$State.CircularValue)_o;
            }
        } else {
            _value = new ASTNode$State.CircularValue();
            hasDeclaredType_VarDecl_values.put(_parameters, _value);
            _value.value = Boolean.valueOf(false);
        }
        ASTNode$State state = state();
        if(!state.IN_CIRCLE) {
            state.IN_CIRCLE = true;
            int num = state.boundariesCrossed;
            boolean isFinal = this.is$Final();
            boolean new_hasDeclaredType_VarDecl_value;
            do {
                _value.visited = new Integer(state.CIRCLE_INDEX);
                state.CHANGE = false;
                new_hasDeclaredType_VarDecl_value = hasDeclaredType_compute(decl);
                if(new_hasDeclaredType_VarDecl_value != ((Boolean)_value.value).booleanValue()) {
                    state.CHANGE = true;
                    _value.value = Boolean.valueOf(new_hasDeclaredType_VarDecl_value);
                }
                state.CIRCLE_INDEX++;
            } while(state.CHANGE);
            // The result is kept only when the node is final and no boundary was crossed during
            // the iteration; otherwise the entry is removed so a later call starts over.
            if(isFinal && num == state().boundariesCrossed) {
                hasDeclaredType_VarDecl_values.put(_parameters, Boolean.valueOf(new_hasDeclaredType_VarDecl_value));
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
        // visited records the iteration in which this entry was last computed, so within one
        // iteration the current value is returned without recomputing.
        if(!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
            _value.visited = new Integer(state.CIRCLE_INDEX);
            boolean new_hasDeclaredType_VarDecl_value = hasDeclaredType_compute(decl);
            if(state.LAST_CYCLE) {
                hasDeclaredType_VarDecl_values.put(_parameters, Boolean.valueOf(new_hasDeclaredType_VarDecl_value));
            }
            if(state.RESET_CYCLE) {
                hasDeclaredType_VarDecl_values.remove(_parameters);
            } else if(new_hasDeclaredType_VarDecl_value != ((Boolean)_value.value).booleanValue()) {
                state.CHANGE = true;
                _value.value = Boolean.valueOf(new_hasDeclaredType_VarDecl_value);
            }
            return new_hasDeclaredType_VarDecl_value;
        }
        return ((Boolean)_value.value).booleanValue();
    }
    /**
     * @attribute syn
     */
    public Collection<Predicate> getAllPredicates() {
        ASTNode$State state = state();
        Collection<Predicate> predicates = StatsSet.<Predicate>wrap("Scope.getAllPredicates", new LinkedHashSet<Predicate>());
        for (Map<String, Predicate> map : _predicateMaps.values())
          predicates.addAll(map.values());
        return predicates;
    }
    /**
     * @attribute circular [false]
     */
    protected Map isBound_VarDecl_values;
    /**
     * Same fixpoint scheme as hasDeclaredType, keyed by declaration, where each step tests
     * membership in boundVars.
     */
    public boolean isBound(VarDecl decl) {
        Object _parameters = decl;
        if(isBound_VarDecl_values == null) isBound_VarDecl_values = new LinkedHashMap(4);
        ASTNode$State.CircularValue _value;
        if(isBound_VarDecl_values.containsKey(_parameters)) {
            Object _o = isBound_VarDecl_values.get(_parameters);
            if(!(_o instanceof ASTNode$State.CircularValue)) {
                return ((Boolean)_o).booleanValue();
            } else {
                _value = (ASTNode$State.CircularValue)_o;
            }
        } else {
            _value = new ASTNode$State.CircularValue();
            isBound_VarDecl_values.put(_parameters, _value);
            _value.value = Boolean.valueOf(false);
        }
        ASTNode$State state = state();
        if(!state.IN_CIRCLE) {
            state.IN_CIRCLE = true;
            int num = state.boundariesCrossed;
            boolean isFinal = this.is$Final();
            boolean new_isBound_VarDecl_value;
            do {
                _value.visited = new Integer(state.CIRCLE_INDEX);
                state.CHANGE = false;
                new_isBound_VarDecl_value = isBound_compute(decl);
                if(new_isBound_VarDecl_value != ((Boolean)_value.value).booleanValue()) {
                    state.CHANGE = true;
                    _value.value = Boolean.valueOf(new_isBound_VarDecl_value);
                }
                state.CIRCLE_INDEX++;
            } while(state.CHANGE);
            if(isFinal && num == state().boundariesCrossed) {
                isBound_VarDecl_values.put(_parameters, Boolean.valueOf(new_isBound_VarDecl_value));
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
        if(!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
            _value.visited = new Integer(state.CIRCLE_INDEX);
            boolean new_isBound_VarDecl_value = isBound_compute(decl);
            if(state.LAST_CYCLE) {
                isBound_VarDecl_values.put(_parameters, Boolean.valueOf(new_isBound_VarDecl_value));
            }
            if(state.RESET_CYCLE) {
                isBound_VarDecl_values.remove(_parameters);
            } else if(new_isBound_VarDecl_value != ((Boolean)_value.value).booleanValue()) {
                state.CHANGE = true;
                _value.value = Boolean.valueOf(new_isBound_VarDecl_value);
            }
            return new_isBound_VarDecl_value;
        }
        return ((Boolean)_value.value).booleanValue();
    }
    /**
     * @apilevel internal
     */
    private boolean isBound_compute(VarDecl decl) {return boundVars().contains(decl);}
    /**
     * @attribute circular
     */
    protected int boundVars_visited = -1;
    protected boolean boundVars_computed = false;
    protected boolean boundVars_initialized = false;
    protected Set<VarDecl> boundVars_value;
    /**
     * Fixpoint over the whole set, starting from the empty set and recomputed until two successive
     * results are equal; it is cached through boundVars_computed only under the same
     * final-and-no-boundary rule, and a reset pass clears the initialized flag so the next call
     * starts again from empty.
     */
    public Set<VarDecl> boundVars() {
        if (boundVars_computed) {
            return boundVars_value;
        }
        ASTNode$State state = state();
        if (!boundVars_initialized) {
            boundVars_initialized = true;
            boundVars_value = Collections.emptySet();
        }
        if(!state.IN_CIRCLE) {
            state.IN_CIRCLE = true;
            int num = state.boundariesCrossed;
            boolean isFinal = this.is$Final();
            do {
                boundVars_visited = state.CIRCLE_INDEX;
                state.CHANGE = false;
                Set<VarDecl> new_boundVars_value = boundVars_compute();
                if((new_boundVars_value == null && boundVars_value != null) || (new_boundVars_value != null && !new_boundVars_value.equals(boundVars_value))) {
                    state.CHANGE = true;
                }
                boundVars_value = new_boundVars_value;
                state.CIRCLE_INDEX++;
            } while(state.CHANGE);
            if(isFinal && num == state().boundariesCrossed) {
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
        if(boundVars_visited != state.CIRCLE_INDEX) {
            boundVars_visited = state.CIRCLE_INDEX;
            if (state.LAST_CYCLE) {
                boundVars_computed = true;
                Set<VarDecl> new_boundVars_value = boundVars_compute();
                return new_boundVars_value;
            } if (state.RESET_CYCLE) {
                boundVars_computed = false;
                boundVars_initialized = false;
                boundVars_visited = -1;
                return boundVars_value;
            }
            Set<VarDecl> new_boundVars_value = boundVars_compute();
            if((new_boundVars_value == null && boundVars_value != null) || (new_boundVars_value != null && !new_boundVars_value.equals(boundVars_value))) {
                state.CHANGE = true;
            }
            boundVars_value = new_boundVars_value;
            return boundVars_value;
        }
        return boundVars_value;
    }
    /**
     * @apilevel internal
     */
    private Set<VarDecl> boundVars_compute()  {

        Collection<VarDecl> vars = getVarDecls();
        if (vars.size() == 0)
          return Collections.emptySet();

        // Only the first declaration's polarity is read, so all declarations of one scope are
        // taken to share it.
        boolean polarity = vars.iterator().next().isPositive();
        BoundSet bset = unionBoundVars(this, polarity);
        Set<VarDecl> allBound = bset.alwaysBound();
        Set<VarDecl> result = SetAccumulator.<VarDecl>make(allBound).
          intersect(vars).asSet();
        return result;
      }
    /**
     * @apilevel internal
     */
    protected VariableUsage findSolitaryUsage(VarDecl var) {
        return isPositive() ? andSolitaryUsages(getChildren(), var) : orSolitaryUsages(getChildren(), var);
    }
    /**
     * @attribute syn
     */
    public boolean hasSolitaryUsage(VarDecl var) {
        ASTNode$State state = state();
        return findSolitaryUsage(var).equals(VariableUsage.SOLITARY);
    }
    /**
     * @attribute inh
     */
    protected boolean varsInScope_computed = false;
    protected Collection<VarDecl> varsInScope_value;
    /**
     * Inherited from the parent, which is asked with this node as caller; cached only when the
     * node is final and no boundary was crossed during the request.
     */
    public Collection<VarDecl> varsInScope() {
        if(varsInScope_computed)
            return varsInScope_value;
        ASTNode$State state = state();
        int num = state.boundariesCrossed;
        boolean isFinal = this.is$Final();
        varsInScope_value = getParent().Define_Collection_VarDecl__varsInScope(this, null);
        if(isFinal && num == state().boundariesCrossed) varsInScope_computed = true;
        return varsInScope_value;
    }
    /**
     * @apilevel internal
     */
    public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
        if(caller == getConseqNoTransform()) {
            return enclosingHierarchical();
        }
        if(caller == getGuardNoTransform()) {
            return enclosingHierarchical();
        }
        return getParent().Define_Option_Hierarchical__enclosingHierarchical(this, caller);
    }
    /**
     * @apilevel internal
     */
    public boolean Define_boolean_isScopePoint(ASTNode caller, ASTNode child) {
        if(caller == getConseqNoTransform()) {
            return true;
        }
        if(caller == getGuardNoTransform()) {
            return true;
        }
        return super.Define_boolean_isScopePoint(caller, child);
    }
    /**
     * @apilevel internal
     */
    public StaticConstraint<VarDecl> Define_StaticConstraint_VarDecl__varDeclTypes(ASTNode caller, ASTNode child) {
        if(caller == getConseqNoTransform()) {
            StaticConstraint<VarDecl> sc1 = varDeclTypes();
            StaticConstraint<VarDecl> sc2 = constraintBuilderForVarDeclTypes().forFormula(getConseq(), ruleHead());
            StaticConstraint<VarDecl> sc = sc1.and(sc2);
            return sc;
        }
        if(caller == getGuardNoTransform()) {
            StaticConstraint<VarDecl> sc1 = varDeclTypes();
            StaticConstraint<VarDecl> sc2 = constraintBuilderForVarDeclTypes().forFormula(getGuard(), ruleHead());
            StaticConstraint<VarDecl> sc = sc1.and(sc2);
            return sc;
        }
        return super.Define_StaticConstraint_VarDecl__varDeclTypes(caller, child);
    }
    /**
     * @apilevel internal
     */
    public Option<VarDecl> Define_Option_VarDecl__lookupVarName(ASTNode caller, ASTNode child, String name, int level) {
        if(caller == getConseqNoTransform()) {
            assert name != null;
            assert level >= 0;
            return findVarDecl(name, level);
        }
        if(caller == getGuardNoTransform()) {
            assert name != null;
            assert level >= 0;
            return findVarDecl(name, level);
        }
        return getParent().Define_Option_VarDecl__lookupVarName(this, caller, name, level);
    }
    /**
     * @apilevel internal
     */
    public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level) {
        int childIndex = this.getIndexOfChild(caller);
        assert name != null;
        assert level >= 0;
        return lookupPredicate(name, level, true);
    }
    /**
     * @apilevel internal
     */
    public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level, boolean create) {
        int childIndex = this.getIndexOfChild(caller);
        assert name != null;
        assert level >= 0;
        return lookupPredicate(name, level, create);
    }
    /**
     * @apilevel internal
     */
    public Collection<VarDecl> Define_Collection_VarDecl__varsInScope(ASTNode caller, ASTNode child) {
        int childIndex = this.getIndexOfChild(caller);
        Collection<VarDecl> decls = StatsSet.wrap("Scope.varsInScope", new LinkedHashSet<VarDecl>(varsInScope()));
        decls.addAll(getVarDecls());
        return decls;
    }
    /**
     * @apilevel internal
     */
    public boolean Define_boolean_predicateRegistered(ASTNode caller, ASTNode child, String name, int level) {
        int childIndex = this.getIndexOfChild(caller);
        return isPredicateRegistered(name, level) || predicateRegistered(name, level);
    }
    public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
