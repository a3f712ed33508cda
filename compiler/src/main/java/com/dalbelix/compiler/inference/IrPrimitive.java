/*
 * A fixed set of named primitive types; the constructor is private, so the three constants are the
 * only instances.
 */
package com.dalbelix.compiler.inference;

public class IrPrimitive extends SimpleInferenceResult
{
  public static final IrPrimitive BOOLEAN   = new IrPrimitive("boolean");
  public static final IrPrimitive DATETIME  = new IrPrimitive("datetime");
  public static final IrPrimitive STRING    = new IrPrimitive("string");
  
  private IrPrimitive(String name)
  {
    assert name != null;
    
    this.name = name;
  }
  
  @Override
  public int hashCode()
  {
    // The hash comes from the name alone, the same text toString returns.
    return getName().hashCode();
  }

  @Override
  public String toString()
  {
    return name;
  }

  @Override
  public void visit(InferenceResultVisitor visitor)
  {
    assert visitor != null;
  
    visitor.visit(this);
  }

  public String getName()
  {
    return name;
  }
  
  private final String name;
}
