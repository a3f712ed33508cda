package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Formula;
import datalog.ast.Invocation;
import datalog.ast.Rule;

import java.util.Arrays;

/**
 * A class for the constructor predicate property.
 * 
 * @lb:doc:part lang:properties
 * 
 * `lang:isConstructor`
 * 
 * `+lang:isConstructor[p] = d +.+` predicate property on the functional
 * predicate `p[x] = y`. The value of the predicate property, a *boolean*
 * constant known at compile-time, indicates whether `p` should
 * (unsafely) be used as a constructor. When the flag is set
 * to true, then the compiler will invent a new value for value
 * argument `y` of `p[x] = y`, and apply value `x` to `p` to
 * this invented `y`.
 * 
 * Consider:
 * 
 *     lang:isConstructor(`bid_param).
 *     bid_param[user, item] = p -> string(user), int(item), int(p).
 * 
 * Assuming `400` is a constant, the following rule:
 * 
 *     client_solve[] (user, amount, item), item != 10 <-
 *         bid_param[user, item] = 400.
 * 
 * will be generated as if it was:
 * 
 *     client_solve[] (user, amount, item), item != 10 <-
 *         _ = _2_2_400, bid_param[user, item] = _2_2_400.
 * 
 * This property will only be visible if the compiler's
 * [-unsafe option][unsafe] is enabled.
 * 
 * @lb:ref:common
 * @lb:category lang
 */

public class ConstructorPredicateProperty extends
    BooleanPredicateProperty
{
  public ConstructorPredicateProperty()
  {
    // The list constructor gives the names "lang:constructor" and "lang:isConstructor".
    super(Arrays.asList("constructor"));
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

    Formula head = clause.getHead();
    if (head instanceof Invocation) {
      Invocation inv = (Invocation) head;

      if (inv.hasDecl()) {
        Predicate pred = inv.decl();
        pred.getName();
      }
    }

    // The view check runs independently of the functional checks below.
    if (p.isView()) {
      clause.problem(ErrorMessages.DERONLY_CONSTRUCTOR, p.getName());
    }

    if (!p.isFunctional()) {
      clause.problem(ErrorMessages.CONSTRUCTOR_NOVALUE, p.getName());
    } else {
      // The value argument is the last one, so bid_param[user, item] = p, with arity 3, uses index
      // 2.
      Option<Predicate> optValue = p.argType(p.arity().intValue() - 1);
      if (optValue.isSome()) {
        Predicate valueType = optValue.unwrap();
        boolean hasRefmode = false;
        if (valueType.isEntity()) {
          // Sealed entities from the workspace cannot receive invented values.
          if (valueType.isSealed() && valueType instanceof WorkspacePredicate) {
            clause.problem(ErrorMessages.CONSTRUCTOR_SEALED, p.getName(),
                valueType.getName());
          }          
          // An entity with several refmodes is always rejected. With exactly one refmode, only a
          // refmode that is not auto-numbered is rejected. Entities without a refmode pass this
          // check.
          if (valueType.getRefModes().size() > 1) {
            hasRefmode = true;
          } else if (valueType.getRefMode().isSome()) {
             Predicate refMode = valueType.getRefMode().unwrap();
             if (!refMode.isAutoNumbered()) { // refmode with autoNumbered are ok
               hasRefmode = true;
             }
          }
        }
        // Primitive value types are always rejected.
        if (hasRefmode || valueType.isPrimitive()) {
          clause.problem(ErrorMessages.CONSTRUCTOR_ILLEGAL_VALUETYPE,
              p.getName(), valueType.getName());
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
      clause.problem(ErrorMessages.LANGCONSTRUCTOR_INCONSISTENT, optName.unwrap());
    }
  }

  @Override
  public void checkConsistency(Rule clause, WorkspacePredicate p, Boolean value)
  {
    assert clause != null;
    assert p != null;
    assert value != null;

    // The declared value must match the workspace predicate's existing flag, in either direction.
    if (value.equals(Boolean.TRUE) && !p.isConstructor()) {
      clause.problem(ErrorMessages.LANGCONSTRUCTOR_NOT_WS, p.getName());
    } else if (value.equals(Boolean.FALSE) && p.isConstructor()) {
      clause.problem(ErrorMessages.LANGCONSTRUCTOR_WS, p.getName());
    }
  }
}
