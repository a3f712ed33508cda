// Stand-in for the maker's support library (com.dalbelix.common.jcommander).
package com.dalbelix.common.jcommander;

import com.beust.jcommander.IStringConverter;

import java.util.Optional;

/**
 * Converts an option value to an optional string.
 */
public class StringOptionConverter implements IStringConverter<Optional<String>> {
  public StringOptionConverter() {}

  @Override
  public Optional<String> convert(String s) {
    return Optional.of(s);
  }
}
