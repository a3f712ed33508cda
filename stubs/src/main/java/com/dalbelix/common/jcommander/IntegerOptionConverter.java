// Stand-in for the maker's support library (com.dalbelix.common.jcommander).
package com.dalbelix.common.jcommander;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

import java.util.Optional;

/**
 * Converts an option value to an optional integer.
 */
public class IntegerOptionConverter implements IStringConverter<Optional<Integer>> {
  public IntegerOptionConverter() {}

  @Override
  public Optional<Integer> convert(String s) {
    try {
      return Optional.of(Integer.valueOf(s.trim()));
    } catch (NumberFormatException e) {
      throw new ParameterException("Cannot parse " + s + " as an integer");
    }
  }
}
