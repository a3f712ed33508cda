/*
 * Stands for an unresolved inference result, keyed by a predicate and a non-negative index, and
 * always reports itself as not closed.
 */
package com.dalbelix.compiler.inference;

import com.dalbelix.compiler.predicates.Predicate;

public class IrVariable extends SimpleInferenceResult
{
  public IrVariable(Predicate predicate, int index)
  {
    assert predicate != null;
    assert index >= 0;
    
    this.predicate = predicate;
    this.index = index;
  }
  
  @Override
  public boolean closed()
  {
    return false;
  }

  public Predicate getPredicate()
  {
    return predicate;
  }
  
  public int getIndex()
  {
    return index;
  }

  @Override
  public int hashCode()
  {
    // For example, a predicate with hash 5 and index 2 gives 5*31 + 2*17 = 189, and toString gives
    // the predicate text followed by _2.
    return predicate.hashCode() * 31 + index * 17;
  }
  
  @Override
  public String toString()
  {
    return predicate.toString() + "_" + index;
  }

  @Override
  public void visit(InferenceResultVisitor visitor)
  {
    assert visitor != null;
  
    visitor.visit(this);
  }

  private final Predicate predicate;
  private final int index;
}
