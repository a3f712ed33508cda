// Stand-in for the maker's support library (com.dalbelix.common.jcommander).
package com.dalbelix.common.jcommander;

import com.beust.jcommander.JCommander;

/**
 * Helpers for JCommander.
 */
public final class JCommanders {
  private JCommanders() {}

  /**
   * Prints the usage of the main options and of every command.
   */
  public static void printUsage(JCommander jc) {
    jc.usage();
  }
}
