package com.dalbelix.compiler.inference;

import java.util.ArrayList;

/**
 * An abstract class that traverses the result of a type inference op and
 * subclasses are hooked to return a new type.
 */
public abstract class InferenceResultMapper {

  /**
   * Transforms the InferenceSet using the result of the visitor.
   * 
   * @param type
   *          A non-null InferenceSet
   * 
   * @return The transformed InferenceSet.
   */
  public InferenceResult map(InferenceResult type) {
    // The visitor adds exactly one element, which is read back by get(0).
    final ArrayList<InferenceResult> result = new ArrayList<InferenceResult>(1);
    type.visit(new InferenceResultVisitor() {
      @Override
      public void visit(IrBottom pred) {
        assert pred != null;
        result.add(pred);
      }

      @Override
      public void visit(IrIntersection pred) {
        assert pred != null;
        InferenceResult res = IrIntersection.TOP;
        // Calls map, not visit, so a subclass override also applies to members. The mapped members
        // are recombined with glb starting from TOP.
        for (InferenceResult pred2 : pred.getSets())
          res = res.glb(map(pred2));
        result.add(res);
      }

      @Override
      public void visit(IrNumeric pred) {
        assert pred != null;
        result.add(pred);
      }

      @Override
      public void visit(IrEntity pred) {
        assert pred != null;
        result.add(pred);
      }

      @Override
      public void visit(IrType pred) {
        assert pred != null;
        result.add(pred);
      }

      @Override
      public void visit(IrVariable var) {
        assert var != null;
        result.add(var);
      }

      @Override
      public void visit(IrPrimitive prim) {
        assert prim != null;
        result.add(prim);
      }
    });
    return result.get(0);
  }
}
