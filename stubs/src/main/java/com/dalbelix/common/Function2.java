// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

/**
 * A function of two arguments.
 */
public interface Function2<A, B, R> {
  R apply(A a, B b);
}
