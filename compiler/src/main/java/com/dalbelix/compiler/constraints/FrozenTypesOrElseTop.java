/*
 * Wraps the frozen and polymorphic argument-type lookup so that every query yields a bound,
 * falling back to top instead of none.
 */
package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

/**
 * Like {@link FrozenArgumentTypesOnly}, but returns top wherever that
 * class gives no argument type.
 */
public class FrozenTypesOrElseTop
  extends FrozenArgumentTypesOnly
{
  /**
   * The one shared instance; the private constructor leaves no other way to create one.
   */
  public static final FrozenTypesOrElseTop INSTANCE =
    new FrozenTypesOrElseTop();

  private FrozenTypesOrElseTop()
  {
  }

  public Option<InferenceResult> currentArgType(Predicate pred, int i)
  {
    assert pred != null;
    assert i >= 0;

    Option<InferenceResult> result = super.currentArgType(pred, i);
    // Frozen and polymorphic predicates keep the inherited answer; any other predicate, for which
    // the parent returns none, gets top.
    if (result.isNone())
      result = Option.some(InferenceResults.TOP);

    return result;
  }
}
