/*
 * Describes the 128-bit integer numeric type as a single shared instance with a private
 * constructor. It maps to the protobuf int128 type.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ProtoBufConversion;

public final class Int128Type extends NumberType{

  public static final Int128Type INSTANCE = new Int128Type();

  private Int128Type() {
    // suppress instantiation
  }

  /**
   * Twice the precision of int; IntType's range checks and folding do not apply to this type.
   */
  @Override
  public int getPrecision() {
    return 128;
  }

  @Override
  public String getName() {
    return "int128";
  }

  @Override
  public String toString() {
    return "int128";
  }

  @Override
  protected void initSupers() {
    this.initSupers = true;
  }

  @Override
  public CommonProto.Type protoType() {
    return ProtoBufConversion.INT128_TYPE;
  }

}
