package com.dalbelix.compiler.inference;

/**
 * The set of all integer values
 */
public final class IrInt extends IrNumeric {

  /**
   * Single instance; isSubtypeOf and lub compare numeric results by identity.
   */
  public static final IrInt INSTANCE = new IrInt();

  private IrInt() {
    super("int");
  }
}
