// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

/**
 * A fixed-size tuple of values.
 */
public interface Tuple {
  /**
   * @return the number of components.
   */
  int arity();
}
