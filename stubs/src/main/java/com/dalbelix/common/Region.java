// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

/**
 * A range of source text from a start position to an end position (both inclusive), with an
 * optional file name.
 */
public final class Region {
  private final Position _start;
  private final Position _end;
  private final Optional<String> _fileName;

  /**
   * A region covering the single position (line, column).
   */
  public Region(int line, int column, String fileName) {
    this(Position.newInstance(line, column), Position.newInstance(line, column),
         Optional.ofNullable(fileName));
  }

  private Region(Position start, Position end, Optional<String> fileName) {
    assert start != null;
    assert end != null;
    assert fileName != null;
    _start = start;
    _end = end;
    _fileName = fileName;
  }

  public static Region newInstance(Position start, Position end, Optional<String> fileName) {
    return new Region(start, end, fileName);
  }

  /**
   * The smallest region that covers all the given regions. The file name is that of the first
   * region that has one. regions must not be empty.
   */
  public static Region union(Collection<? extends Region> regions) {
    assert regions != null;
    Iterator<? extends Region> it = regions.iterator();
    Region first = it.next();
    Position start = first._start;
    Position end = first._end;
    Optional<String> fileName = first._fileName;
    while (it.hasNext()) {
      Region r = it.next();
      if (r._start.compareTo(start) < 0) {
        start = r._start;
      }
      if (r._end.compareTo(end) > 0) {
        end = r._end;
      }
      if (!fileName.isPresent()) {
        fileName = r._fileName;
      }
    }
    return new Region(start, end, fileName);
  }

  public int getStartLine() {
    return _start.getLine();
  }

  public int getStartColumn() {
    return _start.getColumn();
  }

  public int getEndLine() {
    return _end.getLine();
  }

  public int getEndColumn() {
    return _end.getColumn();
  }

  public Optional<String> getFileName() {
    return _fileName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Region)) {
      return false;
    }
    Region r = (Region) o;
    return _start.equals(r._start) && _end.equals(r._end) && _fileName.equals(r._fileName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_start, _end, _fileName);
  }

  @Override
  public String toString() {
    return (_fileName.isPresent() ? _fileName.get() + ":" : "") + _start + "-" + _end;
  }
}
