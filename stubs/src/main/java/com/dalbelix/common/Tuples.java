// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

/**
 * Factories for tuples.
 */
public final class Tuples {
  private Tuples() {}

  public static <A, B> Tuple2<A, B> create(A a, B b) {
    return new Tuple2<A, B>(a, b);
  }

  public static <A, B, C> Tuple3<A, B, C> create(A a, B b, C c) {
    return new Tuple3<A, B, C>(a, b, c);
  }
}
