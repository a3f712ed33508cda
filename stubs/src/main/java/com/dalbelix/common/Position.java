// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

/**
 * A position in a source text. Line and column count from 1; 0 means unknown.
 */
public final class Position implements Comparable<Position> {
  private final int _line;
  private final int _column;

  private Position(int line, int column) {
    _line = line;
    _column = column;
  }

  public static Position newInstance(int line, int column) {
    return new Position(line, column);
  }

  public int getLine() {
    return _line;
  }

  public int getColumn() {
    return _column;
  }

  /**
   * Orders by line, then by column.
   */
  @Override
  public int compareTo(Position other) {
    int c = Integer.compare(_line, other._line);
    return c != 0 ? c : Integer.compare(_column, other._column);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Position)) {
      return false;
    }
    Position p = (Position) o;
    return _line == p._line && _column == p._column;
  }

  @Override
  public int hashCode() {
    return 31 * _line + _column;
  }

  @Override
  public String toString() {
    return _line + ":" + _column;
  }
}
