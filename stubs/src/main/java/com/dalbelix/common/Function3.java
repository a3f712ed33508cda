// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

/**
 * A function of three arguments.
 */
public interface Function3<A, B, C, R> {
  R apply(A a, B b, C c);
}
