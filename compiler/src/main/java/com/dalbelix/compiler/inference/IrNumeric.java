package com.dalbelix.compiler.inference;

/**
 * The base of the numeric kinds (int, int128, float and decimal). Each kind
 * has a single instance, so numeric results compare by identity.
 */
public abstract class IrNumeric extends SimpleInferenceResult
{
  protected IrNumeric(String name)
  {
    assert name != null;

    this.name = name;
  }

  @Override
  public int hashCode()
  {
    return name.hashCode();
  }

  @Override
  public boolean isNumeric()
  {
    return true;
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

  private final String name;
}
