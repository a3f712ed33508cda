/*
 * Describes the datetime primitive type: its name, its protobuf type and its support for lifting.
 * Only the single shared instance exists because the constructor is private.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ProtoBufConversion;

public final class DateTimeType extends PrimitiveType {

  private DateTimeType() {
  }

  public static final DateTimeType INSTANCE = new DateTimeType();

  /**
   * Marks the supertypes as set up without adding any.
   */
  @Override
  protected void initSupers() {
    initSupers = true;
  }

  @Override
  public String getName() {
    return "datetime";
  }

  @Override
  public boolean supportsLifting() {
    return true;
  }

  @Override
  public CommonProto.Type protoType() {
    return ProtoBufConversion.DATETIME_TYPE;
  }
}
