package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Rule;

import java.util.Collection;

/**
 * A class for the auto numbered predicate property.
 * 
 * @lb:doc:part lang:properties
 * 
 * `lang:isAutoNumbered`
 * 
 * `+lang:isAutoNumbered[p] = d +.+` predicate property on the entity
 * reference mode predicate `p[x] = y`. The value of the predicate
 * property, a *boolean* constant known at compile-time, indicates
 * whether `p` should be automatically numbered in sequential order.
 * The predicate `p[x] = y` must be functional and its `y` value must
 * have type `int`.
 * 
 * Consider:
 * 
 *     lang:isAutoNumbered(`n1_p[s]) = true.
 *     n1[s] = n1e -> string(s).
 *     n1(n1e), n1_p(n1e:s) -> string(s).
 *     n1(n1e) -> n1_p(n1e:s).
 *     n2[n] = n2e -> int(n).
 * 
 * Each workspace solution for this code will have a distinct set of
 * numbers assigned to `int(n)`. For example, if the exported solution
 * for `add_block[lang:name["first"]] (x) <- n1(x), n2[] = _.` includes
 * `n1(n1e:"a")`, then there exists an exported solution for
 * `add_block[lang:name["second"]] (x) <- n1(x), n2[] = _.`
 * including `n1(n1e:"b")`. Though there is no guarantee which
 * constant `a` or `b` is assigned to `n1e`, or which numeric
 * value is assigned to `n2[]`.
 * 
 * @lb:ref:common
 * @lb:category lang
 */
public class AutoNumberedPredicateProperty extends
    BooleanPredicateProperty
{
  public AutoNumberedPredicateProperty()
  {
    // Via BooleanPredicateProperty this accepts "lang:autoNumbered" and "lang:isAutoNumbered".
    super("autoNumbered");
  }

  public Option<Boolean> extractValue(Rule clause)
  {
    assert clause != null;
    return clause.predicatePropertyBooleanValue();
  }

  public void checkApplicable(Rule clause, Predicate p)
  {
    assert clause != null;
    assert p != null;

    super.checkApplicable(clause, p);

    // The predicate must have the shape p[x] = y, with arity 2 and key arity 1. On a mismatch, the
    // remaining checks are skipped.
    if ((p.arity().intValue() != 2) || (p.keyArity().intValue() != 1)) {
      clause.problem(ErrorMessages.AUTONUMBERED_WRONG_ARITY, p
          .getName());
    } else {
      // An unknown key type is reported with the text "UNKNOWN".
      Option<Predicate> optKey = p.argType(0);
      if (optKey.isNone()) {
        clause.problem(ErrorMessages.AUTONUMBERED_ENTITY_KEY, p
            .getName(), "UNKNOWN");
      } else {
        Predicate keyEntity = optKey.unwrap();
        // The entity check and the refmode check are independent, so one clause can report both.
        if (!keyEntity.isEntity()) {
          clause.problem(ErrorMessages.AUTONUMBERED_ENTITY_KEY, p
              .getName(), keyEntity.pp());
        }
        Collection<Predicate> refmodes = keyEntity.getRefModes();
        if (refmodes.contains(p) == false) {
          clause.problem(ErrorMessages.AUTONUMBERED_NOT_REFMODE, p
              .getName(), keyEntity.getName());
        }
      }

      Option<Boolean> valueOpt = extractValue(clause);
      // The int value type is enforced only when the property is set to true. A false value
      // accepts any value type.
      if (valueOpt.isSome() && valueOpt.unwrap() == true) {
        Option<Predicate> optValue = p.argType(1);
        // The comparison is by reference against the IntType singleton.
        if (!optValue.isSome() || (optValue.unwrap() != IntType.INSTANCE)) {
          clause.problem(ErrorMessages.AUTONUMBERED_VALUE, p.getName(),
              optValue.isSome() ? optValue.unwrap().toString() : "UNKNOWN");
        }
      }
    }
  }

  @Override
  public void checkConsistency(Rule clause, Boolean prev, Boolean next)
  {
    assert clause != null;
    assert prev != null;
    assert next != null;

    // Two declarations of the property for one predicate must agree.
    if (!prev.equals(next)) {
      Option<String> optName = clause.predicatePropertyPredicateName();
      if (!optName.isSome())
        throw new InternalCompilerException(clause,
            "Could not obtain predicate name used in predicate property!");
      clause.problem(ErrorMessages.LANGAUTONUMBERED_INCONSISTENT, optName
          .unwrap());
    }
  }

  @Override
  public void checkConsistency(Rule clause, WorkspacePredicate p, Boolean value)
  {
    assert clause != null;
    assert p != null;
    assert value != null;

    // The declared value must match the workspace predicate's existing flag, in either direction.
    if (value.equals(Boolean.TRUE) && !p.isAutoNumbered()) {
      clause.problem(ErrorMessages.LANGAUTONUMBERED_NOT_WS, p.getName());
    } else if (value.equals(Boolean.FALSE) && p.isAutoNumbered()) {
      clause.problem(ErrorMessages.LANGAUTONUMBERED_WS, p.getName());
    }
  }
}
