/*
 * Holds bound information for one polymorphic predicate: its name, how many key and value
 * arguments it takes, a lower/upper bound pair for each argument, and a one-to-one flag. The
 * factories build the per-argument bound list, either by repeating one shared bound pair or by
 * taking a list from the caller. The constructor checks that the list length equals keys plus
 * values and keeps it behind an unmodifiable view.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.datastructure.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains bounds info for a polymorphic predicate
 *
 */
public class PolymorphicInfo {
  private final String _name;
  private final int _keys;
  private final int _values;
  /**
   * One (lower, upper) pair per argument, key arguments first and then value arguments; either
   * side may be none.
   */
  private final List<Tuple2<Option<String>, Option<String>>> _bounds;
  private final boolean _oneToOne;

  private PolymorphicInfo(String name,
			  int keys,
			  int values,
			  List<Tuple2<Option<String>, Option<String>>> bounds,
                          boolean oneToOne) {
    assert(name != null);
    assert(name.length() > 0);
    assert(keys >= 0);
    assert(values >= 0);
    assert(bounds != null);
    // Every factory must meet this size; for example, keys 2 and values 1 needs exactly 3 pairs.
    assert(bounds.size() == keys+values);

    _name = name;
    _keys = keys;
    _values = values;
    _bounds = Collections.unmodifiableList(bounds);
    _oneToOne = oneToOne;
  }

  public static PolymorphicInfo newInstance(String name,
					    int keys,
					    int values,
					    Option<String> lowerBound,
					    Option<String> upperBound) {
    List<Tuple2<Option<String>, Option<String>>> bounds =
      new ArrayList<Tuple2<Option<String>, Option<String>>>();
    for (int argIndex = 0; argIndex < keys+values; argIndex++) {
      bounds.add(Tuples.<Option<String>, Option<String>>create(lowerBound, upperBound));
    }

    return new PolymorphicInfo(name, keys, values, bounds, false);
  }

  public static PolymorphicInfo newInstance(String name,
					    int keys,
					    int values,
					    Option<String> lowerBound,
					    Option<String> upperBound,
                                            boolean oneToOne) {
    List<Tuple2<Option<String>, Option<String>>> bounds =
      new ArrayList<Tuple2<Option<String>, Option<String>>>();
    for (int argIndex = 0; argIndex < keys+values; argIndex++) {
      bounds.add(Tuples.<Option<String>, Option<String>>create(lowerBound, upperBound));
    }

    return new PolymorphicInfo(name, keys, values, bounds, oneToOne);
  }

  /**
   * Adds the shared bound for each key, then exactly one pair fixed at valueType on both sides, so
   * the size assertion holds only when values is 1; for example, keys 2 gives 3 pairs.
   */
  public static PolymorphicInfo newInstance(String name,
					    int keys,
					    int values,
					    Option<String> lowerBound,
					    Option<String> upperBound,
					    String valueType) {
    List<Tuple2<Option<String>, Option<String>>> bounds =
      new ArrayList<Tuple2<Option<String>, Option<String>>>();
    for (int argIndex = 0; argIndex < keys; argIndex++) {
      bounds.add(Tuples.<Option<String>, Option<String>>create(lowerBound, upperBound));
    }
    bounds.add(Tuples.<Option<String>, Option<String>>create(Option.some(valueType),
							     Option.some(valueType)));

    return new PolymorphicInfo(name, keys, values, bounds, false);
  }

  /**
   * The view is not a copy, so later changes the caller makes to this list show through getBound.
   */
  public static PolymorphicInfo newInstance(String name,
                                            int keys,
                                            int values,
                                            List<Tuple2<Option<String>, Option<String>>> bounds) {
    return new PolymorphicInfo(name, keys, values, bounds, false);
  }

  public String name() {
    return _name;
  }

  public int keys() {
    return _keys;
  }

  public int values() {
    return _values;
  }

  /**
   * Equals the length of the bound list, as the constructor's assertion requires.
   */
  public int arity() {
    return _keys + _values;
  }

  public List<Tuple2<Option<String>, Option<String>>> getBound() {
    return _bounds;
  }

  /**
   * False for every factory except the one that takes oneToOne.
   */
  public boolean isOneToOne() {
    return _oneToOne;
  }

}
