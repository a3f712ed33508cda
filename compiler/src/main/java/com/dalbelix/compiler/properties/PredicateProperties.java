package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.DerivationType;
import com.dalbelix.datastructure.Option;

import datalog.ast.Constant;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Collection of all {@link PredicateProperty} instances allowed in .ProCo
 * constraints.
 */
public final class PredicateProperties {
  
  /**
   * Holds only static instances and cannot be instantiated.
   */
  private PredicateProperties() {
  }
  
  /**
   * A {@link PredicateProperty} instance for the <code>autoNumbered</code>
   * predicate property.
   */
  public static final PredicateProperty<Boolean> AUTONUMBERED =
    new AutoNumberedPredicateProperty();

  /**
   * A {@link PredicateProperty} instance for the <code>calculated</code>
   * predicate property.
   * 
   * NOTE: not part of {@link #getAll()}
   */
  public static final PredicateProperty<Boolean> CALCULATED =
    new BooleanPredicateProperty("calculated");

  /**
   * A {@link PredicateProperty} instance for the <code>physical:columnNames</code>
   * predicate property.
   */
  public static final PredicateProperty<String> COLUMN_NAMES =
    new StringPredicateProperty("physical:columnNames");

  /**
   * A {@link PredicateProperty} instance for the <code>defaultValue</code>
   * predicate property.
   */
  public static final PredicateProperty<Constant> DEFAULT_VALUE =
    new DefaultValuePredicateProperty();

  /**
   * A {@link PredicateProperty} instance for the <code>physical:delimiter</code>
   * predicate property.
   */
  public static final PredicateProperty<String> DELIMITER =
    new StringPredicateProperty("physical:delimiter");

  /**
   * A {@link PredicateProperty} instance for the <code>derivationType</code>
   * predicate property.
   */
  public static final PredicateProperty<DerivationType> DERIVATION_TYPE =
    new DerivationTypePredicateProperty();

  /**
   * A PredicateProperty instance for the entity predicate property. It accepts only unary
   * predicates with a single key.
   */
  public static final PredicateProperty<Boolean> ENTITY =
    new EntityPredicateProperty();

  /**
   * A {@link PredicateProperty} instance for the <code>physical:filePath</code>
   * predicate property.
   */
  public static final FilePathPredicateProperty FILE_PATH =
    new FilePathPredicateProperty();

  /**
   * A {@link PredicateProperty} instance for the <code>physical:fileMode</code>
   * predicate property.
   */
  public static final FileModePredicateProperty FILE_MODE =
    new FileModePredicateProperty();

  /**
   * A {@link PredicateProperty} instance for the <code>physical:hasColumnNames</code>
   * predicate property.
   */
  public static final PredicateProperty<Boolean> HAS_COLUMN_NAMES =
    new BooleanPredicateProperty(Option.<String>none(), Option.some("physical:hasColumnNames"));

  /**
   * A PredicateProperty instance for the ordered predicate property. It applies only to entity
   * predicates.
   */
  public static final PredicateProperty<Boolean> ORDERING =
    new OrderingPredicateProperty();

  /**
   * A {@link PredicateProperty} instance for the <code>oneToOne</code>
   * predicate property. This property is used to express that a binary
   * predicate with a single key is one-to-one.
   */
  public static final PredicateProperty<Boolean> ONE_TO_ONE =
    new OneToOnePredicateProperty();
  
  /**
   * A {@link PredicateProperty} instance for the <code>pulse</code>
   * predicate property.
   */
  public static final PredicateProperty<Boolean> PULSE =
    new PulsePredicateProperty();

  /**
   * A {@link PredicateProperty} instance for the <code>sealed</code>
   * predicate property.
   */
  public static final PredicateProperty<Boolean> SEALED =
    new BooleanPredicateProperty("sealed");
  
  /**
   * A {@link PredicateProperty} instance for the <code>constructor</code>
   * predicate property.
   */
  public static final PredicateProperty<Boolean> CONSTRUCTOR =
    new ConstructorPredicateProperty();

  /**
   * These must be declared after the constants. Static initializers run in textual order, and an
   * earlier block would read the constants as null.
   */
  private static final Collection<PredicateProperty<?>> _properties;
  private static final Collection<String> _propertyNames;
  
  static {
    Collection<PredicateProperty<?>> propertiesTmp =
      new LinkedHashSet<PredicateProperty<?>>();
    // CALCULATED is left out on purpose. This list order becomes the iteration order of getAll and
    // getNames.
    propertiesTmp.addAll(Arrays.<PredicateProperty<?>>
                         asList(AUTONUMBERED,
                             COLUMN_NAMES,
                             DEFAULT_VALUE,
                             DELIMITER,
                             DERIVATION_TYPE,
                             ENTITY,
                             FILE_PATH,
                             FILE_MODE,
                             HAS_COLUMN_NAMES,
                             ORDERING,
                             ONE_TO_ONE,
                             PULSE,
                             SEALED,
                             CONSTRUCTOR
    ));
    // Wrapped so that callers of getAll cannot alter the shared registry.
    _properties = Collections.unmodifiableCollection(propertiesTmp);
    
    // A name that two properties share appears only once here.
    Collection<String> propertyNamesTmp = new LinkedHashSet<String>();
    for (PredicateProperty<?> property : _properties) {
      propertyNamesTmp.addAll(property.getNames());
    }
    _propertyNames = Collections.unmodifiableCollection(propertyNamesTmp);
  }
  
  /**
   * Return all predicate properties.
   * @return predicate properties.
   */
  public static Collection<PredicateProperty<?>> getAll() {
    return _properties;
  }
  
  /**
   * Returns the language property names corresponding to all defined predicate
   * properties.
   */
  public static Collection<String> getNames() {
    return _propertyNames;
  }
}
