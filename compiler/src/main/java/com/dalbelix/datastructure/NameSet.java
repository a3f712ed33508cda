/*
 * Name sets expose only membership; NameSets combines them by checking each set's concrete finite
 * or cofinite type.
 */
package com.dalbelix.datastructure;

public interface NameSet {

  /**
   * Set membership.
   */
  boolean contains(String s);

}
