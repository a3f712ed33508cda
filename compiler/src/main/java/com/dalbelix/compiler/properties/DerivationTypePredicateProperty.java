/*
 * Handles the derivation-type property, whose value is written as a string and parsed into a
 * DerivationType. extractValue reads the string and converts it with
 * DerivationType.fromSourceString. An unrecognised string is reported as DERTYPE_UNKNOWN and
 * yields no value, so later checks skip that clause. Two declarations with differing types report
 * DERTYPE_INCONSISTENT. A type that differs from a workspace predicate's own type reports
 * DERTYPE_WS_INCONSISTENT.
 */
package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.DerivationType;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.StringType;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;
import datalog.ast.Rule;

/**
 * The {@link PredicateProperty} to set the derivation type of a
 * {@link Predicate}.
 */
public class DerivationTypePredicateProperty
  extends GenericPredicateProperty<DerivationType> {
  
  public DerivationTypePredicateProperty() {
    // The generic base prefixes this name, so clauses are recognised under "lang:derivationType".
    super("derivationType");
  }
  
  @Override
  public Option<DerivationType> extractValue(Rule clause) {
    assert clause != null;
    
    Option<String> ovalue = clause.predicatePropertyStringValue();
    
    if (ovalue.isNone()) {
      return Option.none();
    }
    
    String value = ovalue.unwrap();
    // A null result means the text names no derivation type; this is reported as a user problem
    // rather than thrown.
    DerivationType t = DerivationType.fromSourceString(value);
    if (t == null) {
      // TODO: Report position (atomIndex).
      Option<String> optName = extractPredicateName(clause);
      if (optName.isSome()) {
        clause.problem(ErrorMessages.DERTYPE_UNKNOWN, optName.unwrap(), value);
        // Returning none after the problem is reported stops checkDeclaration from also running
        // the workspace check on this clause.
        return Option.none();
      } else {
        throw new InternalCompilerException
          (clause, "Could not obtain predicate name used in predicate property!");
      }
    }
    
    return Option.some(t);
  }
  
  @Override
  public void checkApplicable(Rule clause, Predicate p) {
    assert clause != null;
    assert p != null;
  }
  
  @Override
  public void checkConsistency(Rule clause, DerivationType prev,
    DerivationType next) {
    
    assert clause != null;
    assert prev != null;
    assert next != null;

    if (!prev.equals(next)) {
      Option<String> optName = clause.predicatePropertyPredicateName();
      if (optName.isSome()) {
        // This overrides the generic message: it uses DERTYPE_INCONSISTENT and cites the earlier
        // value, prev.
        clause.problem
          (ErrorMessages.DERTYPE_INCONSISTENT, optName.unwrap(), prev);
      } else {
        throw new InternalCompilerException
          (clause, "Could not obtain predicate name used in predicate property!");
      }
    }
  }
  
  @Override
  public void checkConsistency(Rule clause, WorkspacePredicate p,
      DerivationType t) {
    assert clause != null;
    assert p != null;
    assert t != null;

    // TODO: Report position (atomIndex).
    // TODO: Use actual name given in the clause?
    // TODO: Report better position part in case of a source mismatch.
    if (t != p.getDerivationType()) {
      // This is reached only when the types differ. A workspace predicate with no derivation type
      // is an internal error, and the check must come before the toSourceString call below, which
      // would otherwise run on null.
      if (p.getDerivationType() == null) {
        throw new InternalCompilerException("Predicate " + p.getName() +
           " does not have a derivation type!");
      }
      // Both types are shown in their source spelling, the declared one first and then the
      // workspace one.
      clause.problem(ErrorMessages.DERTYPE_WS_INCONSISTENT,
          p.getName(), t.toSourceString(),
          p.getDerivationType().toSourceString());
    }
  }
  
  @Override
  public InferenceResult expectedValueType(Program p) {
    assert p != null;
    return InferenceResults.type(StringType.INSTANCE);
  }
}
