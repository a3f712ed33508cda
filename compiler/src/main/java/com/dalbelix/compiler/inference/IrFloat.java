package com.dalbelix.compiler.inference;

/**
 * The set of all floating point number values
 */
public final class IrFloat extends IrNumeric {

  /**
   * Single instance, since numeric results compare by identity. Numeric predicate variables count
   * as its subtypes.
   */
  public static final IrFloat INSTANCE = new IrFloat();

  private IrFloat() {
    super("float");
  }
}
