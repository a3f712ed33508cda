package com.dalbelix.compiler;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.Scope;

/**
 * A ResolvedVarDecl holds a reference to the concrete Predicate that corresponds
 * to the variable's declaration.
 */
public class ResolvedVarDecl extends VarDecl {

  protected Predicate _predicate;

  /**
   * Type of the variable, computed lazily from the predicate
   */
  protected InferenceResult _type;

  @Override
  public InferenceResult type() {
    // Computed on the first call and cached, so a later change to _predicate does not update a
    // type already computed.
    if (_type == null)
      _type = InferenceResults.type(_predicate);
    return _type;
  }
  
  /**
   * Constructor.
   * 
   * @param name of variable
   * @param scope associated with variable
   * @param p predicate associated with variable
   */
  public ResolvedVarDecl(String name, Scope scope, Predicate p) {
    super(name, scope);
    _predicate = p;
  }

  @Override
  public ResolvedVarDecl copyForNewScope(Scope scope) {
    // The copy shares the same predicate but starts with no cached type, so its type is computed
    // again on first use.
    return new ResolvedVarDecl(getName(), scope, _predicate);
  }

  /**
   * Reported as used in both head and body whatever the actual occurrences.
   */
  @Override
  public boolean hasHeadUse() {
    return true;
  }

  @Override
  public boolean hasBodyUse() {
    return true;
  }

  @Override
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    // The verbose flag is ignored; the output is always "name::type".
    sb.append(getName());
    sb.append("::");
    sb.append(type().toString());
    return sb;
  }

  @Override
  public ProtoBuf.VariableDeclaration protoVariableDeclaration() {
    InferenceResult type = type();    
    ProtoBuf.VariableDeclaration result = ProtoBuf.VariableDeclaration.newBuilder().
        setName(getName()).
        setType(type.asType().getTypeForBackend().protoType()).
        build();
    return result;
  }
}
