package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

/**
 * Supplies the argument types that the analysis currently assumes for
 * predicate arguments.
 */
public interface AssumedArgumentTypes
{
  /**
   * @param pred The predicate being analysed.
   * @param whichArg The argument being asked about
   * @return the currently assumed bound on the argument type of a
   * predicate, or {@link Option#none()} if the predicate does not
   * require a bound.
   */
  Option<InferenceResult> currentArgType(Predicate pred, int whichArg);
}
