/*
 * True as soon as any problem has ERROR severity; an empty set gives false.
 */
package com.dalbelix.compiler;

import java.util.Set;

public class Problems {

  public static boolean containsErrors(Set<Problem> probs) {
    for (Problem p : probs) {
      if (p.severity() == Problem.Severity.ERROR) return true;
    }
    return false;
  }
}
