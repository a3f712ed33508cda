/*
 * Describes the decimal numeric type as a single shared instance with 64-bit precision. It maps to
 * the protobuf decimal type and answers true to isDecimal.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ProtoBufConversion;

public final class DecimalType extends NumberType {

  public static final DecimalType INSTANCE = new DecimalType();

  private DecimalType() {
    // suppress instantiation
  }

  /**
   * The same precision as int and float; decimal is told apart from them through isDecimal.
   */
  @Override
  public int getPrecision() {
    return 64;
  }

  @Override
  public String getName(){
    return "decimal";
  }

  @Override
  public String toString() {
    return "decimal";
  }

  @Override
  protected void initSupers() {
    this.initSupers = true;
  }

  @Override
  public CommonProto.Type protoType() {
    return ProtoBufConversion.DECIMAL_TYPE;
  }
  
  @Override
  public boolean isDecimal() {
    return true;
  }

}
