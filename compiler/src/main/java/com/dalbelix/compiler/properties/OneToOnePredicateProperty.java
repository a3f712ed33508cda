/*
 * Boolean property "oneToOne", allowed only on predicates with concrete arity 2 and concrete key
 * arity 1. Clauses that are not lang:oneToOne declarations still yield true from extractValue. The
 * workspace check compares the declared flag with isOneToOne in both directions.
 */
package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Option;

import datalog.ast.Rule;

/**
 * Specifies whether a binary predicate with a single key is one-to-one.
 * Clauses that are not explicit <code>oneToOne</code> declarations yield
 * the value true.
 */
public class OneToOnePredicateProperty
  extends BooleanPredicateProperty {
  
  public OneToOnePredicateProperty() {
    super("oneToOne");
  }
  
  @Override
  public Option<Boolean> extractValue(Rule clause) {
    assert clause != null;
    
    if (clause.isLangOneToOne()) {
      return clause.predicatePropertyBooleanValue();
    } else {
      // Any clause that is not an explicit oneToOne declaration counts as declaring true.
      return Option.some(Boolean.TRUE);
    }
  }
  
  @Override
  public void checkApplicable(Rule clause, Predicate p) {
    assert clause != null;
    assert p != null;

    super.checkApplicable(clause, p);
    Arity arity = p.arity();
    Arity keyArity = p.keyArity();
    // Each isConcrete test comes first so that intValue is read only on concrete arities, thanks
    // to short-circuit evaluation.
    if (!arity.isConcrete() || arity.intValue() != 2 ||
      !keyArity.isConcrete() || keyArity.intValue() != 1) {
      clause.problem(ErrorMessages.ONETOONE_ONLY_FUNCTIONAL, 
          p.getName());
    }
  }
  
  @Override
  public void checkConsistency(Rule clause, WorkspacePredicate p,
    Boolean value) {

    assert clause != null;
    assert p != null;
    assert value != null;

    // A declared true on a workspace predicate that is not one-to-one is reported, and so is a
    // false on one that is.
    if (value.equals(Boolean.TRUE) && !p.isOneToOne()) {
      clause.problem(ErrorMessages.ONETOONE_NOT_WS, p.getName());
    } else if (value.equals(Boolean.FALSE) && p.isOneToOne()) {
      clause.problem(ErrorMessages.ONETOONE_WS, p.getName());
    }
  }
}
