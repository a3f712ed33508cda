package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.IrBottom;
import com.dalbelix.compiler.inference.IrVariable;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A solver for systems of inference results.
 */
public class PredicateTypeSolver<Decl extends AbstractVarDecl<Decl>> {

  /**
   * The constraints. For each {@link IrVariable} variable <code>v</code>,
   * {@code constraints.get(v)} is the set of constraints for which
   * <code>v = c.getVar()</code>, for some {@code c} in the set. For each
   * variable, each constraint may be interpreted as a lower bound.
   */
  private final Map<IrVariable, List<PredicateArgTypeConstraint<Decl>>> constraints =
      new LinkedHashMap<IrVariable, List<PredicateArgTypeConstraint<Decl>>>();

  /**
   * The current solution.
   */
  private final Map<IrVariable, InferenceResult> solution =
      new LinkedHashMap<IrVariable, InferenceResult>();

  private final Map<IrVariable, Set<IrVariable>> dependedOnBy =
      new LinkedHashMap<IrVariable, Set<IrVariable>>();

  private final Map<IrVariable, List<IrVariable>> dependsOn =
      new LinkedHashMap<IrVariable, List<IrVariable>>();

  // ======== Convenience entry points ========

  /**
   * Computes the least solution to a series of iterated lowerbound constraints
   * ("iterated" meaning that the lowerbound of a variable <code>v</code> may
   * depend on a lowerbound of some variable <code>v'</code>).
   */
  public static <Decl extends AbstractVarDecl<Decl>> Map<IrVariable, InferenceResult>
      solve(List<PredicateArgTypeConstraint<Decl>> constraints) {
    PredicateTypeSolver<Decl> solver = new PredicateTypeSolver<Decl>();
    solver.addConstraints(constraints);
    return solver.solution();
  }

  // ======== Constraint processing ========

  /**
   * Returns the least upper bound of the lower bounds for all specified
   * constraints.
   */
  private InferenceResult lubLowerBounds(
      List<PredicateArgTypeConstraint<Decl>> constraints,
      Set<IrVariable> lookedAt) {
    InferenceResult res = IrBottom.INSTANCE;
    for (PredicateArgTypeConstraint<Decl> constraint : constraints) {
      res = res.lub(evalWithCurrentAssumptions(constraint, lookedAt));
    }
    return res;
  }

  // ======== Convenience methods ========

  /**
   * Returns a map from variables t<sub>v</sub>(j) to the constraints having
   * that variable on their left-hand side.
   */
  private Map<IrVariable, List<PredicateArgTypeConstraint<Decl>>>
      makeMap(List<PredicateArgTypeConstraint<Decl>> constraints) {
    Map<IrVariable, List<PredicateArgTypeConstraint<Decl>>> map =
        new LinkedHashMap<IrVariable, List<PredicateArgTypeConstraint<Decl>>>();
    for (PredicateArgTypeConstraint<Decl> cons : constraints) {
      if (!map.containsKey(cons.getVar())) {
        map
            .put(cons.getVar(), new ArrayList<PredicateArgTypeConstraint<Decl>>());
      }
      map.get(cons.getVar()).add(cons);
    }
    return map;
  }

  private void setDependsOn(IrVariable var, Collection<IrVariable> newDependsOn) {
    if (dependsOn.containsKey(var)) {
      for (IrVariable depOn : dependsOn.get(var)) {
        boolean wasThere = dependedOnBy.get(depOn).remove(var);
        assert wasThere;
      }
    }
    dependsOn.put(var, new ArrayList<IrVariable>(newDependsOn));
    for (IrVariable depOn : newDependsOn) {
      Set<IrVariable> depOnBy = dependedOnBy.get(depOn);
      if (depOnBy == null) {
        depOnBy =
            StatsSet.wrap("PredicateTypeSolver.setDependsOn",
                new LinkedHashSet<IrVariable>());
        dependedOnBy.put(depOn, depOnBy);
      }
      depOnBy.add(var);
    }
  }

  /**
   * Extend the system, by modifying the solution to respect any new lowerbound
   * constraints, and then iterating until the solution has quiesced again.
   */
  public Collection<IrVariable>
      addConstraints(List<PredicateArgTypeConstraint<Decl>> newConstraints) {
    Map<IrVariable, List<PredicateArgTypeConstraint<Decl>>> newConstraintMap =
        makeMap(newConstraints);
    for (Map.Entry<IrVariable, List<PredicateArgTypeConstraint<Decl>>> entry : newConstraintMap
        .entrySet()) {
      List<PredicateArgTypeConstraint<Decl>> existing = constraints.get(entry.getKey());
      if (existing == null) {
        constraints.put(entry.getKey(), entry.getValue());
      } else {
        existing.addAll(entry.getValue());
      }
    }
    // A worklist algorithm is straightforwardly implemented.
    // Invariant: any variables not in the worklist have their solution
    // values in accordance with all lowerbounds.
    Set<IrVariable> worklist =
        StatsSet.wrap("PredicateTypeSolver.worklist",
            new LinkedHashSet<IrVariable>());
    worklist.addAll(newConstraintMap.keySet());
    Set<IrVariable> variablesChanged =
        StatsSet.wrap("PredicateTypeSolver.variablesChanged",
            new LinkedHashSet<IrVariable>());
    while (!worklist.isEmpty()) {
      IrVariable var = worklist.iterator().next();
      worklist.remove(var);
      InferenceResult origSet = solution.get(var);
      if (origSet == null) {
        origSet = IrBottom.INSTANCE;
      }
      Set<IrVariable> lookedAt =
          StatsSet.wrap("PredicateTypeSolver.lookedAt",
              new LinkedHashSet<IrVariable>());
      // Evaluate all constraint for which var is on the lhs....
      InferenceResult newSet =
          origSet.lub(lubLowerBounds(constraints.get(var), lookedAt));
      setDependsOn(var, lookedAt);
      if (!newSet.isSubtypeOf(origSet)) {
        variablesChanged.add(var);
        solution.put(var, newSet);
        if (dependedOnBy.containsKey(var)) {
          worklist.addAll(dependedOnBy.get(var));
        }
      }
    }
    return variablesChanged;
  }

  public InferenceResult evalWithCurrentAssumptions(
      final PredicateArgTypeConstraint<Decl> cons,
      final Set<IrVariable> lookedAt) {
    class CurrentAssumptions implements AssumedArgumentTypes {
      public Option<InferenceResult> currentArgType(Predicate pred, int i) {
        IrVariable var = new IrVariable(pred, i);
        lookedAt.add(var);
        InferenceResult set = solution.get(var);
        if (set == null) {
          set = IrBottom.INSTANCE;
        }
        return Option.some(set);
      }
    }

    InferenceResult type = cons.getLowerBound(new CurrentAssumptions());
    return type;
  }

  public Map<IrVariable, InferenceResult> solution() {
    return new LinkedHashMap<IrVariable, InferenceResult>(solution);
  }
}
