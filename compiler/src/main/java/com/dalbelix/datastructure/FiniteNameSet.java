package com.dalbelix.datastructure;

import java.util.Collections;
import java.util.Set;

/**
 * Finite sets of strings with standard set operations.
 */

public class FiniteNameSet implements NameSet {

  /**
   * constructor to use when getting this set from somewhere else.  It
   * is not allowed to write to this set afterwards
   **/
  private FiniteNameSet(Set<String> s) {
    assert s != null;
    // The wrapped set is read-only, so instances cannot change after construction.
    _set = Collections.unmodifiableSet(AdaptiveSet.create(s));
  }

  /**
   * The shared empty set.  It is not allowed to write to this set
   * afterwards.
   **/
  public static final FiniteNameSet EMPTY =
    new FiniteNameSet(Collections.<String>emptySet());


  /**
   * Static creation method that enforces /all/ empty NameSets of this
   * form to be == to NameSet.EMPTY
   **/
  public static FiniteNameSet create(Set<String> s) {
    assert s != null;
    // Returning EMPTY for every empty input keeps the == EMPTY shortcuts in union, intersect and
    // difference correct.
    return s.isEmpty() ? EMPTY : new FiniteNameSet(s);
  }

  /**
   * The underlying set.
   **/
  final Set<String> _set;


  //// Overrides of Object ////

  /**
   * General equals disallowed.
   */
  public boolean equals(Object o) {
    // Because equals and hashCode throw, these sets cannot be stored in hash-based collections or
    // compared by value.
    throw new RuntimeException("Don't compare NameSets with ./equals");
  }

  /**
   * General hashCode disallowed.
   */
  public int hashCode() {
    throw new RuntimeException("Don't call NameSets.hashCode()");
  }

  //// Standard Set operations ////


  /**
   * Set membership.
   */
  public boolean contains(String s) {
    assert s != null;
    return _set.contains(s);
  }

  /**
   * Union of two FiniteNameSets, as you would expect it.
   */
  public FiniteNameSet union(FiniteNameSet s) {
    assert s != null;
    // Returns the argument itself, which avoids building a new set.
    if(this == EMPTY) {
      return s;
    } else if(s == EMPTY) {
      return this;
    }
    return create(Sets.union(_set, s._set));
  }

  /**
   * Intersection of two FiniteNameSets, as you would expect it.
   */
  public FiniteNameSet intersect(FiniteNameSet s) {
    assert s != null;
    if(this == EMPTY || s == EMPTY) {
      return EMPTY;
    }
    return create(Sets.intersect(_set, s._set));
  }

  /**
   * Difference of two FiniteNameSets, as you would expect it (this\s).
   */
  public FiniteNameSet difference(FiniteNameSet s) {
    assert s != null;
    if(s == EMPTY) {
      return this;
    }
    return create(Sets.difference(_set, s._set));
  }

  /**
   * Difference of this (a FiniteNameSets) and a CoFiniteNameSet s, as you  would
   * expect it (this\s).
   */
  public FiniteNameSet difference(CoFiniteNameSet s) {
    assert s != null;
    // This\s keeps only the names of this that also appear in s._set, so it is computed as an
    // intersection.
    return create(Sets.intersect(_set, s._set));
  }

  //// Other stuff ////

  /**
   * As the name says, returns the set used internally in this class.
   */
  public Set<String> asSet() { return _set; }


  /**
   * More readible printing of the NameSet.
   */
  public String toString() {
    return Sets.prettyPrint(_set);
  }
}
