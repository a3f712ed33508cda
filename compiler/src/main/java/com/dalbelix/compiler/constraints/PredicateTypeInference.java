package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VarDeclFactory;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResultMapper;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.inference.IrBottom;
import com.dalbelix.compiler.inference.IrVariable;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsSet;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Application;
import datalog.ast.Clause;
import datalog.ast.CompilationUnit;
import datalog.ast.Conjunction;
import datalog.ast.Constant;
import datalog.ast.Constraint;
import datalog.ast.Eq;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.InfixAggregate;
import datalog.ast.PredicateName;
import datalog.ast.Program;
import datalog.ast.Rule;
import datalog.ast.VarName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PredicateTypeInference {

  /** Get all clauses in a program or compilation unit. */
  public static Collection<Clause> allClausesIn(Program p, int level) {
    ArrayList<Clause> res = new ArrayList<Clause>();
    for (CompilationUnit unit : p.getCompilationUnits()) {
      res.addAll(allClausesIn(unit, level));
    }
    return res;
  }

  /** Get all clauses in a program or compilation unit. */
  public static Collection<Clause> allClausesIn(CompilationUnit p, int level) {
    ArrayList<Clause> res = new ArrayList<Clause>();
    for (Clause clause : p.getClauses()) {
      if (clause.getLevel() == level) {
        res.add(clause);
      }
    }
    return res;
  }

  // ======== Public entry points ========

  /** Find the least type-signature for all predicates, in an entire program. */
  public static Map<IrVariable, InferenceResult> infer(
      VarDeclFactory varDeclFactory, Collection<CompilationUnit> p, int level) {
    return new PredicateTypeInference(varDeclFactory, p, level).inferImpl();
  }

  /**
   * Find the least type-signature for all predicates, in the scope of one
   * compilation unit.
   */
  public static Map<IrVariable, InferenceResult> infer(CompilationUnit p,
      int level) {
    return new PredicateTypeInference(p.getProgram().getVarDeclFactory(),
        Collections.singleton(p), level).inferImpl();
  }

  // ======== Instance variables etc. ========

  private final InsertImplicitConversions desugarrer;
  private final FrozenArgumentTypesOnly frozenArgumentTypesOnly;
  private final int level;
  private final Collection<CompilationUnit> units;
  private final StaticConstraintBuilder staticConstraints;
  /**
   * Mapping from each variable to the clauses that read it.
   */
  private Map<IrVariable, Set<Clause>> readersOf;
  /**
   * Mapping from each rule to the variables that it reads.
   */
  private Map<Clause, Set<IrVariable>> ruleInputs;
  private PredicateTypeSolver<VarDecl> solver = new PredicateTypeSolver<VarDecl>();
  /**
   * The set of rules that still need to be desugared.
   */
  private Set<Clause> sugaryRules;

  private PredicateTypeInference(VarDeclFactory varDeclFactory,
      Collection<CompilationUnit> p, int level) {
    this.units = p;
    this.level = level;
    this.desugarrer =
        new InsertImplicitConversions(new InferredArgumentTypes(),
            varDeclFactory);
    this.staticConstraints = new StaticConstraintBuilder();

    this.frozenArgumentTypesOnly = new FrozenArgumentTypesOnly();
  }

  // ======== Inferred argument types ========

  /**
   * Class that implements the assumed types of all arguments, taken from the
   * frozen argument types or else from the current solution.
   */
  private class InferredArgumentTypes implements AssumedArgumentTypes {
    @Override
    public Option<InferenceResult> currentArgType(Predicate pred, int i) {
      return Option.some(PredicateTypeInference.this.currentArgType(pred, i));
    }
  }

  // ======== Building constraints ========

  /** Process an argument in a head. */
  private void addConstraintForHeadAppArg(
      List<PredicateArgTypeConstraint<VarDecl>> list,
      StaticConstraint<VarDecl> bnd, Predicate pred, int i, Expr arg) {
    assert list != null;
    assert bnd != null;
    assert pred != null;
    assert i >= 0;
    assert arg != null;

    IrVariable tvar = new IrVariable(pred, i);
    if (arg instanceof Constant) {
      // Just a constant
      InferenceResult type = StaticConstraintBuilder.constantType((Constant) arg);
      list.add(PredicateArgTypeConstraint.forConstant(type, tvar));
    } else if (arg instanceof VarName) {
      VarName var = (VarName) arg;
      if (var.decl() == null) {
        // An unbound variable contributes no constraint.
        return;
      }
      list.add(new PredicateArgTypeConstraint<VarDecl>(bnd, var.decl(), tvar));
    } else if (arg instanceof PredicateName) {
      // A predicate-name constant
      InferenceResult type = arg.inferredType();
      list.add(PredicateArgTypeConstraint.forConstant(type, tvar));
    } else {
      /*
       * If all else fails, transform to a more normalized expression using a
       * fresh variable.
       */
      VarDecl tmp = new ConstraintVarDecl(ASTNode.globalFreshName());
      StaticConstraint<VarDecl> bnd2 =
          staticConstraints.updateForEquality(bnd, tmp, arg, false, false);
      list.add(new PredicateArgTypeConstraint<VarDecl>(bnd2, tmp, tvar));
    }
  }

  /**
   * Computes constraints that come from the specified clauses and adds them
   * to the solver, returning the variables whose solution changed.
   */
  private Collection<IrVariable>
      addConstraintsFor(Collection<Clause> newRules) {
    ArrayList<PredicateArgTypeConstraint<VarDecl>> newConstraints =
        new ArrayList<PredicateArgTypeConstraint<VarDecl>>();
    for (Clause rule : newRules)
      newConstraints.addAll(constraintsFor(rule));
    return solver.addConstraints(newConstraints);
  }

  private void addConstraintsForHead(Formula head,
      StaticConstraint<VarDecl> match,
      List<PredicateArgTypeConstraint<VarDecl>> list) {
    assert head != null;
    assert match != null;
    assert list != null;
    if (head instanceof Exists) {
      addConstraintsForHead(((Exists) head).getFormula(), match, list);
    } else if (head instanceof AbstractAtom) {
      AbstractAtom atom = (AbstractAtom) head;
      Option<Predicate> predOpt = atom.lookupDecl();
      if (predOpt.isNone()) {
        // Ignore any rule with a head we don't know how to handle.
        return;
      }
      Predicate pred = predOpt.unwrap();
      int bound = atom.getNumArg();
      Arity arity = pred.arity(); 
      if (arity.isConcrete() && arity.intValue() < bound) {
        bound = arity.intValue();
      }
      for (int i = 0; i < bound; i++) {
        addConstraintForHeadAppArg(list, match, pred, i, atom.getArg(i));
      }
    } else if (head instanceof Eq) {
      Eq eq = (Eq) head;
      Expr lhs = eq.getLhs();
      Expr rhs = eq.getRhs();
      if (lhs instanceof Application || rhs instanceof Application) {
        Application app;
        Expr otherSide;
        if (lhs instanceof Application) {
          app = (Application) lhs;
          otherSide = rhs;
        } else {
          app = (Application) rhs;
          otherSide = lhs;
        }
        Option<Predicate> predOpt = app.lookupDecl();
        if (predOpt.isNone()) {
          // Ignore any rule with a head we don't know how to handle.
          return;
        }
        Predicate pred = predOpt.unwrap();
        for (int i = 0; i < app.getNumArg() && i < pred.keyArity().intValue(); i++) {
          addConstraintForHeadAppArg(list, match, pred, i, app.getArg(i));
        }
        addConstraintForHeadAppArg(list, match, pred, pred.keyArity().intValue(), otherSide);
      }
    } else if (head instanceof Conjunction) {
      Conjunction conj = (Conjunction) head;
      for (int i = 0; i < conj.getNumFormula(); i++) {
        addConstraintsForHead(conj.getFormula(i), match, list);
      }
    }
  }

  /**
   * Adjusts the type of any refmode that participates in a refmode-intersection.
   */
  private Map<IrVariable, InferenceResult> adjustRefModeIntersections(
      Map<IrVariable, InferenceResult> variableTypes) {
    Map<IrVariable, InferenceResult> res =
        new LinkedHashMap<IrVariable, InferenceResult>();
    for (Map.Entry<IrVariable, InferenceResult> entry : variableTypes.entrySet()) {
      IrVariable var = entry.getKey();
      InferenceResult type = entry.getValue();
      if (type.isEntityRefMode()) {
        type = InferenceResults.type(type.conversionForRefModeIntersection().unwrap().argType(0));
      }
      res.put(var, type);
    }
    return res;
  }

  /** Get all clauses in the compilation units being processed. */
  private Collection<Clause> allClauses() {
    ArrayList<Clause> res = new ArrayList<Clause>();
    for (CompilationUnit unit : units) {
      res.addAll(allClausesIn(unit, level));
    }
    return res;
  }

  private boolean allInputsNonBottom(Clause rule) {
    Set<IrVariable> inputs = ruleInputs.get(rule);
    if (inputs == null) {
      return true;
    }
    for (IrVariable input : inputs) {
      if (currentArgType(input.getPredicate(), input.getIndex()) instanceof IrBottom) {
        return false;
      }
    }
    return true;
  }

  /**
   * Computes {@code ruleInputs} and {@code readersOf}, that describe which
   * rules depend on which variables, and vice versa.
   */
  private void computeRuleInputs() {
    ruleInputs = new LinkedHashMap<Clause, Set<IrVariable>>();
    readersOf = new LinkedHashMap<IrVariable, Set<Clause>>();
    for (Clause clause : allClauses()) {
      LinkedHashSet<IrVariable> inputs = scanInputs(clause);
      ruleInputs.put(clause, inputs);

      for (IrVariable var : inputs) {
        Set<Clause> readersOfVar = readersOf.get(var);
        if (readersOfVar == null) {
          readersOfVar =
              StatsSet.wrap("PredicateTypeInference.computeRuleInputs",
                  new LinkedHashSet<Clause>());
          readersOf.put(var, readersOfVar);
        }
        readersOfVar.add(clause);
      }
    }
  }

  /**
   * Creates a set of predicate-type constraints from this clause.
   */
  private List<PredicateArgTypeConstraint<VarDecl>>
      constraintsFor(Clause clause) {
    List<PredicateArgTypeConstraint<VarDecl>> list =
        new ArrayList<PredicateArgTypeConstraint<VarDecl>>();
    if (clause instanceof Rule) {
      Rule rule = (Rule) clause;
      StaticConstraint<VarDecl> match = staticConstraints.forRule(rule);
      if (rule.isQuoted()) {
        Clause outer = rule.enclosingClause(rule.level() + 1);
        if (outer instanceof Rule) {
          // Also take the body of the enclosing rule into account:
          StaticConstraint<VarDecl> scopedMatch =
              staticConstraints.forFormula(((Rule) outer).getBody(), false);
          match = match.and(scopedMatch);
        }
      }
      addConstraintsForHead(rule.getHead(), match, list);
    } else if (clause instanceof InfixAggregate) {
      InfixAggregate agg = (InfixAggregate) clause;
      Application lhs = (Application) agg.getLhs();
      Option<Predicate> predOpt = lhs.lookupDecl();
      if (predOpt.isNone()) {
        // Ignore.
        return list;
      }
      Predicate pred = predOpt.unwrap();
      VarDecl tmpvar = new ConstraintVarDecl(ASTNode.globalFreshName());
      StaticConstraint<VarDecl> match =
          staticConstraints.updateForEquality(StaticConstraint.<VarDecl> top(), tmpvar, agg.getRhs(),
              false, false);
      for (int i = 0; i < lhs.getNumArg() && i < pred.keyArity().intValue(); i++) {
        addConstraintForHeadAppArg(list, match, pred, i, lhs.getArg(i));
      }
      list.add(new PredicateArgTypeConstraint<VarDecl>(match, tmpvar, new IrVariable(pred,
          lhs.getNumArg())));
    } else if (clause instanceof Constraint) {
      // Ignore.
    }
    return list;
  }

  private InferenceResult currentArgType(Predicate pred, int i) {
    // Frozen argument types take precedence over the solver's solution.
    if (frozenArgumentTypesOnly.currentArgType(pred, i).isSome()) {
      return frozenArgumentTypesOnly.currentArgType(pred, i).unwrap();
    }
    InferenceResult res = solver.solution().get(new IrVariable(pred, i));
    if (res == null) {
      // Unconstrained arguments default to bottom.
      res = IrBottom.INSTANCE;
    }
    return res;
  }

  /** Desugar rules after changes to {@code changedVariables}. */
  private Collection<Clause> desugarAfterChangesTo(
      Collection<IrVariable> changedVariables) {
    Set<Clause> desugared =
        StatsSet.wrap("PredicateTypeInference.desugar",
            new LinkedHashSet<Clause>());
    for (IrVariable var : changedVariables) {
      // If you depend on the changed variables, and all your other inputs are
      // non-bottom, you can be desugared
      if (readersOf.containsKey(var)) {
        for (Clause rule : readersOf.get(var)) {
          // Clauses that depend on a variable, but have not been desugared yet.
          if (sugaryRules.contains(rule)
              && allInputsNonBottom(rule)) {
            sugaryRules.remove(rule);
            if (rule instanceof Rule) {
              desugarrer.desugarHierarchicalSyntax(rule);
            }
            desugared.add(rule);
          }
        }
      }
    }
    return desugared;
  }

  private Collection<Clause> desugarRemainingRules() {
    Set<Clause> desugared =
        StatsSet.wrap("PredicateTypeInference.desugar",
            new LinkedHashSet<Clause>());
    for (Clause rule : sugaryRules) {
      if (rule instanceof Rule) {
        desugarrer.desugarHierarchicalSyntax(rule);
      }
      desugared.add(rule);
    }
    sugaryRules.clear();
    return desugared;
  }

  private Collection<Clause> desugarRulesWithNoInputs() {
    Set<Clause> desugared =
        StatsSet.wrap("PredicateTypeInference.desugar",
            new LinkedHashSet<Clause>());
    // Bootstrapping: all rules that have no inputs are processed initially.
    for (Clause rule : new ArrayList<Clause>(sugaryRules)) {
      if (ruleInputs.get(rule).isEmpty()) {
        if (rule instanceof Rule) {
          desugarrer.desugarHierarchicalSyntax(rule);
        }
        sugaryRules.remove(rule);
        desugared.add(rule);
      }
    }
    return desugared;
  }

  private void dusugarRemainingClauses() {
    for (Clause clause : allClauses()) {
      desugarrer.desugarHierarchicalSyntax(clause);
    }
  }

  private Map<IrVariable, InferenceResult> inferImpl() {
    computeRuleInputs();

    // First desugar; do this until there are no changes anymore:
    sugaryRules =
        StatsSet.wrap("PredicateTypeInference.sugaryRules",
            new LinkedHashSet<Clause>(allClauses()));
    for (Collection<Clause> newRules = desugarRulesWithNoInputs(); !newRules.isEmpty();) {
      Collection<IrVariable> changedVariables = addConstraintsFor(newRules);
      newRules = desugarAfterChangesTo(changedVariables);
    }

    // Desugar remaining rules; any changes don't have any effect on
    // any other rules (otherwise they would have been desugared
    // above!):
    Collection<Clause> newRules = desugarRemainingRules();
    addConstraintsFor(newRules);

    dusugarRemainingClauses();

    return adjustRefModeIntersections(solver.solution());
  }

  /**
   * Scans the expression in {@code rule} for variables, and returns them. It
   * does this by scanning any predicate-type constraints over {@code rule},
   * for variables appearing anywhere in these types.
   */
  private LinkedHashSet<IrVariable> scanInputs(Clause rule) {
    final LinkedHashSet<IrVariable> res = new LinkedHashSet<IrVariable>();
    for (PredicateArgTypeConstraint<VarDecl> constraint : constraintsFor(rule)) {
      for (VarDecl lvar : constraint.getMatch().allVariablesBound()) {
        class FindVars extends InferenceResultMapper {
          @Override
          public InferenceResult map(InferenceResult set) {
            if (set instanceof IrVariable) {
              res.add((IrVariable) set);
            }
            return super.map(set);
          }
        }
        new FindVars().map(constraint.getMatch().upperBoundFor(lvar));
      }
    }
    return res;
  }
}
