/*
 * Boolean property "pulse". It applies only the base applicability check. When two declarations
 * give differing values, LANGPULSE_INCONSISTENT is reported. The workspace check compares the
 * declared flag with isPulse in both directions.
 */
package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;

import datalog.ast.Rule;

public class PulsePredicateProperty
  extends BooleanPredicateProperty {
  
  public PulsePredicateProperty() {
    super("pulse");
  }
  
  @Override
  public void checkApplicable(Rule clause, Predicate p) {
    assert clause != null;
    assert p != null;
    
    super.checkApplicable(clause, p);
    // TODO: Do some basic checking here, ie is the predicate reactive or flow?
  }
  
  @Override
  public void checkConsistency(Rule clause, Boolean prev, Boolean next) {
    assert clause != null;
    assert prev != null;
    assert next != null;
    
    // Equal values from several declarations report nothing.
    if (!prev.equals(next)) {
      clause.problem(ErrorMessages.LANGPULSE_INCONSISTENT, clause.predicatePropertyPredicateName());
    }
  }
  
  @Override
  public void checkConsistency(Rule clause, WorkspacePredicate p,
    Boolean value) {
    
    assert clause != null;
    assert p != null;
    assert value != null;

    // A declared true on a workspace predicate that is not a pulse is reported, and so is a false
    // on one that is.
    if (value.equals(Boolean.TRUE) && !p.isPulse()) {
      clause.problem(ErrorMessages.LANGPULSE_NOT_WS, p.getName());
    } else if (value.equals(Boolean.FALSE) && p.isPulse()) {
      clause.problem(ErrorMessages.LANGPULSE_WS, p.getName());
    }
  }
}
