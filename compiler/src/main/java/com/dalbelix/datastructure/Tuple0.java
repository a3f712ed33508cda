/*
 * Zero-element tuple serving as the absent Option: it holds nothing, unwrap throws, unwrap with a
 * default returns that default, and equality and hashing go by identity.
 */
package com.dalbelix.datastructure;

import java.util.List;
import java.util.Set;

public final class Tuple0<T> extends Option<T> {
  private Tuple0() {}

  /**
   * The constructor is private, so this is the only instance.
   */
  public static final Tuple0<Void> INSTANCE = new Tuple0<>();

  public int arity() { return 0; }

  @Override public boolean isSome() { return false; }

  @Override public T unwrap() { throw new Option.Exception(); }

  @Override public <S extends Throwable> T unwrapOrThrow(S s) throws S {
    throw s;
  }

  @Override public T unwrap(T forNone) {
    return forNone;
  }

  @Override public String toString() {
    return "()";
  }

  @Override public boolean equals(Object o) { return this == o; }

  @Override public int hashCode() {
    return System.identityHashCode(this);
  }

  @Override public Set<T> asSet() {
    return java.util.Collections.emptySet();
  }

  @Override public List<T> asList() {
    return java.util.Collections.emptyList();
  }
}
