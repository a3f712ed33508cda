/*
 * The bottom of the result lattice, held as one shared instance that isSubtypeOf treats as below
 * every result.
 */
package com.dalbelix.compiler.inference;

/**
 * The singleton value set of no values.
 */
public final class IrBottom extends InferenceResult {

  public static final IrBottom INSTANCE = new IrBottom();

  private IrBottom() {
  }

  @Override
  public int hashCode() {
    // A constant is enough because equals makes bottom equal only to itself.
    return 1579;
  }

  @Override
  public boolean isBottom() {
    return true;
  }

  @Override
  public String toString() {
    return "_|_";
  }

  @Override
  public void visit(InferenceResultVisitor visitor) {
    assert visitor != null;
    visitor.visit(this);
  }
}
