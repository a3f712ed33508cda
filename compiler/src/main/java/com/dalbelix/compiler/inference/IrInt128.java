package com.dalbelix.compiler.inference;

/**
 * The set of all 128-bit integer values
 */
public final class IrInt128 extends IrNumeric {

  /**
   * Single instance; isSubtypeOf and lub compare numeric results by identity.
   */
  public static final IrInt128 INSTANCE = new IrInt128();

  private IrInt128() {
    super("int128");
  }
}
