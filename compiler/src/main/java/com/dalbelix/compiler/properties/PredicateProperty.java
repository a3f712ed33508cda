package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;
import datalog.ast.Rule;

import java.util.Collection;

/**
 * Base class for .ProCo constraint property naming conventions.
 */
public abstract class PredicateProperty<T> {
  
  /**
   * Returns the names associated with this property name specifier. The
   * returned collection is unmodifiable.
   * 
   * @return the names.
   */
  public abstract Collection<String> getNames();
  
  /**
   * Tests whether the given clause represents a declaration of this
   * property for some predicate. This only looks at the name used in the
   * declaration clause, not at the declared predicate.
   * 
   * @param clause the clause to test.
   * @return true iff the given clause represents a declaration of this property.
   */
  public abstract boolean isDeclaration(Rule clause);
  
  /**
   * Tests whether the name of the given predicate makes it look like
   * declaring this (predicate) property. This only looks at the
   * given predicate, NOT at any declaration clauses.
   * 
   * @param p the predicate to test.
   * @return true iff the given predicate represents a declaration of this property.
   */
  public abstract boolean isDeclaration(Predicate p);
  
  /**
   * Tests whether the name of the given property makes it look like
   * a declaration of this predicate property.
   * 
   * @param n the name to test.
   * @return true iff the name represents a declaration of this property.
   */
  public abstract boolean isDeclaration(String n);
  
  /**
   * Specifies the expected type for the <i>i</i>-th predicate property
   * declaration parameter.
   * 
   * <p>Index zero refers to the predicate being declared, index one to the
   * property value (see {@link #expectedValueType(Program)}). Any other
   * index has no constraint.</p>
   * 
   * @param index the parameter index.
   * @param p the program.
   * @return the expected type of the given parameter.
   */
  public InferenceResult expectedType(int index, Program p) {
    // Index 0 is the predicate and index 1 is the value. Every other index, including negatives,
    // gets TOP, meaning no constraint.
    assert p != null;
    
    if (index == 0) {
      return InferenceResults.type(StandardLibrary.PREDICATE);
    } else if (index == 1) {
      return expectedValueType(p);
    } else {
      return InferenceResults.TOP;
    }
  }
  
  /**
   * Obtains the expected type for the value argument of this predicate
   * property.
   * 
   * @param p the program.
   * @return the expected type.
   */
  public abstract InferenceResult expectedValueType(Program p);
  
  /**
   * Returns the specified value of this predicate property in a declaration
   * clause, that may or may not apply to the current predicate property.
   * The type of the value is determined by the generic type parameter.
   * Subclasses should override this method to extract the declared value in
   * the <code>clause</code>.
   * 
   * <p>NOTE: This method may, but does not need to, ignore <code>clause</code> if
   * it doesn't refer to a declaration or this property. This allows separation
   * of reporting problems for value extraction on the one hand and consistency
   * with workspace predicates on the other hand.</p>
   * 
   * @param clause the declaration clause.
   * @return the extract value.
   */
  public abstract Option<T> extractValue(Rule clause);
  
  /**
   * Checks whether the given <code>clause</code> specifying the value of this
   * predicate property specifies a consistent value. This generic method
   * only performs consistency checking related to internal consistency,
   * ie given that the property is specified with multiple clauses that should
   * adhere to the same values.
   * 
   * <p>Subclasses should override this method if inter-clause consistency check
   * are desired. The default implementation does nothing.</p>
   * 
   * <p>See {@link #checkConsistency(Rule, WorkspacePredicate, Object)} for
   * workspace (prelude) consistency checks.</p>
   * 
   * @param clause the declaration clause.
   * @param previous the value in the a previous declaration for the same predicate.
   * @param current the value in this clause.
   */
  public void checkConsistency(Rule clause, T previous, T current) {
    // The default accepts any pair of values without reporting.
    assert clause != null;
    assert previous != null;
    assert current != null;
  }
  
  /**
   * Checks whether the given <code>clause</code> is applicable to the given
   * predicate. Subclasses should override this method if there are additional
   * checks related to the applicability of predicate properties. The default
   * implementation does no checking at all.
   * 
   * @param clause the clause declaring a predicate property.
   * @param p the base predicate to which this property is supposed to apply.
   */
  public void checkApplicable(Rule clause, Predicate p) {
    // The default accepts every predicate.
    assert clause != null;
    assert p != null;
  }
  
  /**
   * Checks whether the given <code>clause</code> specifying the value of this
   * predicate property specifies a consistent value. This generic method
   * performs workspace (prelude) consistency checks, ie whether the property
   * value in the declaration clause matches the corresponding value in a
   * predicate definition in the workspace (prelude). The default
   * implementation does nothing.
   * 
   * <p>See {@link #checkConsistency(Rule, Object, Object)} for inter-clause
   * consistency checks.</p>
   * 
   * @param clause the declaration clause.
   * @param p the (workspace) predicate.
   * @param t the declared value.
   */
  public void checkConsistency(Rule clause, WorkspacePredicate p, T t) {
    // The default accepts every value.
    assert clause != null;
    assert p != null;
    assert t != null;
  }
  
  /**
   * Extracts the name of the base predicate from the given declaration clause
   * for this predicate property. Subclasses may override this method as needed.
   * 
   * <p>NOTE: This method may, but does not need to, ignore <code>clause</code> if
   * it doesn't refer to a declaration of this property.</p>
   * 
   * @param clause the declaration clause.
   * @return the predicate name, if any.
   */
  public Option<String> extractPredicateName(Rule clause) {
    assert clause != null;
    
    // This reads the name without checking that the clause declares this property. Overrides may
    // return none to exclude a clause.
    return clause.predicatePropertyPredicateName();
  }
  
  /**
   * Checks whether the given <code>clause</code> is an internally consistent
   * declaration of this predicate property. The consistency checks performed
   * by this generic method are:
   * <ul>
   *   <li>Does the given clause declare the property for an actual (declared)
   *     predicate?</li>
   *   <li>Does the predicate from the declaration clause satisfy the
   *     requirements for this property itself? See also
   *     {@link #checkApplicable(Rule, Predicate)}.</li>
   *   <li>Is the property value consistent with the declaration of this
   *     property for a non-builtin workspace predicate? See also
   *     {@link #checkConsistency(Rule, WorkspacePredicate, Object)}.</li>
   * </ul>
   * 
   * <p>Clauses from which no predicate name can be extracted are ignored.</p>
   * 
   * @param clause the clause declaring a predicate property.
   */
  public void checkDeclaration(Rule clause) {
    assert clause != null;
    
    // Name extraction decides whether the clause is checked at all. None skips every check below
    // without any problem being reported.
    Option<String> optPredName = extractPredicateName(clause);
    if (optPredName.isSome()) {
      String predName = optPredName.unwrap();
      
      // Make sure there is a base predicate for this clause.
      // TODO: If levels are the same, we may check the predicate at the same
      // level, ie the currently defined predicate, while it may only be
      // declared in a latter clause.
      // TODO: This may contain some duplicate checking of the declaration
      // clauses themselves and predicates from the program.
      Option<Predicate> p =
          clause.lookupPredicate(predName, clause.getLevel());

      // The lookup uses the clause's own level. An undeclared predicate is reported, and no
      // further checks run for this clause.
      if (p.isNone()) {
        clause.problem(ErrorMessages.PREDICATE_UNDECLARED,
            predName, clause.level());
      } else {
        // This runs for every predicate that is found, workspace or not. Overrides may report
        // problems or register the predicate with the program.
        checkApplicable(clause, p.unwrap());
        
        // Check the property value for consistency with the declaration
        // of the predicate in the workspace; built-in predicates are skipped.
        if (p.unwrap() instanceof WorkspacePredicate) {
          WorkspacePredicate wp = (WorkspacePredicate)p.unwrap();
          if (!wp.isBuiltInPredicate()) {
            // The value is extracted only for non-built-in workspace predicates. Clause-to-clause
            // consistency is not checked in this method.
            Option<T> value = extractValue(clause);
            // No value, e.g. an unknown derivation type already reported, means no workspace
            // comparison.
            if (value.isSome()) {
              checkConsistency(clause, wp, value.unwrap());
            }
          }
        }
      }
    }
  }
  
  /**
   * Gets the value of this predicate property for the given predicate, if
   * such a value was specified. If no value is specified, this method
   * returns the given default value.
   * 
   * @param p the predicate.
   * @param defaultResult the default result if no specified value is found.
   * @return the property value or defaultResult if no value is found.
   */
  public T getValue(Predicate p, T defaultResult) {
    // p must be non-null, because it is dereferenced directly.
    Option<T> optValue = p.getPropertyValue(this);
    if (optValue.isSome()) {
      return optValue.unwrap();
    } else {
      // Returned whenever the predicate has no recorded value for this property.
      return defaultResult;
    }
  }
  
  /**
   * Equivalent to {@link #getValue(Predicate, Object)} with {@code null}
   * as default result.
   * 
   * @param p the predicate.
   * @return the property value or null if no value is found.
   */
  public T getValue(Predicate p) {
    // The result may be null. Unboxing it for a Boolean property throws a NullPointerException.
    return getValue(p, null);
  }
}
