/*
 * Base for properties whose value is a string constant. It reads the value straight from the
 * clause and tells type inference to expect StringType for the value argument.
 */
package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.StringType;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;
import datalog.ast.Rule;

/**
 * A predicate property that requires the value to be a string constant.
 */
public class StringPredicateProperty
  extends GenericPredicateProperty<String> {
  
  public StringPredicateProperty(String name, String... altNames) {
    super(name, altNames);
  }
  
  @Override
  public Option<String> extractValue(Rule clause) {
    assert clause != null;
    
    // The clause parses the value, and it returns none when there is none to give.
    return clause.predicatePropertyStringValue();
  }
  
  @Override
  public InferenceResult expectedValueType(Program p) {
    assert p != null;
    // This sets the expected type of argument index 1 in a declaration.
    return InferenceResults.type(StringType.INSTANCE);
  }
}
