package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.IrVariable;

import datalog.ast.ASTNode;

/**
 * Relates a type variable to a logic variable within a static constraint:
 * the type variable is bounded by the upper bound that the constraint
 * gives the logic variable.
 */
public class PredicateArgTypeConstraint<Decl extends AbstractVarDecl<Decl>>
{
  /**
   * match bounds lvar, and that bound is applied to tvar.
   */
  private final StaticConstraint<Decl> match;
  private final Decl lvar;
  private final IrVariable tvar;

  /**
   * Build an argument type constraint for an argument with the given <code>constant</code>
   * as an upper bound, using <code>tvar</code> as the type variable for the argument.
   */
  public static PredicateArgTypeConstraint<VarDecl> forConstant(final InferenceResult constant,
                                                                IrVariable tvar)
  {
    assert constant != null;
    assert tvar != null;

    // A fresh global name keeps the new variable from clashing with any variable already in use.
    ConstraintVarDecl var = new ConstraintVarDecl(ASTNode.globalFreshName());
    // The top constraint with one upper bound, so getLowerBound yields constant taken under the
    // given assumptions.
    StaticConstraint<VarDecl> match =
      StaticConstraint.<VarDecl>top().withUpperBound(var, constant);

    return new PredicateArgTypeConstraint<VarDecl>(match, var, tvar);
  }


  /**
   * Build a predicate argument constraint for the provided <code>StaticConstraint</code> that
   * enforces bounds for the given logic variable, on the given type variable.
   *
   * @param constraint The constraint on the (presumably) predicate arguments.
   * @param lvar The logic variable whose bound should be enforced.
   * @param tvar The denotation whose lower bound should respect the bound on <code>lvar</code>.
   */
  public PredicateArgTypeConstraint(StaticConstraint<Decl> constraint,
                                    Decl lvar,
                                    IrVariable tvar)
  {
    assert constraint != null;
    assert lvar != null;
    assert tvar != null;

    this.match = constraint;
    this.lvar = lvar;
    this.tvar = tvar;
  }

  public String toString()
  {
    // Renders, for example, "T <= x in ...", with the type variable first and the logic variable
    // second.
    return this.tvar+" <= "+this.lvar+" in "+this.match;
  }

  /**
   * Compute the <code>match</code> under the given argument type
   * assumptions.
   *
   * @return The upper bound on the <code>lvar</code> in <code>match</code>.
   */
  public InferenceResult getLowerBound(AssumedArgumentTypes assumedArgs)
  {
    assert assumedArgs != null;
    // The upper bound on lvar is the lower bound that tvar must respect. It is computed again on
    // every call, for the given assumptions; match itself is never replaced.
    return match.underArgumentTypes(assumedArgs).upperBoundFor(lvar);
  }

  /**
   * @return the static constraint that gives an upper bound on the logic variable.
   */
  public StaticConstraint<Decl> getMatch()
  {
    return match;
  }

  /**
   * @return the type-level variable for this predicate bound.
   */
  public IrVariable getVar()
  {
    return tvar;
  }
}
