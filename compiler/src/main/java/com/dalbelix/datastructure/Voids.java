/*
 * Exposes INSTANCE, a null value of type Void; Voids cannot be instantiated.
 */
package com.dalbelix.datastructure;

public final class Voids {
  private Voids() {}

  public static final Void INSTANCE = null;
}
