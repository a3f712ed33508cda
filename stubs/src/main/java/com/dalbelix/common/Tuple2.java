// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

import java.util.Objects;

/**
 * A pair. Equality is by value.
 */
public class Tuple2<A, B> implements Tuple {
  private final A _1;
  private final B _2;

  public Tuple2(A a, B b) {
    _1 = a;
    _2 = b;
  }

  @Override
  public int arity() { return 2; }

  public A get1() {
    return _1;
  }

  public B get2() {
    return _2;
  }

  /**
   * Maps the first component with f and the second with g.
   */
  public static <A, B, C, D> Tuple2<C, D> apply(Tuple2<A, B> t,
                                                Function1<? super A, ? extends C> f,
                                                Function1<? super B, ? extends D> g) {
    return new Tuple2<C, D>(f.apply(t._1), g.apply(t._2));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Tuple2)) {
      return false;
    }
    Tuple2<?, ?> t = (Tuple2<?, ?>) o;
    return Objects.equals(_1, t._1) && Objects.equals(_2, t._2);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_1, _2);
  }

  @Override
  public String toString() {
    return "(" + _1 + ", " + _2 + ")";
  }
}
