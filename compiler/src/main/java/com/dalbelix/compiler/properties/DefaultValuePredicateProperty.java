/*
 * Checks the lang:defaultValue property, whose value is a constant. extractValue normalizes the
 * clause body before reading the constant. checkApplicable rejects predicates that cannot carry a
 * default. The checkConsistency overloads compare a value against an earlier declaration or
 * against the workspace predicate's stored default.
 */
package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.passes.FoldConstants;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Constant;
import datalog.ast.Formula;
import datalog.ast.IntegerConstant;
import datalog.ast.Program;
import datalog.ast.RealConstant;
import datalog.ast.Rule;

public class DefaultValuePredicateProperty extends
    GenericPredicateProperty<Constant>
{

  public DefaultValuePredicateProperty()
  {
    super("defaultValue");
  }

  public Option<Constant> extractValue(Rule clause)
  {
    assert clause != null;

    // Body might contain constant expressions that need to be folded
    Formula f =
        (Formula) clause.getBody().bottomupRewrite(
            FoldConstants.FoldRewrite.INSTANCE);
    // The folded body replaces the original, so extraction changes the clause itself and later
    // calls see the simplified body.
    clause.setBody(f);

    // Body might contain equalities that constrain the
    // rhs of the head
    clause.filterEqualities(false);

    // A value is read only when folding and equality filtering leave a body equivalent to true.
    // Quoted clauses with a remaining body return none without a reported problem.
    if (clause.getBody().equiv(Formula.getTrue()))
      return clause.predicatePropertyConstantValue();
    else {
      if (!clause.isQuoted()) {
        clause.getBody().problem(ErrorMessages.PROPERTY_DEFAULT_BODY);
      }

      return Option.none();
    }
  }

  @Override
  public void checkConsistency(Rule clause, Constant prev, Constant next)
  {
    assert clause != null;
    assert prev != null;
    assert next != null;

    // Constants are compared by their printed form, so two values that print identically count as
    // the same.
    if (!prev.pp().equals(next.pp()))
      clause.problem(ErrorMessages.DEFAULTVALUE_INCONSISTENT, clause
          .predicatePropertyConstantValue());
  }

  @Override
  public void checkApplicable(Rule clause, Predicate p)
  {
    assert clause != null;
    assert p != null;

    // Each failed condition is reported separately, so one clause can raise all three problems.
    if (!p.isFunctional()) {
      clause
          .problem(ErrorMessages.DEFAULTVALUE_PREDICATE, p.getName());
    }
    if (p.isTablePredicate()) {
      clause.problem(ErrorMessages.DEFAULTVALUE_KEYS, p.getName());
    }
    if (p.isView()) {
      clause
          .problem(ErrorMessages.DEFAULTVALUE_DERONLY, p.getName());
    }

    Option<Constant> oc = extractValue(clause);
    if (oc.isSome() && p.isFunctional()) {

    }
  }

  @Override
  public void checkConsistency(Rule clause, WorkspacePredicate p, Constant c)
  {
    assert clause != null;
    assert p != null;
    assert c != null;

    if (p.hasDefaultValue()) {
      Constant deflt = p.getDefaultValue();

      boolean cIsNumber =
          (c instanceof IntegerConstant || c instanceof RealConstant);
      boolean defltIsNumber =
          (deflt instanceof IntegerConstant || deflt instanceof RealConstant);
      
      // A number and a non-number never match, even when their strings are equal; for example,
      // integer 0 does not match string "0". Otherwise the raw strings must be equal.
      if ((cIsNumber ^ defltIsNumber)
          || (!c.getString().equals(deflt.getString())))
        clause.problem(ErrorMessages.DEFAULTVALUE_WS, p.getName(), deflt
            .pp(), c.pp());
    }
    else {
      clause.problem(ErrorMessages.DEFAULTVALUE_NOT_WS, p.getName());
    }
  }

  /**
   * TOP places no fixed type on the property value during inference.
   */
  public InferenceResult expectedValueType(Program p)
  {
    assert p != null;
    return InferenceResults.TOP;
  }
}
