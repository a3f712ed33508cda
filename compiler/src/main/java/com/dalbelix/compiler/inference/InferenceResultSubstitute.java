package com.dalbelix.compiler.inference;

/**
 * Maps an inference result by replacing each variable with the value given by
 * a VariableMap. Variables for which the map returns null are left unchanged.
 */
public class InferenceResultSubstitute extends InferenceResultMapper {

  private final VariableMap variableMap;

  /**
   * Constructor
   * 
   * @param variableMap
   *          A non-null VariableMap
   */
  public InferenceResultSubstitute(VariableMap variableMap) {
    assert variableMap != null;
    this.variableMap = variableMap;
  }

  @Override
  public InferenceResult map(InferenceResult type) {
    assert type != null;
    // Variables are handled before the visitor, which would otherwise return them unchanged. A
    // null mapping keeps the variable.
    if (type instanceof IrVariable) {
      IrVariable setAsVar = (IrVariable) type;
      InferenceResult mapped = variableMap.get(setAsVar);
      if (mapped == null)
        return type;
      return mapped;
    }

    return super.map(type);
  }
}
