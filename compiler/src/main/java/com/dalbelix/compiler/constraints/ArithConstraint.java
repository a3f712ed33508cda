package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An arithmetic constraint over a list of variables and an (analysis)
 * constant.  The variables are kept in two disjoint sets: the first
 * occurrence of each variable goes into <code>vars</code>, any later
 * occurrence into <code>duplicateVars</code>.
 *
 * @param <Decl> The type of (global) identifier used in this constraint.
 */
public class ArithConstraint<Decl extends AbstractVarDecl<Decl>>
{
  private final Set<Decl> vars;
  private final Set<Decl> duplicateVars;
  private final InferenceResult constant;

  /**
   * Create an arithmetic constraint with the given variables.
   *
   * @param vars The list of identifiers that are involved in the
   * constraint.
   * @param constant The (analysis) constant in this constraint.
   */
  public ArithConstraint(List<Decl> vars, InferenceResult constant)
  {
    assert vars != null;
    assert constant != null;

    // Both sets keep insertion order, so getVarsAsList gives first occurrences in order, then
    // duplicates. For example, [a,b,a,a] gives vars {a,b} and duplicateVars {a}, which is the same
    // as [a,b,a].
    this.vars = StatsSet.wrap("ArithConstraint.vars", new LinkedHashSet<Decl>());
    this.duplicateVars = StatsSet.wrap("ArithConstriant.duplicateVars", new LinkedHashSet<Decl>());
    this.constant = constant;

    // Every variable in duplicateVars is also in vars, because it can only be added after its
    // first occurrence went into vars.
    for (Decl var : vars)
      if (this.vars.contains(var))
        duplicateVars.add(var);
      else
        this.vars.add(var);
  }

  public boolean equals(Object that)
  {
    if (that instanceof ArithConstraint<?> thatTrip) {
      return constant.equals(thatTrip.constant) && vars.equals(thatTrip.vars) &&
        duplicateVars.equals(thatTrip.duplicateVars);
    }

    return false;
  }

  public int hashCode()
  {
    int hashCode = 0;
    // The sum ignores order, so it matches equals, which compares sets. For example, vars {a,b}
    // with duplicateVars {a} adds the hashes of a, b and a again.
    hashCode += constant.hashCode();

    for (Decl var : this.getVarsAsList())
      hashCode += var.hashCode();

    return hashCode;
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("ArithConstraint(");

    boolean first = true;
    for (Decl var : this.getVarsAsList()) {
      if (first) first = false;
      else       buf.append(",");
      buf.append(var.getName());
    }

    // first is still true only when there are no variables, so the constant is printed without a
    // leading comma: "ArithConstraint(C)" or "ArithConstraint(x,y,C)".
    if (first) first = false;
    else       buf.append(",");
    buf.append(constant);
    buf.append(")");

    return buf.toString();
  }

  private List<Decl> getVarsAsList()
  {
    ArrayList<Decl> list = new ArrayList<Decl>();
    list.addAll(vars);
    list.addAll(duplicateVars);
    return list;
  }

  /**
   * Determine whether this constraint is entailed by that one.
   *
   * @param that The constraint that may entail this one.
   * @return <code>true</code> if both constraints have the same
   * <code>vars</code> and this constant is a subtype of that constant.
   */
  public boolean entails(ArithConstraint<Decl> that)
  {
    assert that != null;

    // Only vars is compared here; duplicateVars take no part in entailment.
    return
      vars.equals(that.vars) &&
      constant.isSubtypeOf(that.constant);
  }

  /**
   * @return the constant in this arithmetic constraint.
   */
  public InferenceResult getConstant()
  {
    return constant;
  }

  /**
   * @return the set of duplicate variables in the constraint.
   */
  public Set<Decl> getDuplicateVars()
  {
    return duplicateVars;
  }

  /**
   * @return the set of non-duplicate variables in the constraint.
   */
  public Set<Decl> getVars()
  {
    return vars;
  }

  /**
   * Get a constraint representing <code>this[v/w]</code>.
   *
   * @param v The variable upon which to perform substitution.
   * @param w The variable with which to substitute for <code>v</code>.
   * @return a constraint that is the same as this one, except with <code>v</code>
   * replaced by <code>w</code>.
   */
  public ArithConstraint<Decl> subs(Decl v, Decl w)
  {
    assert v != null;
    assert w != null;

    // Checking vars is enough, since every duplicate variable is also in vars.
    if (!vars.contains(v))
      return this;

    List<Decl> newVars = new ArrayList<Decl>();
    // Identity, not equals, selects the variable to replace. The constructor then splits the list
    // again, so subs(a,b) on [a,b] gives vars {b} and duplicateVars {b}.
    for (Decl var : this.getVarsAsList())
      if (var == v)
        newVars.add(w);
      else
        newVars.add(var);

    return new ArithConstraint<Decl>(newVars, constant);
  }

  /**
   * @return an arith constraint with the same variables, whose constant
   * is taken under the given argument type assumptions.
   */
  public ArithConstraint<Decl> underAssumptions(AssumedArgumentTypes argTypes)
  {
    assert argTypes != null;

    // Rebuilding from getVarsAsList gives the same vars and duplicateVars split.
    return
      new ArithConstraint<Decl>(getVarsAsList(), constant.underAssumptions(argTypes));
  }
}
