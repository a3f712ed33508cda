package com.dalbelix.datastructure;

import java.util.Collection;

/**
 * General utility methods for operations on cofinite and finite name sets.
 **/
public final class NameSets {

  private NameSets() {
    // utility class with static methods
  }

  //// Standard Set operations ////

  /**
   * Union of any combination of FiniteNameSets and CoFiniteNameSets, as
   * you would expect it.
   */
  public static NameSet union(NameSet s1, NameSet s2) {
    assert s1 != null && s2 != null;
    // When both sets are not finite, at least one is treated as CoFiniteNameSet; any other
    // implementation makes the cast throw ClassCastException.
    if(s1 instanceof FiniteNameSet && s2 instanceof FiniteNameSet) {
      return ((FiniteNameSet)s1).union((FiniteNameSet)s2);
    }
    /* continue with either both cofin, or one cofin 
       and one fin... */
    CoFiniteNameSet cofin = 
      (CoFiniteNameSet)(s1 instanceof CoFiniteNameSet ? s1 : s2);
    // Union is symmetric, so the cofinite operand can always be the receiver.
    NameSet other = s1 instanceof CoFiniteNameSet ? s2 : s1;

    return cofin.union(other);
  }

  public static NameSet union(Collection<NameSet> ss) {
    assert ss != null;
    // Starts from EMPTY, the identity for union, so an empty collection yields EMPTY.
    NameSet acc = FiniteNameSet.EMPTY;
    for(NameSet s : ss) {
      acc = union(acc, s);
    }
    return acc;
  }

  /**
   * Intersection of any combination of FiniteNameSets and CoFiniteNameSets, as 
   * you would expect it.
   */
  public static NameSet intersect(NameSet s1, NameSet s2) {
    assert s1 != null && s2 != null;
    if(s1 instanceof FiniteNameSet && s2 instanceof FiniteNameSet) {
      return ((FiniteNameSet)s1).intersect((FiniteNameSet)s2);
    }
    /* continue with either both cofin, or one cofin 
       and one fin... */
    CoFiniteNameSet cofin = 
      (CoFiniteNameSet)(s1 instanceof CoFiniteNameSet ? s1 : s2);
    NameSet other = s1 instanceof CoFiniteNameSet ? s2 : s1;

    // Intersection is symmetric, so the cofinite operand can always be the receiver.
    return cofin.intersect(other);
  }

  /**
   * Intersection of any collection of sets.
   */  
  public static NameSet intersect(Collection<NameSet> ss) {
    assert ss != null;
    // Starts from ALL_NAMES, the identity for intersection, so an empty collection yields
    // ALL_NAMES.
    NameSet acc = CoFiniteNameSet.ALL_NAMES;
    for(NameSet s : ss) {
      acc = intersect(acc, s);
    }
    return acc;
  }

  /**
   * Difference of any combination of FiniteNameSets and CoFiniteNameSets, as 
   * you would expect it (s1\s2).
   */
  public static NameSet difference(NameSet s1, NameSet s2) {
    assert s1 != null && s2 != null;
    // Difference is not symmetric, so all four type combinations are dispatched explicitly.
    if(s1 instanceof FiniteNameSet && s2 instanceof FiniteNameSet) {
      return ((FiniteNameSet)s1).difference((FiniteNameSet)s2);
    } else if (s1 instanceof FiniteNameSet && s2 instanceof CoFiniteNameSet) {
      return ((FiniteNameSet)s1).difference((CoFiniteNameSet)s2);
    } else if (s1 instanceof CoFiniteNameSet && s2 instanceof FiniteNameSet) {
      return ((CoFiniteNameSet)s1).difference((FiniteNameSet)s2);
    } else if (s1 instanceof CoFiniteNameSet && s2 instanceof CoFiniteNameSet) {
      return ((CoFiniteNameSet)s1).difference((CoFiniteNameSet)s2);
    } else {
      // Only reached by a NameSet that is neither finite nor cofinite.
      throw new RuntimeException("Impossible.");
    }
  }
}
