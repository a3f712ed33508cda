/*
 * Describes the float numeric type with 64-bit precision. It supports lifting, maps to the
 * protobuf float type and answers true to isFloat.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ProtoBufConversion;

public final class FloatType extends NumberType {

  public static final FloatType INSTANCE = new FloatType();

  @Override
  public int getPrecision() {
    return 64;
  }

  /**
   * Int and float support lifting here, while decimal and int128 do not override this method.
   */
  @Override
  public boolean supportsLifting() {
    return true;
  }

  @Override
  public String getName() {
    return "float"; 
  }

  @Override
  public String toString() {
    return "float";
  }

  @Override
  protected void initSupers() {
    this.initSupers = true;
  }

  @Override
  public CommonProto.Type protoType() {
    return ProtoBufConversion.FLOAT_TYPE;
  }
  
  @Override
  public boolean isFloat() {
    return true;
  }

}
