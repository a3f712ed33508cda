package com.dalbelix.datastructure;

import java.util.ArrayList;
import java.util.Collection;

public final class DataStructureUtils {
  private DataStructureUtils() {}

  /**
   * Copies the elements of the given iterable, in iteration order, into a
   * java.util collection.
   */
  public static <T> Collection<T> toJavaCollection(Iterable<T> elems) {
    assert elems != null;
    Collection<T> result = new ArrayList<T>();
    for (T elem : elems)
      result.add(elem);
    return result;
  }
}
