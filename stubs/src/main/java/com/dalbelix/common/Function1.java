// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

/**
 * A function of one argument.
 */
public interface Function1<A, R> {
  R apply(A a);
}
