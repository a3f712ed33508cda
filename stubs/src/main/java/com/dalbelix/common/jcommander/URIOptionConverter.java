// Stand-in for the maker's support library (com.dalbelix.common.jcommander).
package com.dalbelix.common.jcommander;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

/**
 * Converts an option value to an optional URI.
 */
public class URIOptionConverter implements IStringConverter<Optional<URI>> {
  public URIOptionConverter() {}

  @Override
  public Optional<URI> convert(String s) {
    try {
      return Optional.of(new URI(s));
    } catch (URISyntaxException e) {
      throw new ParameterException("Cannot parse " + s + " as a URI: " + e.getMessage());
    }
  }
}
