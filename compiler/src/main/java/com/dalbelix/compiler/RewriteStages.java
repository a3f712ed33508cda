package com.dalbelix.compiler;

/**
 * Enumeration that describes the various stages
 *
 */
public enum RewriteStages {
  /**
   * Declaration order sets ordinal(), so reordering these changes any comparison based on it.
   */
  PARSING,
  GENERICS,
  CHECKING,
  NORMALIZATION, FINISHED;
}
