/*
 * Turns a type predicate into its inference result: each numeric and primitive kind gets a shared
 * singleton, entities get a new IrEntity, and any other type gets a new IrType. An absent
 * predicate gives TOP, and BOTTOM and TOP name the two ends of the result lattice.
 */
package com.dalbelix.compiler.inference;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.predicates.BooleanType;
import com.dalbelix.compiler.predicates.DateTimeType;
import com.dalbelix.compiler.predicates.DecimalType;
import com.dalbelix.compiler.predicates.FloatType;
import com.dalbelix.compiler.predicates.Int128Type;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.compiler.predicates.NumberType;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PrimitiveType;
import com.dalbelix.compiler.predicates.StringType;
import com.dalbelix.datastructure.Option;

/**
 * A collection of commonly used InferenceSets
 */
public final class InferenceResults {

  public static final InferenceResult BOTTOM = IrBottom.INSTANCE;
  public static final InferenceResult TOP = IrIntersection.TOP;

  public static InferenceResult type(Predicate pred) {
    assert pred != null;
    assert pred.isType();
    // Numeric kinds are tested before primitive ones, and an unrecognised subclass of either
    // throws instead of falling back to IrType.
    if (pred instanceof NumberType) {
      if (pred instanceof DecimalType)
        return IrDecimal.INSTANCE;
      else if (pred instanceof IntType)
        return IrInt.INSTANCE;
      else if (pred instanceof Int128Type)
        return IrInt128.INSTANCE;
      else if (pred instanceof FloatType)
        return IrFloat.INSTANCE;
      else
        throw new InternalCompilerException(
          "Unable to convert numeric predicate to type: " + pred);
    } else if (pred instanceof PrimitiveType) {
      if (pred instanceof StringType)
        return IrPrimitive.STRING;
      else if (pred instanceof BooleanType)
        return IrPrimitive.BOOLEAN;
      else if (pred instanceof DateTimeType)
        return IrPrimitive.DATETIME;
      else
        throw new InternalCompilerException("Unexpected primitive predicate: "
            + pred);
    } else if (pred.isEntity()) {
      // Entities get IrEntity so that isSubtypeOf and lub compare them only with other entities.
      return new IrEntity(pred);
    } else {
      return new IrType(pred);
    }
  }

  /**
   * None maps to TOP, the result that places no constraint.
   */
  public static InferenceResult type(Option<Predicate> predOpt) {
    assert predOpt != null;
    if (predOpt.isSome())
      return type(predOpt.unwrap());
    else
      return TOP;
  }

  private InferenceResults() {
  }
}
