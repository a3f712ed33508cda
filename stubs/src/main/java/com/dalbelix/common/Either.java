// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

import java.util.NoSuchElementException;

/**
 * A value that is either a left value (a result) or a right value (an error or alternative).
 */
public abstract class Either<L, R> {
  private Either() {}

  public static <L, R> Either<L, R> left(L value) {
    return new Left<L, R>(value);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Right<L, R>(value);
  }

  public abstract boolean isLeft();

  public final boolean isRight() {
    return !isLeft();
  }

  /**
   * @throws NoSuchElementException if this is a right value.
   */
  public abstract L projLeft();

  /**
   * @throws NoSuchElementException if this is a left value.
   */
  public abstract R projRight();

  private static final class Left<L, R> extends Either<L, R> {
    private final L _value;

    Left(L value) {
      _value = value;
    }

    @Override public boolean isLeft() { return true; }

    @Override public L projLeft() { return _value; }

    @Override public R projRight() {
      throw new NoSuchElementException("projRight on a left value: " + _value);
    }
  }

  private static final class Right<L, R> extends Either<L, R> {
    private final R _value;

    Right(R value) {
      _value = value;
    }

    @Override public boolean isLeft() { return false; }

    @Override public L projLeft() {
      throw new NoSuchElementException("projLeft on a right value: " + _value);
    }

    @Override public R projRight() { return _value; }
  }
}
