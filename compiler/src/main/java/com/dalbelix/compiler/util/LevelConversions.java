/*
 * Converts a level between boolean and int form, with false as 0 and true as 1. Any other int is
 * rejected with an InternalCompilerException.
 */
package com.dalbelix.compiler.util;

import com.dalbelix.compiler.InternalCompilerException;

public class LevelConversions {

  private LevelConversions() {
    // Throwing here stops even reflective instantiation of a class meant only for its static
    // methods.
    throw new RuntimeException("Do not instantiate");
  }

  public static int levelBoolAsInt(boolean b) {
    return b ? 1 : 0;
  }

  public static boolean levelIntAsBool(int i) {
    if(0 <= i && i <= 1) {
      return i == 1;
    }
    else {
      throw new InternalCompilerException("Level " + i + " found, but 0 or 1" +
                                          " expected.");
    }
  }
}
