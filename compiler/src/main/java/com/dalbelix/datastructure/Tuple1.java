package com.dalbelix.datastructure;

import com.dalbelix.common.Function1;

import java.util.List;
import java.util.Set;

/**
 * A 1-tuple (or singleton tuple) containing just one value of type {@code T}.
 * This is essentially just a wrapper for a value, except that it also provides
 * the {@link Option} interface.
 */
public class Tuple1<T> extends Option<T> {
  private final T _value;

  /**
   * Null is rejected only when assertions are enabled; equals and hashCode still handle a null
   * value.
   */
  public Tuple1(T value) {
    assert(value != null);
    _value = value;
  }

  public int arity() { return 1; }

  public T get1() {
    return _value;
  }

  public static <A, B> Tuple1<B> apply(Tuple1<A> as, Function1<A, B> f) {
    return new Tuple1<>(f.apply(as.get1()));
  }

  @Override
  public T unwrap() {
    return _value;
  }

  /**
   * There is always a value, so forNone is ignored and unwrapOrThrow never throws.
   */
  @Override
  public T unwrap(T forNone) {
    return _value;
  }

  @Override
  public <S extends Throwable> T unwrapOrThrow(S s) throws S {
    return _value;
  }

  @Override
  public boolean isSome() {
    return true;
  }

  @Override
  public String toString() {
    return "(" + _value + ")";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires an exact class match, so a subclass instance never equals a plain Tuple1.
    if (o == null || !getClass().equals(o.getClass())) {
      return false;
    }
    Tuple1<?> cast = (Tuple1<?>) o;
    return _value == null ? cast._value == null: _value.equals(cast._value);
  }

  @Override
  public int hashCode() {
    return (_value == null? 0 : _value.hashCode()) ^ getClass().hashCode();
  }

  @Override
  public Set<T> asSet() {
    return java.util.Collections.singleton(_value);
  }

  @Override public List<T> asList() {
    return java.util.Collections.singletonList(_value);
  }
}
