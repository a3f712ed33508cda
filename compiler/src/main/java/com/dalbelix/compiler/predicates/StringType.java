/*
 * Defines the one shared string primitive type: it is named "string", supports lifting and maps to
 * the protobuf string type.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ProtoBufConversion;

public final class StringType extends PrimitiveType
{
  private StringType()
  {
    super();
  }
  
  protected void initSupers()
  {
    // Nothing is added, so superTypes() keeps returning the inherited set that holds only this
    // instance.
    initSupers=true;
    return;
  }
  
  public String getName()
  {
    return "string";
  }
  
  public static final StringType INSTANCE = new StringType();

  public boolean supportsLifting() {
    return true;
  }

  @Override
  public CommonProto.Type protoType() {
    return ProtoBufConversion.STRING_TYPE;
  }
}
