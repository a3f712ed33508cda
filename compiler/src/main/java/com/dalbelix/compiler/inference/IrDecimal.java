package com.dalbelix.compiler.inference;

/**
 * The set of all possible decimal values
 */
public final class IrDecimal extends IrNumeric {

  /**
   * Single instance, since numeric results compare by identity. Numeric predicate variables count
   * as its subtypes.
   */
  public static final IrDecimal INSTANCE = new IrDecimal();

  private IrDecimal() {
    super("decimal");
  }
}
