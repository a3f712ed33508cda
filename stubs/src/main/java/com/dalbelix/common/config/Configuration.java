// Stand-in for the maker's support library (com.dalbelix.common.config).
package com.dalbelix.common.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Settings read from a configuration file. A key in a "[section]" is named "section.key".
 */
public class Configuration {
  private final Map<String, String> _values;

  public Configuration(Map<String, String> values) {
    assert values != null;
    _values = Collections.unmodifiableMap(new LinkedHashMap<String, String>(values));
  }

  public boolean contains(String key) {
    return _values.containsKey(key);
  }

  public Optional<String> getString(String key) {
    return Optional.ofNullable(_values.get(key));
  }
}
