// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version number "major.minor", e.g. "4.15". Equality is by value, and toString gives a string
 * that newInstance parses back.
 */
public final class VersionNumber {
  private static final Pattern FORMAT = Pattern.compile("(\\d+)\\.(\\d+)");

  private final int _major;
  private final int _minor;

  private VersionNumber(int major, int minor) {
    _major = major;
    _minor = minor;
  }

  /**
   * @return the version that s (surrounding whitespace ignored) spells, or empty if s is not of
   *   the form "major.minor".
   */
  public static Optional<VersionNumber> newInstance(String s) {
    if (s == null) {
      return Optional.empty();
    }
    Matcher m = FORMAT.matcher(s.trim());
    if (!m.matches()) {
      return Optional.empty();
    }
    try {
      return Optional.of(new VersionNumber(Integer.parseInt(m.group(1)),
                                           Integer.parseInt(m.group(2))));
    } catch (NumberFormatException e) {
      // a component too large for an int
      return Optional.empty();
    }
  }

  public int getMajorNumber() {
    return _major;
  }

  public int getMinorNumber() {
    return _minor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof VersionNumber)) {
      return false;
    }
    VersionNumber v = (VersionNumber) o;
    return _major == v._major && _minor == v._minor;
  }

  @Override
  public int hashCode() {
    return 31 * _major + _minor;
  }

  @Override
  public String toString() {
    return _major + "." + _minor;
  }
}
