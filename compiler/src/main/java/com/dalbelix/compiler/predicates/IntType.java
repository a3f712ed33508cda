/*
 * Describes the 64-bit int type and folds constant arithmetic on integer constants. The folding
 * range-checks both operands against bounds derived from the precision, computes in long, and tags
 * the result with this type.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ProtoBufConversion;
import com.dalbelix.datastructure.Option;

import datalog.ast.IntegerConstant;

import java.math.BigInteger;

public final class IntType extends NumberType {

  public static final IntType INSTANCE = new IntType();

  @Override
  public int getPrecision() {
    return 64;
  }

  @Override
  public boolean supportsLifting() {
    return true;
  }

  @Override
  public String getName(){
    return "int";
  }

  @Override
  public String toString() {
    return "int";
  }

  /**
   * The bounds are computed from getPrecision during instance setup; with 64 bits, lower is -2^63
   * = -9223372036854775808 and upper is 2^63 - 1 = 9223372036854775807.
   */
  private final BigInteger _lower = (BigInteger.ONE.shiftLeft(getPrecision() - 1)).negate();
  private final BigInteger _upper = (BigInteger.ONE.shiftLeft(getPrecision() - 1)).subtract(BigInteger.ONE);

  public BigInteger lowerBound(){ return _lower; }
  public BigInteger upperBound(){ return _upper; }

  /**
   * The check is inclusive at both ends, so both bounds themselves pass.
   */
  public boolean inRange(BigInteger bi) {
    assert bi != null;
    return bi.compareTo(lowerBound()) >= 0 &&
           bi.compareTo(upperBound()) <= 0;
  }

  public enum BinaryArithOp {
    ADD, SUBTRACT, MULTIPLY, DIVIDE, MOD
  }

  @Override
  protected void initSupers() {
    this.initSupers = true;
  }

  @Override
  public CommonProto.Type protoType() {
    return ProtoBufConversion.INT_TYPE;
  }

  /**
   * Returns none if either operand is out of range, or if the divisor is zero for DIVIDE or MOD.
   * Division truncates toward zero as Java long division does, so 7 / 2 gives 3 and -7 % 3 gives
   * -1.
   */
  public Option<IntegerConstant> binaryArithOp(final BinaryArithOp op,
                                               final IntegerConstant i1,
                                               final IntegerConstant i2) {
    BigInteger bi1 = i1.integerValue();
    BigInteger bi2 = i2.integerValue();
    if (inRange(bi1) && inRange(bi2)) {
      long l1 = bi1.longValue();
      long l2 = bi2.longValue();
      IntegerConstant result = null;
      switch (op) {
        case ADD: result = new IntegerConstant(l1 + l2); break;
        case SUBTRACT: result = new IntegerConstant(l1 - l2); break;
        case MULTIPLY: result = new IntegerConstant(l1 * l2); break;
        case DIVIDE: if (l2 != 0) result = new IntegerConstant(l1 / l2); break;
        case MOD: if (l2 != 0) result = new IntegerConstant(l1 % l2); break;
      }
      // Only a folded result gets this type fixed on it; a null result falls through to none.
      if (result != null) {
        result.setFixedType(this);
        return Option.some(result);
      }
    }
    return Option.none();
  }

  @Override
  public boolean isInteger() {
    return true;
  }

}
