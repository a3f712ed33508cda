/*
 * Describes the boolean primitive type, which maps to the protobuf boolean type and supports
 * lifting; a single shared instance stands for the type.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ProtoBufConversion;

public final class BooleanType extends PrimitiveType {
  
  private BooleanType() {
  }

  public static final BooleanType INSTANCE = new BooleanType();

  /**
   * Only sets the inherited flag; no supertypes are added here.
   */
  @Override
  protected void initSupers() {
    initSupers = true;
  }

  @Override
  public String getName() {
    return "boolean";
  }

  @Override
  public CommonProto.Type protoType() {
    return ProtoBufConversion.BOOL_TYPE;
  }
  
  @Override
  public boolean supportsLifting() {
    return true;
  }
}
