package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Polymorphic;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateBound;
import com.dalbelix.datastructure.Option;

/**
 * {@link AssumedArgumentTypes} that only gives argument types for frozen
 * and polymorphic predicates.
 */
public class FrozenArgumentTypesOnly implements AssumedArgumentTypes
{
  public Option<InferenceResult> currentArgType(Predicate pred, int i)
  {
    assert pred != null;
    assert i >= 0;

    // Types are read from the mapped predicate when there is one, not from pred.
    Option<? extends Predicate> mappedPred = pred.mappedPredicate();
    Predicate p = mappedPred.isSome() ? mappedPred.unwrap() : pred;

    // frozen predicates return their declared type.
    if (p.isFrozen()) {
      // An index at or past a concrete arity gets BOTTOM.
      if (p.arity().isConcrete() && i >= p.arity().intValue())
        return Option.some(InferenceResults.BOTTOM);

      // A frozen predicate with no declared type here falls through to the polymorphic check, and
      // otherwise to none.
      Option<Predicate> resOpt = p.argType(i);
      if (resOpt.isSome())
        return Option.some(InferenceResults.type(resOpt.unwrap()));
    }

    // a polymorphic predicate returns its declared bound
    if (p instanceof Polymorphic poly) {
      // A polymorphic predicate always gets a value: TOP when the index is past its arity or its
      // bound is not a type.
      if (i < poly.arity().intValue()) {
        PredicateBound bound = poly.getPredicateBound(i);
        if (bound.getUpperBound().isType())
          return Option.some(bound.getUpperBound());
      }

      return Option.some(InferenceResults.TOP);
    }

    // everything else is the trivial bound.
    return Option.none();
  }
}
