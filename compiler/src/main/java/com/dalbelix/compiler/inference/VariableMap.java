/*
 * Looks up the inference result bound to a given IrVariable.
 */
package com.dalbelix.compiler.inference;

public interface VariableMap
{
  public InferenceResult get(IrVariable var);
}
