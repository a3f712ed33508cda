// Stand-in for the maker's support library (com.dalbelix.common.config).
package com.dalbelix.common.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Loads configuration files.
 */
public final class Configurations {
  private Configurations() {}

  /**
   * Loads the named configuration file. A relative name is looked up in $DALBELIX_HOME/config.
   * The file holds "key = value" lines, optionally grouped under "[section]" headers (a key in a
   * section is named "section.key"); blank lines and lines starting with '#' or ';' are skipped.
   *
   * @return empty if there is no such file.
   */
  public static Optional<Configuration> loadConfiguration(String fileName) {
    assert fileName != null;

    File file = new File(fileName);
    if (!file.isAbsolute()) {
      String home = System.getenv("DALBELIX_HOME");
      if (home == null || home.isEmpty()) {
        return Optional.empty();
      }
      file = new File(new File(home, "config"), fileName);
    }
    if (!file.isFile()) {
      return Optional.empty();
    }

    Map<String, String> values = new LinkedHashMap<String, String>();
    String section = "";
    try {
      for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
          continue;
        }
        if (line.startsWith("[") && line.endsWith("]")) {
          section = line.substring(1, line.length() - 1).trim();
          continue;
        }
        int eq = line.indexOf('=');
        if (eq < 0) {
          continue;
        }
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1).trim();
        values.put(section.isEmpty() ? key : section + "." + key, value);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Could not read configuration file " + file, e);
    }
    return Optional.of(new Configuration(values));
  }
}
