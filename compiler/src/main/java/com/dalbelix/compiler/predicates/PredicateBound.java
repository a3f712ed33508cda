/*
 * Holds an inferred lower bound and upper bound, both required to be non-null, for a predicate.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.compiler.inference.InferenceResult;

public class PredicateBound {
  private final InferenceResult _upperBound;
  private final InferenceResult _lowerBound;

  public PredicateBound(InferenceResult l, InferenceResult u)
  {
    assert l != null;
    assert u != null;
    _lowerBound = l;
    _upperBound = u;
  }

  public InferenceResult getLowerBound()
  {
    return _lowerBound;
  }

  public InferenceResult getUpperBound()
  {
    return _upperBound;
  }

  /**
   * A bound is fixed when both ends are equal by equals.
   */
  public boolean isFixed()
  {
    return _lowerBound.equals(_upperBound);
  }

  public String toString()
  {
    return _lowerBound.toString() + " <: " + _upperBound.toString();
  }
}
