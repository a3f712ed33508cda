/*
 * Wraps a predicate that must be a type, as the constructor asserts, as a simple inference result.
 */
package com.dalbelix.compiler.inference;

import com.dalbelix.compiler.predicates.Predicate;

public class IrType extends SimpleInferenceResult
{
  public IrType(Predicate predicate)
  {
    assert predicate != null;
    assert predicate.isType();
    
    this.predicate = predicate;
  }
  
  @Override
  public int hashCode()
  {
    // Hash and toString both defer to the predicate: the hash to its hashCode, the text to its
    // name.
    return predicate.hashCode();
  }
  
  @Override
  public String toString()
  {
    return predicate.getName();
  }

  @Override
  public void visit(InferenceResultVisitor visitor)
  {
    assert visitor != null;
  
    visitor.visit(this);
  }

  public Predicate getPredicate()
  {
    return predicate;
  }

  private final Predicate predicate;
}
