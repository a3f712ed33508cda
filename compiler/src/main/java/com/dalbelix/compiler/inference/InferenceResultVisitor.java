package com.dalbelix.compiler.inference;

/**
 * Visitor for a fixed set of InferenceSets: bottom, intersections, numerics,
 * entities, types, variables, and primitives.
 */
public interface InferenceResultVisitor {

  /**
   * Implementations must handle all seven kinds.
   */
  public void visit(IrBottom bottomV);

  public void visit(IrIntersection intersectionV);

  public void visit(IrNumeric numericV);

  public void visit(IrEntity predicateV);

  public void visit(IrType predV);

  public void visit(IrVariable variableV);

  public void visit(IrPrimitive primV);
}
