package com.dalbelix.compiler;

import com.dalbelix.compiler.inference.InferenceResult;

import datalog.ast.Program;
import datalog.ast.Scope;

import java.util.Collection;

/**
 * Hands out untyped VarDecls until startRequiringTypes is called, and TypedVarDecls at any time.
 */
public class VarDeclFactory {

  private boolean requireTypes = false;

  /**
   * Creates a new VarDeclFactory for the given program, whose VarDeclFactory
   * property must still be unset.
   * @param program the program this factory belongs to
   */
  public VarDeclFactory(Program program) {
    // The program is not kept; the assert only checks that no factory has been set on it yet.
    assert program.getVarDeclFactory() == null;
  }

  public VarDecl create(String name, Scope scope) {
    // Once set, the flag is never cleared, so untyped creation stays an error for the rest of this
    // factory's life.
    if (this.requireTypes) {
      throw new InternalCompilerException(
        "At this stage of compilation, all VarDecls should be given a type"
      );
    }
    return new VarDecl(name, scope);
  }
  
  public TypedVarDecl create(String name, 
                             Scope scope,
                             InferenceResult type) {
    return new TypedVarDecl(name, scope, type);
  }

  /**
   * Creates a VarDeclMap of untyped VarDecls for the given names.
   * @return the new map
   */
  public VarDeclMap createMap(Collection<String> names, Scope scope) {
    assert names != null;
    assert scope != null;

    // Goes through create, so this also throws once types are required. Entries keep the iteration
    // order of names.
    VarDecl [] vardecls = new VarDecl[names.size()];
    int i = 0;
    for (String name : names) {
      VarDecl decl = create(name, scope);
      vardecls[i] = decl;
      i++;
    }
    VarDeclMap varDeclMap = VarDeclMap.createMap(vardecls);

    return varDeclMap;
  }

  /**
   * Creates a VarDeclMap holding a single typed VarDecl.
   * @return the new map
   */
  public VarDeclMap createMap(String name,
                              Scope scope,
                              InferenceResult type) {
    return VarDeclMap.createMap(new TypedVarDecl(name, scope, type));
  }

  /*
   * From now on, creating an untyped VarDecl is an error.
   */
  public void startRequiringTypes() {
    // The typed create and createMap are not affected by this flag.
    this.requireTypes = true;
  }

}
