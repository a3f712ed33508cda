package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;
import datalog.ast.Rule;

import java.math.BigInteger;

/**
 * A predicate property that requires the value to be an integer constant.
 */
public class IntegerPredicateProperty
  extends GenericPredicateProperty<BigInteger> {
  
  public IntegerPredicateProperty(String name, String... altNames) {
    super(name, altNames);
  }
  
  @Override
  public Option<BigInteger> extractValue(Rule clause) {
    // BigInteger holds integers of any size, so no range is enforced here.
    assert clause != null;
    
    // TODO: Store value here and use in checkConsistency.
    return clause.predicatePropertyIntegerValue();
  }
  
  @Override
  public InferenceResult expectedValueType(Program p) {
    assert p != null;
    // The value argument must have integer type, per expectedType index 1.
    return InferenceResults.type(IntType.INSTANCE);
  }
}
