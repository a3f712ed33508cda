package com.dalbelix.compiler.predicates;

/**
 * This interface is used to identify all predicates that do not have
 * a direct correspond to a user readable predicate in the source
 * program. These predicates are called synthetic because they are
 * generated as part of the compilation.
 */
public interface Synthetic
{
  /**
   * Both implementations shown here return true unconditionally.
   */
  public boolean isSynthetic();
}
