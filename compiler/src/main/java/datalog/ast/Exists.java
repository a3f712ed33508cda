/*
 * Represents an existential quantifier in the formula tree. It holds one child formula and acts as
 * a scope that owns three things: the declarations quantified over that formula, the map from each
 * declaration to its uses, and per-level maps of the predicates registered here. Most formula
 * queries and transformations pass straight to the child. Scope lookups consult the local
 * declarations or predicates first and then defer to the superclass or an enclosing scope.
 * Declarations must be computed or set before getVarDecls, localVarDeclMap, addVarDecl or
 * removeVarDecl are called, since those throw otherwise. Cached attributes such as boundVars are
 * found by repeated evaluation until the value stops changing, and flushCache and clone clear
 * them.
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

public class Exists extends Formula implements Cloneable, Scope, PredicateScope {
  /**
   * Declarations quantified by this node, keyed by variable name. It stays null until
   * computeVarDecls or a setVarDecls overload runs, and varDeclsComputed tests exactly that.
   */
  VarDeclMap _varDeclMap;
  /**
   * Resets every cached attribute held by this node so the next query recomputes it. A
   * boundVars_visited of -1 means "not evaluated in any iteration round".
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
   * After the superclass clone, every cache on the copy is reset, and the copy is marked as
   * neither inside an iteration cycle nor final. The copy therefore computes its own attribute
   * values instead of reusing the source's.
   */
  public Exists clone() throws CloneNotSupportedException {
    Exists node = (Exists) super.clone();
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
   * Produces a detached shallow copy. The parent link is cleared, and the children array is cloned
   * so that setChild on the copy does not write into the source's array, although the child nodes
   * themselves are still shared.
   */
  public Exists copy() {
    try {
      Exists node = clone();
    node.parent = null; 
    if(children != null) {
      node.children = (ASTNode[]) children.clone();
    }  
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " +
        getClass().getName());
    }
  }
  /**
   * Deep-copies the subtree by replacing each non-null child slot of the shallow copy with that
   * child's own full copy. Null slots stay null. No declarations are set here, unlike in
   * lbFullCopy.
   */
  public Exists fullCopy() {
    Exists tree = copy();
    if(children != null) {
      for(int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  public boolean needsDNF() {
        return getFormula().needsDNF();
    }

  /**
   * If every declaration is solitary, the quantifier can be pushed into the disjuncts, so the body
   * is asked with quantified false. If any declaration is not solitary, the body is asked with
   * true. With no declarations at all, allSolitary stays true.
   */
  public boolean canDNF(boolean quantified) {
		boolean allSolitary = true;
		for(VarDecl d : getVarDecls()) {
			if(!d.isSolitary()) {
				allSolitary = false;
				break;
			}
		}
		return getFormula().canDNF(!allSolitary);
	}

  public boolean hasPrimitiveTypes() {
    return getFormula().hasPrimitiveTypes();
  }

  /**
   * Rebuilds this quantifier around a body that is already in DNF. Unnegated, each disjunct gets
   * its own Exists holding copies of only the declarations whose names occur in it; for example,
   * exists x,y over disjuncts p(x) and q(y) yields two nodes declaring x and y respectively.
   * Negated, the disjuncts are rejoined under one Exists with all declarations, and that Exists is
   * wrapped in a single Negation.
   */
  ArrayList<Formula> applyExists(boolean negated, ArrayList<Formula> body) {
		ArrayList<Formula> results = new ArrayList<Formula>();
		if(!negated) {
			for(int i = 0; i < body.size(); i++) {
				Formula disjunct = body.get(i);
				Exists ex = new Exists(disjunct);
				// The new declarations are set and its uses collected only between swap(ex) and
				// ex.swap(this). collectVarUses has to run after setVarDecls because
				// mapVarDeclToUses keeps only uses whose declaration is present in the scope's
				// map.
				swap(ex);
				Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();
				for(VarDecl decl : getVarDecls()) {
					// Only declarations whose name appears in this disjunct are copied, so a
					// disjunct never quantifies a variable it does not mention.
					if(ex.containsVar(decl.getName())) {
						VarDecl newDecl = decl.copyForNewScope(ex);
						varDeclMap.put(newDecl.getName(), newDecl);
					}
				}
				ex.setVarDecls(varDeclMap);
				ex.collectVarUses();
				ex.swap(this);
				results.add(ex);
			}
		} else {
			Formula existForm = null;
			// A single disjunct is used as it is. Several disjuncts are joined into one
			// Disjunction so that one quantifier covers them all.
			if(body.size() > 1) {
				List<Formula> disjuncts = new List<Formula>();
				for(Formula f : body)
					disjuncts.add(f);
				existForm = new Disjunction(disjuncts);
			} else
				existForm = body.get(0);
			Exists ex =  new Exists(existForm);
			swap(ex);
			Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();
			for(VarDecl decl : getVarDecls()) {
				VarDecl newDecl = decl.copyForNewScope(ex);
				varDeclMap.put(newDecl.getName(), newDecl);
			}
			ex.setVarDecls(varDeclMap);
			ex.collectVarUses();
			ex.swap(this);
			results.add(new Negation(ex));
		}
		return results;
	}

  /**
   * Debug output. When declarations are not computed it appends a note instead, so dumping a
   * partly built tree does not throw from getVarDecls. It then lists every predicate registered on
   * this scope together with its class.
   */
  public void dumpTree(StringBuilder b, String indent) {
    super.dumpTree(b, indent);
    if(!varDeclsComputed()) {
      b.append(indent + "   VarDecls has not been computed on this scope\n");
    } else {
      dumpVarDecls(b, getVarDecls(), indent);
    }
    b.append("\n");
    for(Predicate pred : getAllPredicates()) {
      b.append(indent + "  Predicate: " + pred + " (" + pred.getClass() + ")\n");
    }
  }

  boolean canEquiv(Object that) {
        return that instanceof Exists;
    }
  /**
   * Equivalence ignores declarations: it requires super.equiv plus equivalence of the two bodies.
   * equivWithVar adds the declaration check on top of this.
   */
  public boolean equiv(Object that) {
		if(that instanceof Exists) {
			Exists e = (Exists) that;
			return super.equiv(e) && getFormula().equiv(e.getFormula());
		} else
			return false;
	}

    /* Checks whether this Exists and the passed Exists
	 * have the same number of local variable declarations,
	 * and the declared variables match. */
    public boolean equivWithVar(Object that) {
	  if(!equiv(that))
		  return false;
	  // equiv has already succeeded at this point, which guarantees that is an Exists, so the cast
	  // below cannot fail.
	  VarDeclMap thisVarDecls = _varDeclMap;
	  VarDeclMap thatVarDecls = ((Exists) that)._varDeclMap;
	  // Only names are compared, not the declaration objects or their types. Equal sizes plus
	  // every name of this map being present in the other means the two name sets are the same.
	  if(thisVarDecls.size() != thatVarDecls.size())
		  return false;
	  for(String thisVarName : thisVarDecls.keySet()) {
		  if(!thatVarDecls.containsKey(thisVarName))
			  return false;
	  }
	  return true;
  }
  public void reorderAtoms() {
    getFormula().reorderAtoms();
  }
   public scala.collection.Set<Expr> findCandidates() {
     return hierarchicalError();
   }

  public Exists substitute(LegacySubstitution sub) {
    setFormula(getFormula().substitute(sub));
    return this;
  }

  /**
   * Removing atoms can remove variable occurrences, so uses are recollected afterwards to keep
   * _varDecl2UsesMap in step with the body. The returned flag is the body's result.
   */
  public boolean elimRedundantAtoms(boolean trivial) {
    boolean b = getFormula().elimRedundantAtoms(trivial);
    collectVarUses();
    return b;
  }

  public java.util.List<Formula> conjunctiveChildren() {
		return getFormulaNoTransform().conjunctiveChildren();
	}

  /**
   * Consistency check that prints each problem to standard error and keeps going, returning false
   * if any was found. The per-declaration checks run only when both maps exist. Each declaration
   * must name this node as its scope and must have an entry in the uses map. Each of its uses must
   * have an enclosing scope that lies inside this node.
   */
  public boolean checkVarDeclAndUses() {
	  boolean b = super.checkVarDeclAndUses();
	  if(_varDeclMap == null) {
		  b = false;
		  System.err.println("_varDeclMap null in exists: " + this);
		  System.err.println(pp());
	  }
	  if(_varDecl2UsesMap == null) {
		  b = false;
		  System.err.println("_varDecl2UsesMap null in exists: " + this);
		  System.err.println(pp());
	  }
	  if(b) {
		  for(VarDecl decl : _varDeclMap.values()) {
			  if(decl.scope() != this) {
				  b = false;
				  System.err.println("VarDecl " + decl.dumpString() + " has scope: " + decl.scope() + ", which is not the same as this Exists: " + this);
			  }
			  if(!(_varDecl2UsesMap.containsKey(decl))) {
				b = false;
				System.err.println("VarDecl " + decl.dumpString() + " does not have uses!");
			  } else {
				  Collection<VarName> uses = decl.allUses();
				  for(VarName use : uses) {
					  Option<Scope> scope = use.enclosingScope();
					  if(scope.isNone()) {
						  b = false;
						  System.err.println("VarDecl " + decl.dumpString() + " has a use " + use + " which has no enclosing scope!");
					  } else if(!((ASTNode) scope.unwrap()).enclosedBy(this)) {
						  b = false;
						  System.err.println("VarDecl " + decl.dumpString() + " has a use " + use + " with enclosing scope " + scope.unwrap() + ", however it is expected to have the scope of " + this);
					  }
				  }
			  }
	  	      // Runs for every declaration, whether or not it passed the checks above. It fails if
	  	      // another scope in the clause declares the same name.
	  	      Scope conflictScope = enclosingClause().checkNoOtherVarDeclByName(decl.getName(), this);
		      if(conflictScope != null) {
		    	  b = false;
		    	  System.err.println("VarDecl  " + decl.dumpString() + " is doubly declared in another scope:\n" + conflictScope.dumpTree());
		      }
		  }
	  }
	  return b;
  }

   /**
    * In a normalized tree, an Exists is accepted in these positions: directly under a Negation, a
    * Branch or Cases; with a Disjunction as grandparent; or as the whole head or body of its rule,
    * or a whole side of its constraint. Any other position inside a rule or constraint is reported
    * as nested and fails. Outside rules and constraints the check passes.
    */
   public boolean checkNormalizedTree() {
    if(getParent() instanceof Negation)
      return true;
    if(getParent().getParent() instanceof Disjunction)
      return true;
    if(getParent() instanceof Branch || getParent() instanceof Cases)
      return true;
    if(inRule()) {
      Rule rule = enclosingRule();
      if(this == rule.getHead() || this == rule.getBody())
	return true;
      System.err.println("Nested Exists:\n" + rule.dumpTree());
      return false;
    } else if(inConstraint()) {
      Constraint cons = enclosingConstraint();
      if(this == cons.getRhs() || this == cons.getLhs())
	return true;
      System.err.println("Nested Exists:\n" + cons.dumpTree());
      return false;
    }
    return true;
  }

   /**
    * Collects the atoms of the quantified formula into the list.
    */
   public void collectAbstractAtoms(ArrayList<AbstractAtom> list) {
     getFormula().collectAbstractAtoms(list);
   }

  public void protoClauseHeadHelper(ProtoBuf.ClauseHead.Builder head) {
    getFormula().protoClauseHeadHelper(head);
  }

  /**
   * The declarations are added to the serialization scope before the body is serialized, so they
   * are already present in scope while the body's formula is built.
   */
  public ProtoBuf.Formula protoFormula(ProtoScope scope) {
    for(VarDecl decl : getVarDecls())
      scope.add(decl);
    return getFormula().protoFormula(scope);
  }

  /**
   * Same order as protoFormula: declarations first, then the body's conjuncts are serialized in
   * the given context.
   */
  public void protoConjuncts(ProtoScope scope, FormulaContext ctx) {
    for(VarDecl decl : getVarDecls()) {
      scope.add(decl);
    }
    getFormula().protoConjuncts(scope, ctx);
  }

   public void wellFormedHeadCheck() {
     getFormula().wellFormedHeadCheck();
  }

   /**
    * Adds the free variables of the body minus the names declared here. For example, with body
    * p(x,y) and x declared, only y is added to accum. Before declarations are computed, the
    * superclass computation is used instead.
    */
   public void accumulateFreeVarsFromChild(Set<String> accum) {
     if(varDeclsComputed()) {
       Set<String> freeVars = new LinkedHashSet<String>();
       getFormula().accumulateFreeVarsFromChild(freeVars);
       Collection<String> boundVars = Arrays.asList(localVarDeclMap().keySet());
       freeVars.removeAll(boundVars);
       accum.addAll(freeVars);
     } else {
       super.accumulateFreeVarsFromChild(accum);
     }
   }

   /**
    * Combines seed 53, the class hash and the body's hash, each step multiplying by 757.
    * Declarations do not contribute, which matches equiv ignoring them.
    */
   public int structHash() {
     int result = 53;
     result = 757 * result + Exists.class.hashCode();
     result = 757 * result + getFormula().structHash();
     return result;
   }

  public Exists substitute(Substitution sub) {
    setFormula(getFormula().substitute(sub));
    return this;
  }

  /**
   * Type-checks this scope's bound variables against the type constraint gathered from the body,
   * passing Option.none() as the second argument.
   */
  public void typeCheck() {
    StaticConstraint<VarDecl> innerTypes = getFormula().varDeclTypes();
    getFormula().typeCheckVarDecls(boundVars(), Option.none(), innerTypes);
  }

  public void flushAttributes() {
    super.flushAttributes();
  }

  /**
   * After the superclass copy, the copy's declarations are set in one of two ways. With
   * makeNewVars they are fresh copies tied to the new node; without it they come from
   * modifyVarDeclsForNewScope applied to the existing declarations.
   */
  public Exists lbFullCopy(boolean makeNewVars) {
    Exists newE = (Exists)super.lbFullCopy(makeNewVars);

    Map<String, VarDecl> newDeclMap = makeNewVars ? VarDecl.copyVarDeclsForNewScope(getVarDecls(), newE) : VarDecl.modifyVarDeclsForNewScope(getVarDecls(), newE);
    newE.setVarDecls(newDeclMap);
    return newE;
  }

  public Predicate getExistingType(VarDecl v) {
    return getFormula().getExistingType(v);
  }

  /**
   * A name declared in this scope is returned before the superclass search runs, so local
   * declarations shadow outer ones.
   */
  public Option<VarDecl> findPredicateVariable(String name) {
    VarDeclMap map = localVarDeclMap();
    if (map.containsKey(name)) {
      return Option.some(map.get(name));
    }
    return super.findPredicateVariable(name);
  }
  /**
   * Uses of each declaration owned here. mapVarDeclToUses replaces the whole map, while addUse and
   * removeUse edit single uses.
   */
  Map<VarDecl, Collection<VarName>> _varDecl2UsesMap = AdaptiveMap.create();
  /**
   * Predicates registered on this scope, keyed first by level and then by name. A level has no
   * entry until something is registered at it.
   */
  private Map<Integer, Map<String, Predicate>> _predicateMaps = StatsMap.wrap("Exists._predicateMaps",new LinkedHashMap<Integer, Map<String, Predicate>>());
  /**
   * Declares every name the body quantifies implicitly, building the map through the program's
   * factory with this node as the owning scope. The superclass step runs afterwards.
   */
  public void computeVarDecls() {
    Set<String> names = getFormula().implicitlyQuantifiedNames();
    _varDeclMap = getProgram().getVarDeclFactory().createMap(names, this);
    super.computeVarDecls();
  }
  /**
   * Gathers uses at this node's level into a fresh ordered map. mapVarDeclToUses then keeps only
   * the entries whose declaration belongs to this scope.
   */
  public void collectVarUses() {
    Map<VarDecl, Collection<VarName>> map =
      StatsMap.<VarDecl, Collection<VarName>>wrap("collectVarUses", new LinkedHashMap<VarDecl, Collection<VarName>>());
    collect(CollectVarUses.INSTANCE, map, level());
    mapVarDeclToUses(map);
  }
   /**
    * Asks each declaration to check itself for solitary use relative to this scope.
    */
   public void checkSolitaryVariables() {
     for(VarDecl var : getVarDecls()) {
       var.checkSolitary(this);
     }
   }
   /**
    * Checks each declaration's usage unless the enclosing clause is an unknown aggregate. The
    * whole check is timed as a profiler section.
    */
   public void variableBindingCheck() {
     Object token0 = CompilerOptions.getProfiler().enter("Exists.variableBindingCheck");
     if(!enclosingClause().isUnknownAggregate()) {
       for(VarDecl var : getVarDecls()) {
         var.checkUsage();
       }
     }
     CompilerOptions.getProfiler().exit(token0);
   }
  /**
   * Conjoins f inside the quantifier rather than beside it, so the result stays this Exists around
   * the combined body.
   */
  public Formula conjunctWith(Formula f) {
    Formula form = getFormula().conjunctWith(f);
    setFormula(form);
    return this;
  }
   /**
    * Matches a local declaration only when the requested level equals this node's level.
    * Otherwise, or when no name matches, the search continues in the superclass.
    */
   VarDecl _existentialVarNameSearch(String name, int level) {
     if(level() == level)
       for(VarDecl d : getVarDecls())
         if(d.getName().equals(name))
           return d;
     return super._existentialVarNameSearch(name, level);
   }
   public ASTNode getNode() {
           return this;
       }
   /**
    * Returns null at once when this node is the asking scope or has no declarations yet. Otherwise
    * it reports this scope as the conflict when it declares the name, unless both scopes sit at
    * the same level under a disjunction. With no conflict here, the superclass continues the
    * search.
    */
   public Scope checkNoOtherVarDeclByName(String name, Scope thisScope) {
     if(this == thisScope)
       return null;
     if(_varDeclMap == null)
       return null;
     for(VarDecl decl : _varDeclMap.values())
       if(decl.getName().equals(name) && !ASTNode.sameLevelUnderDisjunction(this, thisScope))
         return this;
     return super.checkNoOtherVarDeclByName(name, thisScope);
   }
   /**
    * Returns a predicate registered here at level. When none exists and create is set, an unquoted
    * scope with positive level may supply one for a lower level through a predicate-variable
    * declaration at exactly level + 1; for example, a declaration at level 2 supplies a predicate
    * at level 1.
    */
   public Option<Predicate> findPredicate(String name, int level, boolean create) {
    assert name != null;
    assert level >= 0;

    Option<Predicate> optPred = getPredicate(name, level);
    if (create && optPred.isNone() && !isQuoted() && getLevel() > 0 && level < getLevel()) {
      Option<VarDecl> varDeclOpt = findPredicateVariable(name);
      if (varDeclOpt.isSome()) {
        VarDecl varDecl = varDeclOpt.unwrap();
        if (varDecl.level() == level + 1) {
          optPred = varDecl.scope().getPredicate(name, level);
          // The declaring scope is checked for an existing predicate first. Only when none is
          // found is a new PredicateVariable made and registered on that declaring scope, not on
          // this node.
          if (optPred.isNone()) {
            Clause clause = clauseOrEnclosingClause();
            PredicateVariable pv = PredicateVariable.newInstance(name, varDecl, clause);
            varDecl.scope().registerPredicate(pv);
            optPred = Option.some((Predicate) pv);
          }
        }
      }
    }
    return optPred;
  }
  /**
   * The first two overloads build a new VarDeclMap from the declaration values, so the keys of a
   * passed map are not consulted. The third stores the given map itself.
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
  public void setVarDecls(VarDeclMap declMap) {
    _varDeclMap = declMap;
  }
  /**
   * A second declaration with an existing name is rejected rather than replacing the first.
   */
  public void addVarDecl(VarDecl decl) {
    if(_varDeclMap == null)
      throw new InternalCompilerException("Cannot invoke addVarDecl on Scope when VarDecl's have not been computed");
    if(_varDeclMap.containsKey(decl.getName()))
      throw new InternalCompilerException("Scope already contains VarDecl with name " + decl.getName());
    _varDeclMap.add(decl);
  }
  /**
   * Removes the given declaration from the map; its entry in the uses map is left as it is.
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
  public Collection<VarName> getVarUses(VarDecl decl) {
    return _varDecl2UsesMap.get(decl);
  }
  /**
   * Throws when the declaration has no uses entry or the use is not in it, so removing a stale use
   * is reported instead of ignored.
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
   * The use set for a declaration is created on its first recorded use.
   */
  public void addUse(VarDecl decl, VarName use) {
  	assert decl != null;
  	assert use != null;
  	assert _varDecl2UsesMap != null;
    if(!_varDecl2UsesMap.containsKey(decl))
      _varDecl2UsesMap.put(decl, AdaptiveSet.<VarName>create());
    Collection<VarName> uses = _varDecl2UsesMap.get(decl);
    uses.add(use);
  }

  /**
   * Keeps the declarations that still have uses and appends the others to removed. It then
   * rebuilds the map from the kept ones in their existing order.
   */
  public void removeUnusedVarDeclsHelp(Collection<VarDecl> removed) {
    super.removeUnusedVarDecls(removed);
    ArrayList<VarDecl> usedDecls = new ArrayList<VarDecl>();
    for(VarDecl decl : getVarDecls()) {
      if(decl.hasUses()) {
        usedDecls.add(decl);
      } else {
        removed.add(decl);
      }
    }
    setVarDecls(usedDecls);
  }

  public void removeUnusedVarDecls(Collection<VarDecl> removed) {
    removeUnusedVarDeclsHelp(removed);
  }

  /**
   * The incoming map may hold declarations from several scopes. An entry is kept only if its key
   * is the very object declared here under that name, so a same-named declaration of another scope
   * fails the identity check. The full map is then passed on to the superclass.
   */
  public void mapVarDeclToUses(Map<VarDecl, Collection<VarName>> map) {
    _varDecl2UsesMap = StatsMap.wrap(
        "ASTNode.mapVarDeclsToUses",
        new LinkedHashMap<VarDecl, Collection<VarName>>());
    for (Map.Entry<VarDecl, Collection<VarName>> entry : map.entrySet()) {
      VarDecl decl = entry.getKey();
      VarDecl decl2 = localVarDeclMap().get(decl.getName());
      if (decl == decl2)
        _varDecl2UsesMap.put(decl, entry.getValue());
    }
    super.mapVarDeclToUses(map);
  }
  /**
   * Searches the local declarations by name before handing the search to the superclass.
   */
  public Option<VarDecl> topdownSearchVarDecl(String var) {
    for(VarDecl d : getVarDecls())
      if(d.getName().equals(var))
        return Option.some(d);
    return super.topdownSearchVarDecl(var);
  }
  /**
   * There are three cases by level. At this node's level, local declarations are searched first
   * and then lookupVarName. A requested level above this node's goes straight to lookupVarName. A
   * level below this node's finds nothing, so with this node at level 1 a query for level 0
   * returns none.
   */
  public Option<VarDecl> findVarDecl(String name, int level) {
    assert name != null;
    assert level >= 0;

    if(level() == level) {
      for(VarDecl d : getVarDecls())
        if(d.getName().equals(name))
          return Option.some(d);
      return lookupVarName(name, level);
    } else if(level() < level) {
      return lookupVarName(name, level);
    } else {
      return Option.none();
    }
  }

   /**
    * Drops all registrations by replacing the map with an empty one.
    */
   public void clearPredicates() {
    _predicateMaps = StatsMap.wrap("Scope._predicateMaps",new LinkedHashMap<Integer, Map<String, Predicate>>());
  }
  /**
   * Prepares empty global and local maps for every level from 0 to the program's maximum
   * inclusive, so any level lookup finds a map, and then runs the two-map registration.
   */
  public void registerPredicates() {
    Map<Integer, Map<String, Predicate>> globalMap =
      StatsMap.<Integer, Map<String, Predicate>>wrap("Scope.registerPredicates.global",
        new LinkedHashMap<Integer, Map<String, Predicate>>());
    Map<Integer, Map<String, PredicateVariable>> localMap =
      StatsMap.<Integer, Map<String, PredicateVariable>>wrap("Scope.registerPredicates.local",
        new LinkedHashMap<Integer, Map<String, PredicateVariable>>());
    Program prog = getProgram();
    int maxLevel = prog.maxLevel();
    for (int level = 0; level <= maxLevel; ++level) {
      globalMap.put(level, StatsMap.<String, Predicate>wrap("Scope.registerPredicates.global.entry",
        new LinkedHashMap<String, Predicate>()));
      localMap.put(level, StatsMap.<String, PredicateVariable>wrap("Scope.registerPredicates.local.entry",
        new LinkedHashMap<String, PredicateVariable>()));
    }
    registerPredicates(globalMap, localMap);
  }
  public void registerPredicates(
    Map<Integer, Map<String, Predicate>> globalMap,
    Map<Integer, Map<String, PredicateVariable>> localMap) {
    assert globalMap != null;
    assert localMap != null;
    super.registerPredicates(globalMap, localMap);
    // After the superclass pass, some predicate variables are moved from the local map into this
    // scope's registry: those owned by this node whose level is one below this node's. The
    // iterator's remove takes them out of localMap while the loop runs.
    for (Map<String, PredicateVariable> map: localMap.values()) {
      Set<Map.Entry<String, PredicateVariable>> entries = map.entrySet();
      Iterator<Map.Entry<String, PredicateVariable>> it = entries.iterator();
      while (it.hasNext()) {
        Map.Entry<String, PredicateVariable> entry = it.next();
        PredicateVariable pv = entry.getValue();

        // The predicate variable is at the level of its containing scope, but
        // the predicate itself is level + 1, so that you can bind what the
        // predicate to be a predicate from a lower level, but it must be at
        // level+1.
        if (pv.getLevel().isSome() &&
            pv.getLevel().unwrap() + 1 == getLevel() &&
            pv.scope() == this)
        {
          registerPredicate(pv);
          it.remove();
        }
      }
    }
  }
  // Variables declared by this scope are removed from the bound sets of the body.
  public BoundSet findBoundVars(boolean polarity) {
    BoundSet s = super.findBoundVars(polarity);
    Collection<VarDecl> vars = getVarDecls();
    // With no declarations, the body's set is returned unchanged. Otherwise each of the three sets
    // loses this scope's variables; for example, bound {x,y} with x declared here becomes {y}.
    if (vars.size() > 0) {
      SetAccumulator<VarDecl> bound = SetAccumulator.make(
          s.bound()).subtract(vars);
      SetAccumulator<VarDecl> alwaysBound = SetAccumulator.make(
          s.alwaysBound()).subtract(vars);
      SetAccumulator<VarDecl> unbound = SetAccumulator.make(
          s.unbound()).subtract(vars);
      s = new BoundSet(bound.asSet(), alwaysBound.asSet(), unbound.asSet());
    }
    return s;
  }
  public Option<Predicate> lookupPredicate(String name, int level) {
    return lookupPredicate(name, level, true);
  }

  /**
   * Searches this scope first, then walks outward through the enclosing predicate scopes, each
   * applying the same rule. The result is none only when no scope up to the outermost knows the
   * name.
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
   * Returns read-only views. The inner views stay live over this scope's maps, so later
   * registrations show through them.
   */
  public Map<Integer, Map<String, Predicate>> getAllPredicateMaps() {
    Map<Integer, Map<String, Predicate>> maps = StatsMap.<Integer, Map<String, Predicate>>wrap(
        "PredicateScope.getAllPredicateMaps",
        new LinkedHashMap<Integer, Map<String, Predicate>>());
    for (Map.Entry<Integer, Map<String, Predicate>> entry : _predicateMaps.entrySet()) {
      maps.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
    }
    return Collections.unmodifiableMap(maps);
  }
  /**
   * A level that has never had a registration gives an empty map rather than null.
   */
  public Map<String, Predicate> getPredicateMap(int level) {
    assert level >= 0;
    if (_predicateMaps.containsKey(level))
      return Collections.unmodifiableMap(_predicateMaps.get(level));
    else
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
   * Registering the same object again under a name changes nothing, while a different predicate
   * under a name already used at that level throws. A missing level map is created on demand.
   */
  public void registerPredicate(Predicate p, int level) {
    assert p != null;
    assert level >= 0;

    ASTNode node = this;
    assert !(p instanceof PredicateVariable) ||
      !((node instanceof Program) || (node instanceof CompilationUnit));

    String name = p.getName();
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      if (map.containsKey(name)) {
        if (map.get(name) != p)
          throw new InternalCompilerException(this,
            "A predicate with the name \"" + name + "\" (" +
            map.get(name).getClass() + ":" +
            System.identityHashCode(map.get(name)) +
            ") has already been registered at level " + level + " on " + this +
            " (" + System.identityHashCode(this) + ")!");
      } else {
        map.put(name, p);
      }
    } else {
      Map<String, Predicate> map = StatsMap.<String, Predicate>wrap(
          "PredicateScope.registerPredicate", new LinkedHashMap<String, Predicate>());
      map.put(name, p);
      _predicateMaps.put(level, map);
    }
    //Check for a display name on this predicate
    if(p instanceof ConcretePredicate) {
      Program prog = getProgram();
      if(prog.getPredicateDisplayNameMap().containsKey(p.getName())) {
        String displayName = (String) prog.getPredicateDisplayNameMap().get(p.getName());
        ((ConcretePredicate) p).setDisplayName(displayName);
      }
    }
  }
  /**
   * A predicate without a level is registered at every level from 0 to the program maximum
   * inclusive.
   */
  public void registerPredicate(Predicate p) {
    assert p != null;

    Option<Integer> optLevel = p.getLevel();
    if (optLevel.isSome()) {
      int level = optLevel.unwrap();
      assert level >= 0;
      registerPredicate(p, level);
    } else {
      int maxLevel = getProgram().maxLevel();
      for (int level = 0; level <= maxLevel; ++level)
        registerPredicate(p, level);
    }
  }
  /**
   * Mirrors registerPredicate: a predicate without a level is removed from every level from 0 to
   * the program maximum.
   */
  public void unregisterPredicate(Predicate p) {
    assert p != null;

    Option<Integer> optLevel = p.getLevel();
    if (optLevel.isSome()) {
      int level = optLevel.unwrap();
      assert level >= 0;
      unregisterPredicate(p, level);
    } else {
      int maxLevel = getProgram().maxLevel();
      for (int level = 0; level <= maxLevel; ++level)
        unregisterPredicate(p, level);
    }
  }
  /**
   * Removes by name only, so whatever is stored under p's name at that level goes, even if it is a
   * different object.
   */
  public void unregisterPredicate(Predicate p, int level) {
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      map.remove(p.getName());
    }
  }
  /**
   * Runs three profiled phases. First, ref modes are assigned from the program's per-level map.
   * Second, all predicates of this scope are gathered into one ordered set, so a predicate
   * registered at several levels appears once. Third, each predicate in that set is initialized by
   * the program.
   */
  public void initializeScopePredicates(Program prog, int maxLevel) {
    {
      Object token0 = CompilerOptions.getProfiler().enter("determineRefModes");
      for (int level = 0; level <= maxLevel; ++level) {
        Map<Predicate, Collection<Predicate>> refModeMap = prog.getRefModeMap(level);
        for (Map.Entry<Predicate, Collection<Predicate>> entry : refModeMap.entrySet()) {
          entry.getKey().setRefModes(entry.getValue());
        }
      }
      CompilerOptions.getProfiler().exit(token0);
    }
    Collection<Predicate> preds;
    {
      Object token1 = CompilerOptions.getProfiler().enter("mapCopy");
      preds = StatsSet.wrap("PredicateScope.initializeScopePredicates", new LinkedHashSet<Predicate>());
      for (Map<String, Predicate> map: _predicateMaps.values())
        preds.addAll(map.values());
      CompilerOptions.getProfiler().exit(token1);
    }
    {
      Object token2 = CompilerOptions.getProfiler().enter("initializeScopePredicates");
      for (Predicate p : preds) {
        prog.initializePredicate(p);
      }
      CompilerOptions.getProfiler().exit(token2);
    }
  }
  /**
   * Asks the program to freeze the types of every registered predicate. One registered at several
   * levels is visited once per level.
   */
  public void freezePredicateTypes(AssumedArgumentTypes argTypes) {
    Object token0 = CompilerOptions.getProfiler().enter("PredicateScope.freezePredicateTypes");
    for (Map<String, Predicate> map : _predicateMaps.values()) {
      for (Predicate p : map.values()) {
        getProgram().freezePredicateTypes(p, argTypes);
      }
    }
    CompilerOptions.getProfiler().exit(token0);
  }
  public Exists() {
    super();


  }
  /**
   * A single child slot, holding the quantified body.
   */
  public void init$Children() {
    children = new ASTNode[1];
  }
  public Exists(Formula p0) {
    setChild(p0, 0);
  }
  protected int numChildren() {
    return 1;
  }
  public boolean mayHaveRewrite() {
    return true;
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
  public boolean hasCases() {
    state();
return getFormulaNoTransform().hasCases();
  }
  /**
   * Uses one of two strategies. If every declaration is solitary, the body is converted first and
   * each resulting disjunct gets its own copy of the quantifier. Otherwise the body is converted
   * with negationCount 0, and applyExists treats an odd count as negated; for example, a count of
   * 3 means negated and 2 does not.
   */
  public ArrayList<Formula> toDNF(int negationCount) {
    state();
    assert negationCount >= 0;
    {
            boolean allSolitary = true;
            for(VarDecl d : getVarDecls()) {
                if(!d.isSolitary()) {
                  allSolitary = false;
                  break;
                }
            }
            if(allSolitary) {
                ArrayList<Formula> formulas = getFormula().toDNF(negationCount);
                ArrayList<Formula> finalFormulas = new ArrayList<Formula>();

                for(Formula f : formulas) {
                    Formula finalForm = null;
                    Exists e = null;
                    boolean negated = false;
                    // For a negated disjunct, the quantifier is placed inside the Negation around
                    // the negated formula, and the Negation is rebuilt outside it.
                    if(f instanceof Negation) {
                        e = new Exists((Formula)((Negation) f).getFormulaNoTransform().lbFullCopy(false));
                        negated = true;
                    } else
                        e = new Exists((Formula)f.lbFullCopy(false));

                    // All declarations are copied first. Once uses are collected, the unused ones
                    // are dropped, so each disjunct quantifies only its own variables.
                    Map<String, VarDecl> newDecls = VarDecl.copyVarDeclsForNewScope(getVarDecls(), e);
                    e.setVarDecls(newDecls);

                    swap(e);
                    e.collectVarUses();
                    e.removeUnusedVarDecls();
                    e.swap(this);
                    // A disjunct left with no declarations needs no quantifier, so its body is
                    // used directly. For example, a disjunct that mentions none of the declared
                    // variables ends up unquantified.
                    Formula finalE = e.getVarDecls().size() == 0 ? e.getFormula() : e;
                    if(negated)
                       finalForm = new Negation(finalE);
                     else
                       finalForm = finalE;

                    finalFormulas.add(finalForm);
                }
                return finalFormulas;
            } else
                return applyExists(negationCount%2!=0, getFormula().toDNF(0));
        }
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();

    // Declarations are printed, inside a block comment, only in verbose mode. Otherwise only the
    // body is printed.
    if (verbose) {
      sb.append("/*exists ");
      ppCollection(getVarDecls(), ",", sb, verbose);
      sb.append("*/ ");
    }
    getFormula().pp(sb, verbose);
    return sb;
  }

  public boolean hasWhereFormulas() {
    state();
return getFormulaNoTransform().hasWhereFormulas();
  }
  /**
   * Returns a new Exists around the stripped body; no declarations are set on it here.
   */
  public Formula removeWhereConditions(List<Formula> conditions) {
    state();
return new Exists(getFormula().removeWhereConditions(conditions));
  }
  public boolean hasDelta() {
    state();
return getFormula().hasDelta();
  }
  public boolean containsConstructorBinding(VarDecl var) {
    state();
return getFormula().containsConstructorBinding(var);
  }
  public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
    state();
return getFormula().containsRefmodeBinding(r, var);
  }
  public boolean isQuantifiedTypeConstraint() {
    state();
return getFormula().isSimpleTypeConstraint();
  }
  public boolean hasRealTypeAssertion() {
    state();
// Only a scope above level 0 can report a real type assertion.
return getLevel() > 0 && getFormula().hasRealTypeAssertion();
  }
  public boolean hasUpdate() {
    state();
return getFormula().hasUpdate();
  }
  public boolean hasUpsert() {
    state();
return getFormula().hasUpsert();
  }
    /**
     * Per-declaration cache. An entry is a Boolean once its value is final, or a CircularValue
     * holding the current value and the round of its last evaluation while iteration is running.
     */
    protected Map hasDeclaredType_VarDecl_values;
    // Circular attribute: true if some use of the variable has a declared type.
    public boolean hasDeclaredType(VarDecl decl) {
        Object _parameters = decl;
if(hasDeclaredType_VarDecl_values == null) hasDeclaredType_VarDecl_values = new LinkedHashMap(4);
    ASTNode$State.CircularValue _value;
    if ( hasDeclaredType_VarDecl_values.containsKey(_parameters)) {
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
    // The outermost call runs the fixed-point loop. Starting from false, it recomputes until a
    // round changes nothing, raising CIRCLE_INDEX each round. For example, a value of true found
    // in round one differs from false, so round two runs, finds true again, and the loop ends.
    ASTNode$State state = state();
    if(!state.IN_CIRCLE) {
      state.IN_CIRCLE =  true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      boolean new_hasDeclaredType_VarDecl_value;
      do {
        _value.visited = new Integer(state.CIRCLE_INDEX);
        state.CHANGE = false;
        new_hasDeclaredType_VarDecl_value = hasDeclaredType_compute(decl);
                if(new_hasDeclaredType_VarDecl_value!=((Boolean)_value.value).booleanValue()) {
          state.CHANGE = true;
          _value.value = new_hasDeclaredType_VarDecl_value;
        }
        state.CIRCLE_INDEX++;
      } while(state.CHANGE);
      // The value is stored for good only if the node is final and no boundary was crossed during
      // the loop; a LAST_CYCLE pass then lets nested iterated values store theirs as well.
      // Otherwise the entry is dropped, and a RESET_CYCLE pass lets nested values drop theirs too.
      if(isFinal && num == state().boundariesCrossed){
                hasDeclaredType_VarDecl_values.put(_parameters, new_hasDeclaredType_VarDecl_value);
        state.LAST_CYCLE = true;
        hasDeclaredType_compute(decl);
                state.LAST_CYCLE = false;
      }
      else {
                hasDeclaredType_VarDecl_values.remove(_parameters);
        state.RESET_CYCLE = true;
        hasDeclaredType_compute(decl);
                state.RESET_CYCLE = false;
      }
      state.IN_CIRCLE = false;
      return new_hasDeclaredType_VarDecl_value;
    }
    // A nested call inside a running loop evaluates at most once per round. A new value sets
    // CHANGE so the outer loop repeats, and later calls in the same round return the current
    // approximation.
    if(!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
      _value.visited = new Integer(state.CIRCLE_INDEX);
      boolean new_hasDeclaredType_VarDecl_value = hasDeclaredType_compute(decl);
      if(state.LAST_CYCLE){
              hasDeclaredType_VarDecl_values.put(_parameters, new_hasDeclaredType_VarDecl_value);
      }
      if(state.RESET_CYCLE){
              hasDeclaredType_VarDecl_values.remove(_parameters);
      }
      else if(new_hasDeclaredType_VarDecl_value!=((Boolean)_value.value).booleanValue()) {
        state.CHANGE = true;
        _value.value = new_hasDeclaredType_VarDecl_value;
      }
      return new_hasDeclaredType_VarDecl_value;
        } 
    return ((Boolean)_value.value).booleanValue();
  }
  /**
   * True as soon as one use of the declaration as a variable has a declared type. A declaration
   * with no such uses gives false.
   */
  private boolean hasDeclaredType_compute(VarDecl decl)  {
    for (VarName use: decl.usesAsVar())
      if (use.hasDeclaredType())
	return true;
    return false;
  }
  public Collection<Predicate> getAllPredicates() {
    state();
    Collection<Predicate> predicates = StatsSet.wrap("Scope.getAllPredicates", new LinkedHashSet<Predicate>());
    for (Map<String, Predicate> map: _predicateMaps.values())
      predicates.addAll(map.values());
    return predicates;
  }
    /**
     * Same cache layout as the hasDeclaredType values, one entry per declaration.
     */
    protected Map isBound_VarDecl_values;
    // Circular attribute: true if the variable is among the bound variables of this scope.
    public boolean isBound(VarDecl decl) {
        Object _parameters = decl;
if(isBound_VarDecl_values == null) isBound_VarDecl_values = new LinkedHashMap(4);
    ASTNode$State.CircularValue _value;
    if ( isBound_VarDecl_values.containsKey(_parameters)) {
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
    // Iterates exactly as hasDeclaredType does, starting from false, with the result depending on
    // the current boundVars set.
    ASTNode$State state = state();
    if(!state.IN_CIRCLE) {
      state.IN_CIRCLE =  true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      boolean new_isBound_VarDecl_value;
      do {
        _value.visited = new Integer(state.CIRCLE_INDEX);
        state.CHANGE = false;
        new_isBound_VarDecl_value = isBound_compute(decl);
                if(new_isBound_VarDecl_value!=((Boolean)_value.value).booleanValue()) {
          state.CHANGE = true;
          _value.value = new_isBound_VarDecl_value;
        }
        state.CIRCLE_INDEX++;
      } while(state.CHANGE);
      if(isFinal && num == state().boundariesCrossed){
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
    if(!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
      _value.visited = new Integer(state.CIRCLE_INDEX);
      boolean new_isBound_VarDecl_value = isBound_compute(decl);
      if(state.LAST_CYCLE){
              isBound_VarDecl_values.put(_parameters, new_isBound_VarDecl_value);
      }
      if(state.RESET_CYCLE){
              isBound_VarDecl_values.remove(_parameters);
      }
      else if(new_isBound_VarDecl_value!=((Boolean)_value.value).booleanValue()) {
        state.CHANGE = true;
        _value.value = new_isBound_VarDecl_value;
      }
      return new_isBound_VarDecl_value;
        } 
    return ((Boolean)_value.value).booleanValue();
  }
  /**
   * Membership test in boundVars, which is itself computed by iteration.
   */
  private boolean isBound_compute(VarDecl decl)  {
    return boundVars().contains(decl);
  }
  /**
   * Iteration state for boundVars. The visited field holds the round of the last evaluation, with
   * -1 meaning none. The computed flag marks a final cached value, and the initialized flag marks
   * that the starting empty set has been set.
   */
  protected int boundVars_visited = -1;
  protected boolean boundVars_computed = false;
  protected boolean boundVars_initialized = false;
  protected Set<VarDecl> boundVars_value;
  /**
   * Starts from the empty set and iterates like the attributes above, comparing successive sets
   * with equals. A RESET_CYCLE visit clears the flags so the next query restarts from the empty
   * set.
   */
  public Set<VarDecl> boundVars() {
    if(boundVars_computed) {
      return boundVars_value;
    }
    ASTNode$State state = state();
    if(!boundVars_initialized) {
      boundVars_initialized = true;
      boundVars_value = Collections.<VarDecl>emptySet();
    }
    if(!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      do {
        boundVars_visited = state.CIRCLE_INDEX;
        state.CHANGE = false;
        Set<VarDecl> new_boundVars_value = boundVars_compute();
        if( (new_boundVars_value == null && boundVars_value != null) ||
        	(new_boundVars_value != null && !new_boundVars_value.equals(boundVars_value))) {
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
      }
      else {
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
      if(state.LAST_CYCLE) {
        boundVars_computed = true;
        Set<VarDecl> new_boundVars_value = boundVars_compute();
        return new_boundVars_value;
      }
      if(state.RESET_CYCLE) {
        boundVars_computed = false;
        boundVars_initialized = false;
        boundVars_visited = -1;
        return boundVars_value;
      }
      Set<VarDecl> new_boundVars_value = boundVars_compute();
      if( (new_boundVars_value == null && boundVars_value != null) ||
        (new_boundVars_value != null && !new_boundVars_value.equals(boundVars_value))) {
        state.CHANGE = true;
      }
      boundVars_value = new_boundVars_value;
      return boundVars_value;
    }
    return boundVars_value;
  }
  /**
   * Uses the polarity of the first declaration for all of them. The result is those declarations
   * that are always bound in the union of bound sets for this node; for example, declarations
   * {x,y} with alwaysBound {x,z} give {x}.
   */
  private Set<VarDecl> boundVars_compute()  {
    Collection<VarDecl> vars = getVarDecls();
    if (vars.size() == 0)
      return Collections.emptySet();
    boolean polarity = vars.iterator().next().isPositive();
    BoundSet bset = unionBoundVars(this, polarity);
    Set<VarDecl> allBound = bset.alwaysBound();
    Set<VarDecl> result = SetAccumulator.<VarDecl>make(allBound)
      .intersect(vars).asSet();
    return result;
  }
  public boolean hasSolitaryUsage(VarDecl var) {
    state();
return findSolitaryUsage(var).equals(VariableUsage.SOLITARY);
  }
  protected boolean varsInScope_computed = false;
  protected Collection<VarDecl> varsInScope_value;
  /**
   * Inherited from the parent, which is queried with this node as caller. The result is cached
   * only when the node is final and no boundary was crossed during the query.
   */
  public Collection<VarDecl> varsInScope() {
    if(varsInScope_computed) {
      return varsInScope_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    varsInScope_value = getParent().Define_Collection_VarDecl__varsInScope(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      varsInScope_computed = true;
    }
    return varsInScope_value;
  }
  /**
   * Children asking for the enclosing hierarchical node get this node's own inherited value, so
   * the quantifier adds no level for that query.
   */
  public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
    if (caller == getFormulaNoTransform()) {
      return enclosingHierarchical();
    }
    return getParent().Define_Option_Hierarchical__enclosingHierarchical(this, caller);
  }
  /**
   * For its body, this node marks a scope point.
   */
  public boolean Define_boolean_isScopePoint(ASTNode caller, ASTNode child) {
    if (caller == getFormulaNoTransform())
      return true;
    return super.Define_boolean_isScopePoint(caller, child);
  }
  public boolean Define_boolean_onlyInConjunction(ASTNode caller, ASTNode child) {
    if (caller == getFormulaNoTransform())
      return onlyInConjunction();
    return super.Define_boolean_onlyInConjunction(caller, child);
  }
  /**
   * The body's declaration types are the conjunction of this node's inherited constraint and a
   * constraint built from the body together with the rule head.
   */
  public StaticConstraint<VarDecl> Define_StaticConstraint_VarDecl__varDeclTypes(ASTNode caller, ASTNode child) {
    if (caller == getFormulaNoTransform()) {
      StaticConstraint<VarDecl> sc1 = varDeclTypes();
      StaticConstraint<VarDecl> sc2 =
	constraintBuilderForVarDeclTypes().forFormula(getFormula(), ruleHead());
      StaticConstraint<VarDecl> sc = sc1.and(sc2);
      return sc;
    }
    return super.Define_StaticConstraint_VarDecl__varDeclTypes(caller, child);
  }
  /**
   * Variable lookups from the child resolve through findVarDecl, so names declared here are found
   * before outer ones at the same level.
   */
  public Option<VarDecl> Define_Option_VarDecl__lookupVarName(ASTNode caller, ASTNode child, String name, int level) {
    this.getIndexOfChild(caller);
    assert name != null;
    assert level >= 0;
    return findVarDecl(name, level);
  }
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level) {
    this.getIndexOfChild(caller);
    assert name != null;
    assert level >= 0;
    return lookupPredicate(name, level, true);
  }
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level, boolean create) {
    this.getIndexOfChild(caller);
    assert name != null;
    assert level >= 0;
    return lookupPredicate(name, level, create);
  }
  /**
   * The child sees the outer variables plus those declared here. They are put in a new ordered
   * set, so the cached outer collection is not modified.
   */
  public Collection<VarDecl> Define_Collection_VarDecl__varsInScope(ASTNode caller, ASTNode child) {
    this.getIndexOfChild(caller);
    Collection<VarDecl> decls = StatsSet.wrap("Scope.varsInScope", new LinkedHashSet<VarDecl>(varsInScope()));
    decls.addAll(getVarDecls());
    return decls;
  }
  /**
   * True if the name is registered on this scope, or if predicateRegistered finds it outside.
   */
  public boolean Define_boolean_predicateRegistered(ASTNode caller, ASTNode child, String name, int level) {
    this.getIndexOfChild(caller);
    return isPredicateRegistered(name, level) || predicateRegistered(name, level);
  }
  /**
   * From rewrite phase 1 on, a quantifier over an empty conjunction becomes true, and one over an
   * empty disjunction becomes false. The conjunction test is tried first, and duringSimplify is
   * raised around the rewrite.
   */
  public ASTNode rewriteTo() {
    if(state().rewritePhase >= 1 &&  getFormula().emptyConjunction()) {
      state().duringSimplify++;
      ASTNode result = rewriteRule0();
      state().duringSimplify--;
      return result;
    }
    if(state().rewritePhase >= 1 &&  getFormula().emptyDisjunction()) {
      state().duringSimplify++;
      ASTNode result = rewriteRule1();
      state().duringSimplify--;
      return result;
    }
    return super.rewriteTo();
  }
  private Formula rewriteRule0() {
    return Formula.getTrue();
  }
  private Formula rewriteRule1() {
    return Formula.getFalse();
  }
}
