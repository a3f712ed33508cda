package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class which represents a disjunction of {@link SimpleStaticConstraint}s.
 * Conjunction distributes over the disjuncts, every with* method is applied
 * to each disjunct, and the upper bound of a variable is the least upper
 * bound of its upper bounds in the disjuncts. There is always at least one
 * disjunct; a disjunct that entails another one is left out, since the
 * other one already covers it.
 *
 * @param <Decl> A class that represents a variable-declaration in a
 *               constraint.
 */
public final class StaticConstraint<Decl extends AbstractVarDecl<Decl>> {

  /**
   * The disjuncts; never empty and never changed after construction.
   */
  private final List<SimpleStaticConstraint<Decl>> disjuncts;

  private StaticConstraint(List<SimpleStaticConstraint<Decl>> disjuncts) {
    assert disjuncts != null;
    assert !disjuncts.isEmpty();
    this.disjuncts = Collections.unmodifiableList(disjuncts);
  }

  /**
   * Function which returns the top constraint (i.e. the constraint that
   * asserts nothing at all): the upper bound of every variable is top.
   */
  public static <Decl extends AbstractVarDecl<Decl>> StaticConstraint<Decl>
  top() {
    List<SimpleStaticConstraint<Decl>> disjuncts =
      new ArrayList<SimpleStaticConstraint<Decl>>(1);
    disjuncts.add(SimpleStaticConstraint.<Decl>top());
    return new StaticConstraint<Decl>(disjuncts);
  }

  /**
   * Builds the disjunction of the given constraints, leaving out every
   * constraint that entails another one that is kept (of two constraints
   * that entail each other, the first one is kept).
   */
  private static <Decl extends AbstractVarDecl<Decl>> StaticConstraint<Decl>
  disjunction(List<SimpleStaticConstraint<Decl>> candidates) {
    List<SimpleStaticConstraint<Decl>> kept =
      new ArrayList<SimpleStaticConstraint<Decl>>(candidates.size());
    for (int i = 0; i < candidates.size(); ++i) {
      SimpleStaticConstraint<Decl> cand = candidates.get(i);
      boolean covered = false;
      for (int j = 0; j < candidates.size() && !covered; ++j) {
        if (i == j) {
          continue;
        }
        SimpleStaticConstraint<Decl> other = candidates.get(j);
        // cand is covered by an earlier constraint it entails, or by a
        // later one it entails that does not entail it back (so of
        // equivalent constraints only the first is kept).
        covered = cand.entails(other) && (j < i || !other.entails(cand));
      }
      if (!covered) {
        kept.add(cand);
      }
    }
    return new StaticConstraint<Decl>(kept);
  }

  /**
   * The conjunction of this constraint and {@code that}: the pairwise
   * intersections of their disjuncts.
   */
  public StaticConstraint<Decl> and(StaticConstraint<Decl> that) {
    assert that != null;
    List<SimpleStaticConstraint<Decl>> result =
      new ArrayList<SimpleStaticConstraint<Decl>>(disjuncts.size() * that.disjuncts.size());
    for (SimpleStaticConstraint<Decl> mine : disjuncts) {
      for (SimpleStaticConstraint<Decl> theirs : that.disjuncts) {
        result.add(mine.intersect(theirs));
      }
    }
    return disjunction(result);
  }

  /**
   * The disjunction of this constraint and {@code that}: the disjuncts of
   * both.
   */
  public StaticConstraint<Decl> or(StaticConstraint<Decl> that) {
    assert that != null;
    List<SimpleStaticConstraint<Decl>> result =
      new ArrayList<SimpleStaticConstraint<Decl>>(disjuncts.size() + that.disjuncts.size());
    result.addAll(disjuncts);
    result.addAll(that.disjuncts);
    return disjunction(result);
  }

  /**
   * The least upper bound of the upper bounds of {@code var} in the
   * disjuncts; top if some disjunct does not bound it.
   */
  public InferenceResult upperBoundFor(Decl var) {
    assert var != null;
    InferenceResult result = null;
    for (SimpleStaticConstraint<Decl> disj : disjuncts) {
      InferenceResult bound = disj.upperBoundFor(var);
      result = result == null ? bound : result.lub(bound);
    }
    return result;
  }

  public StaticConstraint<Decl> withUpperBound(Decl var, InferenceResult bound) {
    assert var != null;
    assert bound != null;
    List<SimpleStaticConstraint<Decl>> result = newDisjuncts();
    for (SimpleStaticConstraint<Decl> disj : disjuncts) {
      result.add(disj.withUpperBound(var, bound));
    }
    return new StaticConstraint<Decl>(result);
  }

  public StaticConstraint<Decl> withEquality(Decl x, Decl y) {
    assert x != null;
    assert y != null;
    List<SimpleStaticConstraint<Decl>> result = newDisjuncts();
    for (SimpleStaticConstraint<Decl> disj : disjuncts) {
      result.add(disj.withEquality(x, y));
    }
    return new StaticConstraint<Decl>(result);
  }

  public StaticConstraint<Decl> withComparableConstraint(Decl left, Decl right) {
    assert left != null;
    assert right != null;
    List<SimpleStaticConstraint<Decl>> result = newDisjuncts();
    for (SimpleStaticConstraint<Decl> disj : disjuncts) {
      result.add(disj.withComparableConstraint(left, right));
    }
    return new StaticConstraint<Decl>(result);
  }

  public StaticConstraint<Decl> withArithConstraint(ArithConstraint<Decl> cons) {
    assert cons != null;
    List<SimpleStaticConstraint<Decl>> result = newDisjuncts();
    for (SimpleStaticConstraint<Decl> disj : disjuncts) {
      result.add(disj.withArithConstraint(cons));
    }
    return new StaticConstraint<Decl>(result);
  }

  /**
   * Wrapper for
   * {@code withArithConstraint(new ArithConstraint<Decl>(vars, minConstant))}.
   */
  public StaticConstraint<Decl> withArithConstraint(List<Decl> vars,
                                                    InferenceResult minConstant) {
    return withArithConstraint(new ArithConstraint<Decl>(vars, minConstant));
  }

  /**
   * Wrapper for {@code withExistentials} with the single variable
   * {@code exVar}.
   */
  public StaticConstraint<Decl> withExistential(Decl exVar) {
    assert exVar != null;
    return withExistentials(Collections.singleton(exVar));
  }

  /**
   * Hides the variables {@code exVars} in every disjunct (see
   * {@link SimpleStaticConstraint#withExistentials}).
   */
  public StaticConstraint<Decl> withExistentials(Collection<Decl> exVars) {
    assert exVars != null;
    List<SimpleStaticConstraint<Decl>> result = newDisjuncts();
    for (SimpleStaticConstraint<Decl> disj : disjuncts) {
      result.add(disj.withExistentials(exVars));
    }
    return new StaticConstraint<Decl>(result);
  }

  /**
   * Instantiates the assumed argument types in every disjunct (see
   * {@link SimpleStaticConstraint#underArgumentTypes}).
   */
  public StaticConstraint<Decl> underArgumentTypes(AssumedArgumentTypes argTypes) {
    assert argTypes != null;
    List<SimpleStaticConstraint<Decl>> result = newDisjuncts();
    for (SimpleStaticConstraint<Decl> disj : disjuncts) {
      result.add(disj.underArgumentTypes(argTypes));
    }
    return new StaticConstraint<Decl>(result);
  }

  /**
   * The variables that some disjunct makes assertions for (see
   * {@link SimpleStaticConstraint#allVariablesBound}), in the order of the
   * disjuncts.
   */
  public Set<Decl> allVariablesBound() {
    Set<Decl> vars =
      StatsSet.wrap("StaticConstraint.allVariablesBound", new LinkedHashSet<Decl>());
    for (SimpleStaticConstraint<Decl> disj : disjuncts) {
      vars.addAll(disj.allVariablesBound());
    }
    return vars;
  }

  /**
   * A single disjunct prints as itself; several are joined with "\/".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    for (SimpleStaticConstraint<Decl> disj : disjuncts) {
      if (buf.length() > 0) {
        buf.append(" \\/ ");
      }
      buf.append(disj);
    }
    return buf.toString();
  }

  private List<SimpleStaticConstraint<Decl>> newDisjuncts() {
    return new ArrayList<SimpleStaticConstraint<Decl>>(disjuncts.size());
  }
}
