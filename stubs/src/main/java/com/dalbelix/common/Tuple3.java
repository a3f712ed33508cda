// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

import java.util.Objects;

/**
 * A triple. Equality is by value.
 */
public class Tuple3<A, B, C> implements Tuple {
  private final A _1;
  private final B _2;
  private final C _3;

  public Tuple3(A a, B b, C c) {
    _1 = a;
    _2 = b;
    _3 = c;
  }

  @Override
  public int arity() { return 3; }

  public A get1() {
    return _1;
  }

  public B get2() {
    return _2;
  }

  public C get3() {
    return _3;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Tuple3)) {
      return false;
    }
    Tuple3<?, ?, ?> t = (Tuple3<?, ?, ?>) o;
    return Objects.equals(_1, t._1) && Objects.equals(_2, t._2) && Objects.equals(_3, t._3);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_1, _2, _3);
  }

  @Override
  public String toString() {
    return "(" + _1 + ", " + _2 + ", " + _3 + ")";
  }
}
