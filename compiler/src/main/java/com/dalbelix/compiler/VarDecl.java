package com.dalbelix.compiler;

import com.dalbelix.common.Region;
import com.dalbelix.common.Tuple2;
import com.dalbelix.compiler.constraints.AbstractVarDecl;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.AdaptiveMap;
import com.dalbelix.datastructure.AdaptiveSet;
import com.dalbelix.datastructure.Maps;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Application;
import datalog.ast.Branch;
import datalog.ast.Clause;
import datalog.ast.Constraint;
import datalog.ast.Eq;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.ExternalAggregate;
import datalog.ast.Formula;
import datalog.ast.FormulaOrExpr;
import datalog.ast.FunctionDef;
import datalog.ast.InfixAggregate;
import datalog.ast.Invocation;
import datalog.ast.Negation;
import datalog.ast.PredicateReference;
import datalog.ast.Program;
import datalog.ast.Rule;
import datalog.ast.Scope;
import datalog.ast.VarName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.collection.JavaConversions;

/**
 * Java object encapsulating a variable declaration.
 *
 */
public class VarDecl implements AbstractVarDecl<VarDecl> {
  private final String _name;

  /**
   * The scope this variable declaration belongs to.
   */
  private Scope _enclosingScope;

  /**
   * The cached set of all variables uses belonging to _enclosingScope
   * that refer to this VarDecl.
   */
  private Collection<VarName> _cachedAllUses;

  /**
   * The cached set of all variables uses belonging to _enclosingScope
   * that refer to this VarDecl in variable position.
   */
  private Collection<VarName> _cachedUsesAsVar;

  /**
   * The fixed type.  Lazily initialized, but immutable once it has been
   * initialized.
   */
  private InferenceResult _fixedType;

  /**
   * Forces recomputation of the cached variable uses attributes.
   */
  boolean _forceRefresh;

  /**
   * Constructor for VarDecls that do not specify scope
   */
  protected VarDecl(String name) {
    // The scope may be left unset by this constructor. Every method that reads _enclosingScope,
    // except isHeadExistential(), requires setScope() to have been called first.
    assert name != null;
    _name = name;
  }

  /**
   * Constructor for VarDecls created during AST transformations
   */
  VarDecl(String name, Scope scope) {
    this(name);
    assert scope != null;
    _enclosingScope = scope;
  }

  /**
   * Return the name of this variable
   */
  @Override public String getName() {
    return _name;
  }

  public void setScope(Scope scope) {
    assert scope != null;
    _enclosingScope = scope;
  }

  public VarDecl copyForNewScope(Scope scope) {
    assert scope != null;
    // A fixed type carries over as a TypedVarDecl. Cached uses do not carry over and are
    // recomputed against the new scope.
    if (_fixedType != null) {
      return new TypedVarDecl(_name, scope, _fixedType);
    }
    return new VarDecl(_name, scope);
  }

  /**
   * Returns true if the enclosing scope has recorded uses of this VarDecl.
   */
  public boolean hasUses() {
    Collection<VarName> uses = _enclosingScope.getVarUses(this);
    // Only a null collection counts as "no uses". An empty collection still returns true.
    return uses != null;
  }

  /**
   * Returns a collection of all of the uses of this variable declaration
   * in its scope.
   */
  public Collection<VarName> allUses() {
    refreshUses();
    return _cachedAllUses;
  }

  /**
   * Recomputes only when forced or when the scope hands back a different collection object, since
   * the check compares references. A collection changed in place keeps the same reference, so
   * _forceRefresh must be set to see the change.
   */
  protected void refreshUses() {
    //  Only recompute _cachedAllUses and _cachedUsesAsVar if absolutely
    // necessary.
    if (_forceRefresh || _cachedAllUses != _enclosingScope.getVarUses(this)) {
      _cachedAllUses = _enclosingScope.getVarUses(this);
      if (_cachedAllUses == null) {
        System.err.println(_enclosingScope.dumpTree());
        throw new InternalCompilerException(
            "VarDecl " + this + " has NULL uses");
      }
      _cachedUsesAsVar = new ArrayList<VarName>();
      for (VarName var : _cachedAllUses) {
        if (!var.inPredicatePosition()) {
          _cachedUsesAsVar.add(var);
        }
      }
      _forceRefresh = false;
    }
  }

  /**
   * Returns a collection of all of the uses of this variable declaration
   * in its scope in variable position.
   */
  public Collection<VarName> usesAsVar() {
    refreshUses();
    return _cachedUsesAsVar;
  }

  /**
   * Returns true if allUses() has size() == 1.
   */
  public boolean isSolitary() {
    return allUses().size() == 1;
  }

  /**
   * Returns true if this variable is declared in an aggregate scope.
   */
  public boolean aggregateVar() {
    return _enclosingScope instanceof ExternalAggregate ||
        _enclosingScope instanceof InfixAggregate;
  }

  /**
   * Returns true if the first element of allUses() is anonymous.
   */
  public boolean isAnonymous() {
    // With no uses this is false rather than an error.
    return !allUses().isEmpty() &&
        allUses().iterator().next().isAnonymous();
  }

  /**
   * Return level of this VarDecl.
   */
  public int level() {
    return enclosingClause().getLevel();
  }

  /**
   * Returns the scope this variable declaration was declared in.
   */
  public Scope scope() {
    return _enclosingScope;
  }

  /**
   * Returns the Clause that directly contains _enclosingScope.
   */
  public Clause enclosingClause() {
    // A clause scope is its own enclosing clause. Nested scopes delegate upward.
    if (_enclosingScope instanceof Clause) {
      return (Clause)_enclosingScope;
    } else {
      return _enclosingScope.enclosingClause();
    }
  }


  /**
   * TODO: Determine if this is still necessary
   */
  @Override public boolean isHeadExistential() {
    // This is the only method that tolerates a null scope, and it returns false in that case.
    return _enclosingScope != null && scope().ruleHead() &&
        !enclosingClause().isUnknownAggregate();
  }

  /**
   * Set the type of this VarDecl to its current inferred type.
   */
  public void fixType() {
    // Only a resolved type is fixed. Otherwise type() keeps recomputing from the scope's
    // constraints on every call.
    InferenceResult type = type();
    if (type.isType()) {
      _fixedType = type;
    }
  }

  /**
   * Get the type for this VarDecl
   */
  public InferenceResult type() {
    if (_fixedType != null) {
      return _fixedType;
    }

    Scope scope = scope();
    ASTNode<?> node = scope.getNode();
    // This variable declaration is in either a branch formula, exists formula,
    // or a negated exists formula.  In all cases, we want to grab the
    // variable type constraints of the body of exists or the guards of a
    // branch.
    StaticConstraint<VarDecl> result;
    if (node instanceof Exists) {
      Exists exists = (Exists) node;
      // For a negated exists, the constraints come from the formula inside the Negation, not from
      // the Negation itself.
      if (exists.getFormula() instanceof Negation) {
        // In the case of a negated exists formula, we want the varDeclTypes of
        // the body of the exists.
        result = ((Negation) exists.getFormula()).getFormula().varDeclTypes();
      }
      else {
        result = exists.getFormula().varDeclTypes();
      }
    }
    else if (node instanceof Branch) {
      Branch branch = (Branch) node;
      result = branch.getGuard().varDeclTypes();
    }
    else {
      result = node.varDeclTypes();
    }
    return result.upperBoundFor(this);
  }

  /**
   * Returns true if this variable declaration has an inferred type.
   * TODO: Consider removing this method.
   */
  public boolean hasType() {
    return type().isType();
  }

  /**
   * Used by the ASTNonTerminal dump method.
   */
  public String dumpString() {
    String s = toString();
    s += " [" + getName() + "]";
    s += " scope=" + _enclosingScope;
    return s;
  }

  /**
   * Returns true if this variable is used as an aggregate output.
   */
  public boolean isAggregateOutput() {
    for (VarName use : usesAsVar()) {
      if (use.isAggregateOutput()) {
        return true;
      }
    }
    return false;
  }

  /**
   * A single use is reported on that use alone. Several uses are reported on the first use, with a
   * region spanning all of them. Requires at least one use, or next() throws.
   */
  private void generateProblem(ErrorMessages errCode, Object... args) {
    assert errCode != null;
    assert args != null;
    int size = allUses().size();
    if (size == 1) {
      allUses().iterator().next().problem(errCode, args);
    } else{
      Region r = Regions.union(allUses());
      allUses().iterator().next().problem(r, errCode, args);
    }
  }

  /**
   * Returns true if this variable declaration appears in a constraint that
   * only declares the types of Clauses.
   */
  public boolean inTopTypeDecl() {
    Clause c = enclosingClause();
    return c instanceof Constraint && ((Constraint)c).topTypeDeclaration();
  }

  /**
   * This method determines whether the VarDecl is only in the head and maps to
   * an entity that is derived hence, cannot be equated to a var that represents
   * an entity from the EDB.  This is effectively an entity that is derived and
   * needs to be Skolemized.
   */
  public boolean needsSkolemization() {
    // An insert into a delta entity in the head disables Skolemization at once, even if other
    // entities were already collected. A head-existential with no head entity always needs
    // Skolemization.
    if (isHeadExistential()) {
      //A) Collect the entities this variable populates in the head.
      Set<Predicate> headIDBEntities = new LinkedHashSet<Predicate>();
      boolean inDeltaEntity = false;
      for (VarName use: usesAsVar()) {
        if (!use.ruleHead()) {
          continue;
        }
        if (!use.hasEnclosingPredDecl()) {
          continue; 
        }
        Predicate p = use.enclosingPredDecl();
        if (p == null) continue;
        if (!p.isEntity()) continue;
        if (use.enclosingFormula().isDelta()) {
          inDeltaEntity = true;
          break;
        } else {
          headIDBEntities.add(p);
        }
      }
      if (inDeltaEntity) return false;
      if (headIDBEntities.isEmpty()) {
        return true;
      }
      // B) Every head entity must be a subtype of the value type of some
      // constructor binding this variable in the head; otherwise the
      // entity has to be Skolemized.
      Map<Predicate, List<Formula>> headConstructor = inHeadConstructorAsValue();
      // For example, head entity Sub with a constructor whose value type is Super (Sub a subtype
      // of Super) means no Skolemization. Any entity without such a constructor forces it.
      // Constructors with no resolved value type are ignored.
      for (Predicate entity: headIDBEntities) {
        boolean found = false;
        for (Predicate bindingPred: headConstructor.keySet()) {
          InferenceResult ir = getProgram().valueType(bindingPred);
          if (!ir.isType()) {
            continue;
          }
          Predicate bindingType = ir.asType();
          if (entity.isSubtype(bindingType)) {
            found = true;
            break;
          }
        }
        if (!found) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  public Option<Predicate> constructorBinding() {
    Map<Predicate, List<Formula>> constructorPreds = inHeadConstructorAsValue();
    if (constructorPreds.isEmpty()) {
      return Option.none();
    } else {
      // Returns the first constructor in the order the uses are listed, because the map preserves
      // insertion order.
      return Option.some(constructorPreds.keySet().iterator().next());
    }
  }

  /**
   * This method verifies that the variable declaration
   * is used properly wrt. it's scope and polarity within
   * the clause.
   */
  public void checkUsage() {
    Object token = CompilerOptions.getProfiler().enter("boundVars");
    Set<VarDecl> bound = _enclosingScope.boundVars();
    CompilerOptions.getProfiler().exit(token);

    // The synthetic check must stay ahead of the other calls that depend on uses. isSynthetic()
    // throws if the variable has no uses at all.
    if(isSynthetic()) {
      // Don't check usage on synthetic VarDecls
      return;
    }

    String name = isAnonymous() ? "_" : getName();
    // A bound variable with no body use is only checked for being created by more than one head
    // formula. Constructors and refmodes are counted separately. Two constructor formulas are
    // reported. One constructor plus one refmode formula is not.
    if (bound.contains(this)) {
      if (!hasBodyUse()) {
        //TODO: Plumb through the InferenceProblem for regioning
        Map<Predicate, List<Formula>> headConstructors = inHeadConstructorAsValue();
        Map<Predicate, List<Formula>> headRefmodes = inHeadRefmodeAsEntity();
        for(Map<Predicate, List<Formula>> map: Arrays.asList(headConstructors, headRefmodes)) {
          StringBuffer formulas = new StringBuffer();
          int useCount = 0;
          for(List<Formula> uses: map.values()) {
            for(Formula oneUse: uses) {
              if( useCount > 0) formulas.append(", ");
              formulas.append(oneUse.pp());
              useCount++;
            }
          }
          if(useCount > 1) {
            generateProblem(ErrorMessages.MULTI_ENTITY_MODIFICATION, getName(), formulas.toString());
          }
        }
      }
      return;
    }

    // The order of these branches decides which single message is reported. Binding use comes
    // first, then no body use, then no positive body use, then only FunctionDef body uses.
    // Built-ins are the fallback.
    if (hasBindingUse()) {
      if (enclosingClause() instanceof Constraint) {
        generateProblem(ErrorMessages.CONSTRAINT_VAR_UNBOUND_IN_DISJUNCT, name);
      } else {
        generateProblem(ErrorMessages.VAR_UNBOUND_IN_DISJUNCT, name);
      }
    } else if (!hasBodyUse()) {
      boolean allowedUnbound = false;

      Collection<VarName> uses = usesAsVar();
      if(uses.size() == 1) {
        VarName var = uses.iterator().next();
        Invocation inv = var.enclosingInvocation();
        if(inv == null) {
          ASTNode<?> parent = var.getParent();
          if(parent instanceof Invocation) {
            inv = (Invocation) parent;
          }
        }
        if(inv != null) {
          Predicate p = inv.decl();
          if((inv.getDeltaModifier() != null &&
              inv.getDeltaModifier().equals(Delta.DELETE)) ||
              p.isRefMode() ||
              p.isConstructor()) {
            // Allow the single use to be outside the keyspace of delete/refmode/constructor predicates
            int pos = -1;
            List<Expr> args = inv.getInvocationArgs();
            if(p.isRefMode()) {
              // For refmode predicates, positions are counted from the last argument. With args
              // (a, b) and keyArity 1, b gets pos 0 (a key position) and a gets pos 1 (allowed to
              // stay unbound).
              Collections.reverse(args);
            }
            for(int i = 0; i < args.size(); i++) {
              if(args.get(i).equals(var)) {
                pos = i;
                break;
              }
            }
            // pos stays -1 only if no argument equals var, meaning var is not among the arguments
            // of its own invocation.
            if(pos == -1) {
              throw new InternalCompilerException("Variable " + var + " is not a child of its enclosing reference " + inv.pp());
            }
            // Only non-key positions may hold an unbound head variable. With args (a, b, c) and
            // keyArity 2, only c (pos 2) passes.
            allowedUnbound = pos >= p.keyArity().intValue();
          }
        }
      }

      if(!allowedUnbound) {
        generateProblem(ErrorMessages.HEAD_VAR_UNBOUND, name);
      }
      // This is set whenever a head-only variable reaches here, whether or not HEAD_VAR_UNBOUND
      // was reported above.
      getProgram().setHasHeadExistentials(true);
    } else if (!hasPositiveBodyUse()) {
      /**
       * We allow these through if they are used in a type signature, because some of the types
       * are defined with existentially quantified variables.
       */
      if(!usedInTypeSignature()) {
        if (enclosingClause() instanceof Constraint) {
          generateProblem(ErrorMessages.CONSTRAINT_VAR_UNBOUND_WITH_NEGATION, name);
        } else {
          generateProblem(ErrorMessages.VAR_UNBOUND_WITH_NEGATION, name);
        }
      }
    } else if (!hasNonFunctionDefBodyUse()) {
      generateProblem(ErrorMessages.VAR_UNBOUND_WITH_FUNCTION_DEF, name);
    } else {
      generateProblem(ErrorMessages.VAR_UNBOUND_WITH_BUILT_IN, name);
    }
  }

  /**
   * Checks if this variable declaration is used in the head of an logical rule
   * to populate an entity.  If so, returns a map from the supertypes that
   * also need to be populated to the delta types in which the entity will be
   * placed.
   */
  public Map<Predicate, Collection<Delta> > neededEntityCreations() {
    if (hasHeadUse()) {
      Map<Predicate, Collection<Delta> > insertedInto = entityCreated();
      Map<Predicate, Collection<Delta> > insertionNeeded = AdaptiveMap.create();
      for (Map.Entry<Predicate, Collection<Delta>> entry: insertedInto.entrySet()) {
        Predicate inserted = entry.getKey();
        Collection<Delta> deltas = entry.getValue();
        // Top types have no supertypes to populate.
        if (inserted.isTopType()) {
          continue;
        }
        /**
         * Need to check subtype hierarchy.  If an entity's subtype has been derived
         * then it implies, by the ontology, that the super types also hold
         */
        Predicate inferredType = getExistingType();
        scala.collection.Set<Predicate> infSuperTypes = null;
        // Supertypes already implied by the body's existing type need no extra insertion.
        if (inferredType != null)
          infSuperTypes = inferredType.superTypes();
        scala.collection.Set<Predicate> superTypes = inserted.superTypes();
        for (Predicate p: JavaConversions.asJavaCollection(superTypes)) {
          if (infSuperTypes != null && infSuperTypes.contains(p)) {
            continue;
          }
          // For non-delta creation, the (empty) delta collection is shared with each supertype not
          // already inserted into.
          if (deltas.isEmpty()) {
            if (!insertedInto.containsKey(p)) {
              insertionNeeded.put(p, deltas);
            }
            continue;
          }
          // Only missing (supertype, delta) pairs are added. For example, Sub inserted with
          // {insert} and Super already inserted with {insert} gives nothing for Super. If Super
          // was not inserted, Super maps to {insert}.
          for (Delta delta: deltas) {
            if (insertedInto.containsKey(p)) {
              if (insertedInto.get(p).contains(delta)) {
                continue;
              }
            }
            Maps.collectionAdd(insertionNeeded, p, delta);
          }
        }
      }
      return insertionNeeded;
    }
    return Collections.emptyMap();
  }

  /**
   * Retrieves the type already established for this VarDecl by the body of
   * its enclosing rule.
   */
  private Predicate getExistingType() {
    Clause clause = enclosingClause();
    // This requires the variable to be declared in a Rule. Constraints and other clauses throw.
    if (!(clause instanceof Rule)) {
      throw new InternalCompilerException("VarDecl.getExistingType invoked on a variable that is not declared in a rule: " + getName() + ", clause: " + clause.pp());
    }
    Rule rule = (Rule) clause;
    Formula body = rule.getBody();
    return body.getExistingType(this);
  }

  /**
   * This method checks for uses of this variable in entity atoms that
   * create entities and returns, per entity, the delta types of the
   * creation operations.
   */
  private Map<Predicate, Collection<Delta> > entityCreated() {
    Map<Predicate, Collection<Delta> > insertedInto = AdaptiveMap.create();
    boolean hasBodyUse = hasBodyUse();
    for(VarName vname: usesAsVar()) {
      AbstractAtom enclosingAtom = vname.enclosingAtom();
      if(enclosingAtom == null) {
        continue;
      }
      Predicate atomDecl = enclosingAtom.decl();
      if(atomDecl.isEntity()) {
        // An entity counts as created when the atom is an insert or upsert delta, or when the
        // variable has no body use at all.
        if ((enclosingAtom.isDelta() &&
            (enclosingAtom.getDeltaModifier().isInsert() ||
             enclosingAtom.getDeltaModifier().isUpsert()
             )) || !hasBodyUse) {
          if (!insertedInto.containsKey(atomDecl)) {
            insertedInto.put(atomDecl, AdaptiveSet.<Delta>create());
          }
          // A non-delta atom records the entity with an empty delta set.
          if (enclosingAtom.hasDelta()) {
            insertedInto.get(atomDecl).add(enclosingAtom.getDeltaModifier());
          }
        }
      }
    }
    return insertedInto;
  }

  /**
   * Returns true if this variable declaration is used in the head of
   * the associated logical rule.
   */
  public boolean hasHeadUse() {
    for (VarName n : usesAsVar()) {
      if (n.ruleHead()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if this variable declaration is used in the body of
   * the associated logical rule.
   */
  public boolean hasBodyUse() {
    for (VarName n : usesAsVar()) {
      if (!n.ruleHead()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if this variable declaration is used
   * in a positive context in the body of
   * the associated logical rule.
   */
  public boolean hasPositiveBodyUse() {
    for (VarName n : usesAsVar()) {
      if (!n.ruleHead() && n.isPositive()) {
        return true;
      }
    }
    return false;
  }

  public boolean isScalar() {
    for (VarName n : usesAsVar()) {
      PredicateReference ref = n.enclosingPredRef();
      Predicate p = ref.decl();
      if (p.isScalar()) {
        return true;
      }
    }
    return false;
  }

  public int constraintPremiseInstances() {
    int result = 0;
    for (VarName use: usesAsVar()) {
      if (use.constraintPremise()) {
        result++;
      }
    }
    return result;
  }

  /**
   * Returns the Program that defines this VarDecl
   */
  public Program getProgram() {
    return _enclosingScope.getProgram();
  }

  /**
   * Reports a problem for each binding predicate whose type is not a
   * supertype of any of the given entities.  Returns true if any such
   * binding was found.
   */
  public boolean checkEntityBindings(Set<Predicate> entities,
      Set<Predicate> bindings,
      boolean isSkolem,
      ErrorMessages errorCode) {
    assert entities != null;
    assert bindings != null;
    assert errorCode != null;
    boolean missingEntity = false;
    // For Skolem bindings the constructor's value type is checked. Otherwise the type of argument
    // 0 is checked. Bindings whose type is unresolved are skipped, and every failing binding is
    // reported separately.
    for (Predicate bindingPred: bindings) {
      InferenceResult ir;
      if (isSkolem) {
        ir = getProgram().valueType(bindingPred);
      } else {
        ir = InferenceResults.type(bindingPred.argType(0));
      }
      if (!ir.isType()) {
        continue;
      }

      Predicate bindingType = ir.asType();
      boolean found = false;
      for (Predicate entity: entities) {
        if (entity.isSubtype(bindingType)) {
          found = true;
          break;
        }
      }
      if (!found) {
        String name = isAnonymous() ? "_" : getName();
        generateProblem(errorCode, name, bindingPred.getName());
        missingEntity = true;
      }
    }
    return missingEntity;
  }

  /**
   * Return a set of entity predicate to which this variable might occur in
   * any position.
   */
  public Set<Predicate> inHeadEntities() {
    Set<Predicate> headEntities = new LinkedHashSet<Predicate>();
    for (VarName use: usesAsVar()) {
      if (use.ruleHead()) {
        if (use.hasEnclosingPredDecl()) {
          Predicate p = use.enclosingPredDecl();
          if (p == null) continue;
          if (p.isEntity()) {
            headEntities.add(p);
          }
        }
      }
    }
    return headEntities;
  }

  /**
   * Return a map from refmode predicates to a formulas in which the VarDecl
   * occurs in key position.  E.g. given refmode rule 'bug(bugId(x)) <- .'
   * "x" would "map" to "bug".
   */
  public Map<Predicate, List<Formula>> inHeadRefmodeAsEntity() {
    Map<Predicate, List<Formula>> headRefmodes = new LinkedHashMap<Predicate, List<Formula>>();
    for (VarName use: usesAsVar()) {
      if (use.ruleHead()) {
        if (use.hasEnclosingPredDecl()) {
          Predicate p = use.enclosingPredDecl();
          Formula predRef = use.enclosingFormula();
          // Only refmodes of concrete arity are considered, and only if the use is the key
          // argument (atom argument 0, or the sole argument of an application).
          if(p != null && predRef != null && p.isRefMode() && p.arity().isConcrete()) {
            boolean add = false;
            int arity = p.arity().intValue();
            if(predRef instanceof AbstractAtom) {
              AbstractAtom atom = (AbstractAtom) predRef;
              // The identity comparison means the exact use node must be the argument. An equal
              // expression elsewhere is not enough.
              if(atom.getArgs().getNumChild() == arity && atom.getArg(0) == use) {
                add = true;
              }
            } else if(predRef instanceof Eq) {
              Eq eqForm = (Eq) predRef;
              if(eqForm.isPredicateInvocation()) {
                Application app = (Application) eqForm.getLhs();
                if(app.getArgs().getNumChild() == 1 && app.getArg(0) == use) {
                  add = true;
                }
              } else if(eqForm.isPredicateInvocationReverse()) {
                Application app = (Application) eqForm.getRhs();
                if(app.getArgs().getNumChild() == 1 && app.getArg(0) == use) {
                  add = true;
                }
              }
            }
            if(add) {
              if (!headRefmodes.containsKey(p)) {
                headRefmodes.put(p, new LinkedList<Formula>());
              }
              headRefmodes.get(p).add(predRef);
            }
          }
        }
      }
    }
    return headRefmodes;
  }

  /**
   * Return a map from constructor predicates to a formulas in which the VarDecl
   * occurs in value (last) position.
   */
  public Map<Predicate, List<Formula>> inHeadConstructorAsValue() {
    Map<Predicate, List<Formula>> headConstructors = new LinkedHashMap<Predicate, List<Formula>>();
    for (VarName use: usesAsVar()) {
      if (use.ruleHead()) {
        if (use.hasEnclosingPredDecl()) {
          Predicate p = use.enclosingPredDecl();
          Formula predRef = use.enclosingFormula();
          if(p != null && predRef != null && p.isConstructor() && p.arity().isConcrete()) {
            boolean add = false;
            int arity = p.arity().intValue();
            if(predRef instanceof AbstractAtom) {
              AbstractAtom atom = (AbstractAtom) predRef;
              // A constructor atom matches only if it has full arity and the use is its last
              // (value) argument.
              if(atom.getArgs().getNumChild() == arity && atom.getArg(arity-1) == use) {
                add = true;
              }
            } else if(predRef instanceof Eq) {
              Eq eqForm = (Eq) predRef;
              if(eqForm.isPredicateInvocation()) {
                Application app = (Application) eqForm.getLhs();
                // The value expression is unwrapped before the identity comparison against the
                // use.
                if(app.hasValueExpr() && app.valueExpr().unwrap() == use) {
                  add = true;
                }
              } else if(eqForm.isPredicateInvocationReverse()) {
                Application app = (Application) eqForm.getRhs();
                if(app.hasValueExpr() && app.valueExpr().unwrap() == use) {
                  add = true;
                }
              }
            }
            if(add) {
              if (!headConstructors.containsKey(p)) {
                headConstructors.put(p, new LinkedList<Formula>());
              }
              headConstructors.get(p).add(predRef);
            }
          }
        }
      }
    }
    return headConstructors;
  }

  public boolean hasNonFunctionDefBodyUse() {
    for (VarName n : usesAsVar()) {
      // Head uses and uses directly under a FunctionDef are not counted.
      if (n.ruleHead() || n.getParent() instanceof FunctionDef) {
        continue;
      }
      return true;
    }
    return false;
  }

  public boolean usedInTypeSignature() {
    for (VarName n : usesAsVar()) {
      if (n.usedInTypeSignature()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if this variable declaration is used
   * in a binding position in the body of the associated logical rule.
   */
  public boolean hasBindingUse() {
    for (VarName n : usesAsVar()) {
      if (n.inBindingContext()) {
        return true;
      }
    }
    return false;
  }

  public boolean isBound() {
    return scope().isBound(this);
  }


  @Override public String toString() {
    // The identity hash tells apart distinct declarations that share a name.
    return "VarDecl(" + getName() + ")@" + System.identityHashCode(this);
  }

  public boolean hasDeclaredType() {
    return _enclosingScope.hasDeclaredType(this);
  }

  public ProtoBuf.VariableDeclaration protoVariableDeclaration() {
    InferenceResult type = type();
    if(!type.isType()) {
      // Serialization requires a resolved type. Call fixType() or ensure inference succeeded
      // beforehand.
      throw new InternalCompilerException("VarDecl " + getName() + " does not have a type: " + type + " in scope " + scope().pp(true));
    }
    ProtoBuf.VariableDeclaration result = ProtoBuf.VariableDeclaration.newBuilder().
        setName(getName()).
        setType(type.asType().getTypeForBackend().protoType()).
        build();
    return result;
  }

  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    assert sb != null;
    sb.append(getName());
    if(hasType()) {
      sb.append("::");
      sb.append(type().toString());
    }
    return sb;
  }

  public String pp() {
    return pp(new StringBuilder(), false).toString();
  }

  /**
   * Returns true if this variable is synthetically added, e.g. as
   * an entity auto normalization, this is available in error messages
   * to tell the user where the problem possibly arose.
   *
   * All of the uses of a VarDecl are either synthetic or non-synthetic.
   * So simply return synthetic status of an (arbitrary) use.
   */
  public boolean isSynthetic() {
    // allUses() must be non-empty, or next() throws NoSuchElementException.
    return allUses().iterator().next().isSynthetic();
  }

  /**
   * Return true iff this VarDecl occurs in a positive context.
   */
  public boolean isPositive() {
    // Declarations directly in a clause are positive. Only formula or expression scopes can be
    // negative. Any other scope kind throws.
    if (_enclosingScope instanceof Clause) return true;
    if (_enclosingScope instanceof FormulaOrExpr) {
      return ((FormulaOrExpr) _enclosingScope).isPositive();
    }
    throw new InternalCompilerException("Could not determine polarity of variable binding in "
        + _enclosingScope.pp(true));
  }

  public static Map<String, VarDecl> createDefinitelyTypedVarDecls(Set<Tuple2<String,Predicate>> names, Scope scope) {
    LinkedHashMap<String, VarDecl> decls = new LinkedHashMap<String, VarDecl>();
    for(Tuple2<String,Predicate> pair: names) {
      // If two pairs share a name, the later TypedVarDecl replaces the earlier one but keeps the
      // first entry's position.
      decls.put(pair.get1(), new TypedVarDecl(pair.get1(), scope, pair.get2()));
    }
    return decls;
  }

  public static Map<String, VarDecl> createTypedVarDecls(String name, Predicate type, Scope scope) {
    LinkedHashMap<String, VarDecl> decls = new LinkedHashMap<String, VarDecl>();
    decls.put(name, new TypedVarDecl(name, scope, type));
    return decls;
  }

  public static Map<String, VarDecl> copyVarDeclsForNewScope(Collection<VarDecl> oldDecls, Scope newScope) {
    assert oldDecls != null;
    assert newScope != null;
    Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();

    for (VarDecl decl : oldDecls) {
      // Each declaration is copied, so the old scope keeps its own declarations.
      VarDecl newDecl = decl.copyForNewScope(newScope);
      varDeclMap.put(newDecl.getName(), newDecl);
    }
    return varDeclMap;
  }

  public static Map<String, VarDecl> modifyVarDeclsForNewScope(Collection<VarDecl> oldDecls, Scope newScope) {
    assert oldDecls != null;
    assert newScope != null;
    Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();

    for (VarDecl decl : oldDecls) {
      // The existing declarations are moved, not copied, and no longer belong to their old scope.
      // Duplicate names keep only the last declaration.
      decl.setScope(newScope);
      varDeclMap.put(decl.getName(), decl);
    }
    return varDeclMap;
  }

  /**
   * This method is used to cache all attributes of
   * a VarDecl.  It should be called before a VarDecl
   * is disconnected the AST.
   */
  public void cacheAttributes() {
    type();
  }

  public void checkSolitary(Scope scope) {
    assert scope != null;
    // Anonymous variables and variables whose name starts with '_'
    // are exempt from the solitary-use check.
    if (isAnonymous()) {
      return;
    }
    // Only variables with a body use outside top type declarations are checked. Solitary use is
    // looked up in the given scope's node, not in the enclosing scope.
    if (hasBodyUse() && !inTopTypeDecl()) {
      if (scope.getNode().hasSolitaryUse(getName()) &&
          !getName().startsWith("_")) {
        generateProblem(ErrorMessages.VARIABLE_SOLITARY, getName());
      }
    }
  }
}
