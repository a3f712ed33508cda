/*
 * Boolean property "entity": it checks that the declared predicate has the shape of an entity and
 * that declarations agree. checkApplicable requires arity 1 and key arity 1 and reports only the
 * first rule that fails. Declarations that disagree report LANGENTITY_INCONSISTENT. The workspace
 * check compares the declared flag with isEntity in both directions.
 */
package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.BooleanType;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;
import datalog.ast.Rule;

/**
 * Predicate property that specifies whether a predicate is an entity.
 */
public class EntityPredicateProperty
  extends BooleanPredicateProperty {
  
  public EntityPredicateProperty() {
    super("entity");
  }
  
  @Override
  public void checkConsistency(Rule clause, Boolean prev, Boolean next) {
    assert clause != null;
    assert prev != null;
    assert next != null;

    if (!prev.equals(next)) {
      Option<String> optName = clause.predicatePropertyPredicateName();
      if (optName.isSome()) {
        clause.problem(ErrorMessages.LANGENTITY_INCONSISTENT, optName.unwrap());
      } else {
        throw new InternalCompilerException
          (clause, "Could not obtain predicate name used in predicate property!");
      }
    }
  }
  
  @Override
  public void checkApplicable(Rule clause, Predicate p) {
    assert clause != null;
    assert p != null;
    
    super.checkApplicable(clause, p);
    // For example, a predicate of arity 2 gets only ENTITY_WRONG_ARITY; the return skips the
    // key-arity check, so one clause never yields both errors.
    if (p.arity().intValue() != 1) {
      clause.problem
        (ErrorMessages.ENTITY_WRONG_ARITY, p.getName(), p.arity().intValue());
      return;
    }
    
    if (p.keyArity().intValue() != 1) {
      clause.problem(ErrorMessages.ENTITY_WRONG_KEY_ARITY, p.getName(),
          p.keyArity().intValue());
      return;
    }
  }
  
  @Override
  public void checkConsistency(Rule clause, WorkspacePredicate p,
      Boolean value) {
    assert clause != null;
    assert p != null;
    assert value != null;

    // A true declaration on a workspace non-entity, or a false declaration on a workspace entity,
    // is reported. Matching values report nothing.
    if (value.equals(Boolean.TRUE) && !p.isEntity()) {
      clause.problem(ErrorMessages.LANGENTITY_PREDICATE_WS, p.getName());
    } else if (value.equals(Boolean.FALSE) && p.isEntity()) {
      clause.problem(ErrorMessages.LANGENTITY_ENTITY_WS, p.getName());
    }
  }
  
  @Override
  public InferenceResult expectedValueType(Program p) {
    assert p != null;
    return InferenceResults.type(BooleanType.INSTANCE);
  }
}
