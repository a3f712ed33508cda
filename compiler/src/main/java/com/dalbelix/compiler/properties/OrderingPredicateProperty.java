/*
 * Boolean property "ordered". It recognises declarations by clause.isLangOrdering rather than by
 * the name set. Clauses that are not ordering declarations yield no predicate name, so
 * checkDeclaration ignores them, and they yield false as their value. checkApplicable requires an
 * entity and then registers the predicate with the program. Both consistency checks are left
 * empty.
 */
package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Rule;

/**
 * Predicate property that specifies whether the population of an entity
 * type should be ordered.
 */
public class OrderingPredicateProperty
  extends BooleanPredicateProperty {
  
  public OrderingPredicateProperty() {
    super("ordered");
  }
  
  @Override
  public boolean isDeclaration(Rule clause) {
    assert clause != null;
    
    return clause.isLangOrdering();
  }
  
  @Override
  public Option<String> extractPredicateName(Rule clause) {
    assert clause != null;
    
    if (clause.isLangOrdering()) {
      // Returning none for other clauses makes checkDeclaration skip them entirely.
      return super.extractPredicateName(clause);
    } else {
      return Option.none();
    }
  }
  
  @Override
  public Option<Boolean> extractValue(Rule clause) {
    assert clause != null;
    
    if (clause.isLangOrdering()) {
      return clause.predicatePropertyBooleanValue();
    } else {
      return Option.some(false);
    }
  }
  
  @Override
  public void checkApplicable(Rule clause, Predicate p) {
    assert clause != null;
    assert p != null;

    super.checkApplicable(clause, p);
    // A non-entity returns here, before registration, so only entities reach addOrderingPredicate.
    if (!p.isEntity()) {
      clause.problem(ErrorMessages.ORDERING_ONLY_FOR_ENTITY, p.getName());
      return;
    }
    
    // Registration is a side effect, so each applicable ordering clause is recorded in the
    // program.
    clause.getProgram().addOrderingPredicate(p, clause);
  }
  
  @Override
  public void checkConsistency(Rule clause, Boolean prev, Boolean next) {
    assert clause != null;
    assert prev != null;
    assert next != null;
  }
  
  @Override
  public void checkConsistency(Rule clause, WorkspacePredicate p,
    Boolean value) {

    assert clause != null;
    assert p != null;
    assert value != null;
  }
}
