/*
 * Base class that gives each property a set of accepted names, each formed as "lang:" plus a given
 * name. A clause, predicate or string counts as a declaration when its name is in that set. When
 * two clauses give differing values, PROPERTY_INCONSISTENT is reported. The workspace check runs
 * only when a subclass supplies a value through workspaceValue.
 */
package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Rule;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A generic base class for predicate properties.
 */
public abstract class GenericPredicateProperty<T>
  extends PredicateProperty<T> {
  
  /**
   * Holds the bare, unprefixed name, which is used only in error messages.
   */
  private final String _errorName;
  /**
   * The LinkedHashSet keeps the primary name first, keeps insertion order and drops duplicate
   * aliases.
   */
  private final Set<String> _names;
  
  public GenericPredicateProperty(String name, String... altNames) {
    this(name, Arrays.asList(altNames));
  }
  
  public GenericPredicateProperty(String name, Collection<String> altNames) {
    assert name != null;
    assert altNames != null;
    
    _errorName = name;
    _names = new LinkedHashSet<String>();
    
    // For example, name "sealed" with altNames "s" gives {"lang:sealed", "lang:s"}.
    _names.add("lang:" + name);
    for (String alt : altNames) {
      assert alt != null;
      _names.add("lang:" + alt);
    }
  }
  
  @Override
  public Collection<String> getNames() {
    return Collections.unmodifiableCollection(_names);
  }
  
  @Override
  public boolean isDeclaration(Rule clause) {
    assert clause != null;
    // A clause is matched by the property name it uses, not by the predicate it declares.
    return isDeclaration(clause.predicatePropertyName());
  }
  
  @Override
  public boolean isDeclaration(Predicate p) {
    assert p != null;
    return isDeclaration(p.getName());
  }
  
  @Override
  public boolean isDeclaration(String n) {
    assert n != null;
    // The match is exact, so a name without the "lang:" prefix never matches.
    return _names.contains(n);
  }
  
  @Override
  public void checkConsistency(Rule clause, T prev, T next) {
    assert clause != null;
    assert prev != null;
    assert next != null;

    if (!prev.equals(next)) {
      Option<String> optName = clause.predicatePropertyPredicateName();
      if (optName.isSome()) {
        clause.problem
          (ErrorMessages.PROPERTY_INCONSISTENT,
              _errorName, optName.unwrap());
      } else {
        throw new InternalCompilerException
          (clause, "Could not obtain predicate name used in predicate property!");
      }
    }
  }
  
  @Override
  public void checkConsistency(Rule clause, WorkspacePredicate p, T value) {
    assert clause != null;
    assert p != null;
    assert value != null;

    // With the default workspaceValue, which returns none, no workspace comparison is made and
    // nothing is reported.
    Option<T> fromWS = workspaceValue(p);
    if (fromWS.isSome()) {
      T wsValue = fromWS.unwrap();
      if (!wsValue.equals(value)) {
        clause.problem(ErrorMessages.PROPERTY_INCONSISTENT_WS, _errorName, p.getName());
      }
    }
  }
  
  /**
   * Extracts the property value from a workspace predicate. The default
   * implementation returns no value.
   * 
   * <p>Subclasses should override this method if they want to check the
   * given value for consistency with predicates already defined in the
   * workspace.</p>
   * 
   * @param p the given predicate.
   * @return the property value, if any.
   */
  protected Option<T> workspaceValue(WorkspacePredicate p) {
    assert p != null;
    
    return Option.none();
  }
}
