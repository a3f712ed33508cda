package com.dalbelix.datastructure;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class Strings {

  /**
   * Join the string-representations of the elements of {@code s} using
   * {@code delimiter} to separate each.
   */
  public static <T> String join(Iterable<T> s, String delimiter) {
    assert(s != null);
    assert(delimiter != null);

    StringBuilder builder = new StringBuilder();
    Iterator<T> iter = s.iterator();
    // The delimiter goes only between elements, and an empty iterable gives "".
    while (iter.hasNext()) {
      builder.append(iter.next());
      if (!iter.hasNext()) {
        break;
      }
      builder.append(delimiter);
    }
    return builder.toString();
  }

  /**
   * Joins names as an English list: [a, b] with "and" gives "a and b", and [a, b, c] gives "a, b,
   * and c". names must not be empty.
   */
  public static <T> String listEnglish(Collection<T> names, String combiner) {
    assert(names != null);
    assert(combiner != null);
    assert(combiner.length() > 0);
    int size = names.size();
    assert(size > 0);
    StringBuilder message = new StringBuilder();
    // Two items get only a space before the combiner. Three or more get commas, including one
    // before the combiner.
    String optComma = (size <= 2) ? " " : ", ";
    if (names.size() == 1) {
      return names.iterator().next().toString();
    } else {
      int i = 1;
      for (T name : names) {
        if (i < size) {
          message.append(name);
          message.append(optComma);
        } else if (i == size) {
          message.append(combiner);
          message.append(' ');
          message.append(name.toString());
        }
        i++;
      }
      return message.toString();
    }
  }

  public static <T> String listAltEnglish(Collection<T> names) {
    assert(names != null);
    return listEnglish(names, "or");
  }

  public static <T> String listConjEnglish(Collection<T> names) {
    assert(names != null);
    return listEnglish(names, "and");
  }

  /** Return a hexadecimal string representation of the given byte array */
  public static String hexFromBytes(byte[] bytes) {
    assert(bytes != null);
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // Masking stops sign extension, so byte -1 gives "ff". Every byte yields exactly two
      // lowercase digits.
      sb.append(String.format("%02x", b & 0xFF));
    }

    return sb.toString();
  }

  /** Return a human-friendly string representation of the given object. */
  public static <T> String stringOf(T x) {
    if (x == null) {
      return "(null)";
    }

    Class<?> clazz = x.getClass();
    List<String> fields = new ArrayList<>();
    for (Field f : getAllFields(x.getClass())) {
      f.setAccessible(true);
      try {
        // String.valueOf prints a null field as "null".
        fields.add(f.getName() + "=" + String.valueOf(f.get(x)));
      } catch (IllegalAccessException e) {
        // We called setAccessible() above, so this should not be possible.
        throw new RuntimeException("Should be impossible");
      }
    }
    // The result looks like "{Point | x=1, y=2}" and includes inherited fields.
    return "{" + clazz.getSimpleName() + " | " + join(fields, ", ") + "}";
  }

  /** The fields of this class and its super-classes. */
  private static <T> Set<Field> getAllFields(Class<T> c) {
    // The recursion ends above Object, whose superclass is null.
    if (c == null) {
      return java.util.Collections.emptySet();
    }

    return Sets.union(Arrays.asList(c.getDeclaredFields()),
        getAllFields(c.getSuperclass()));
  }

  /**
   * Returns the prefix of the string {@code s} without the suffix {@code suffix},
   * if it ends with that suffix, or an empty optional if it does not.
   */
  public static Optional<String> trimSuffix(String s, String suffix) {
    // An empty suffix matches any string and returns it whole.
    if (!s.endsWith(suffix)) {
      return Optional.empty();
    }
    return Optional.of(s.substring(0, s.length() - suffix.length()));
  }


  /**
   * @return the input string with lower case letter on the first character if
   * any.
   */
  public static String firstToLowerCase(String s) {
    assert(s != null);
    if (s.length() == 0) {
      return s;
    }
    char[] chars = s.toCharArray();
    char firstLower = Character.toLowerCase(chars[0]);
    chars[0] = firstLower;
    return String.valueOf(chars);
  }

  /**
   * @return the input string with upper case letter on the first character if
   * any.
   */
  public static String firstToUpperCase(String s) {
    assert(s != null);
    if (s.length() == 0) {
      return s;
    }
    char[] chars = s.toCharArray();
    char firstUpper = Character.toUpperCase(chars[0]);
    chars[0] = firstUpper;
    return String.valueOf(chars);
  }
}
