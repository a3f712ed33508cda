/*
 * A variable declaration whose inferred type is fixed at construction, either passed in or
 * computed once from a predicate, so type() only returns the stored value and scope copies keep
 * that same type.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.Scope;

/**
 * TypedVarDecl is a concrete VarDecl that always has type
 * information by the time it is retrieved.
 */
public class TypedVarDecl extends VarDecl {
  final private InferenceResult _type;

  public TypedVarDecl(String name, Scope scope, Predicate predicate) {
    // The predicate's type is inferred here, once, rather than on each type() call.
    this(name, scope, InferenceResults.type(predicate));
  }

  public TypedVarDecl(String name, Scope scope, InferenceResult type) {
    super(name, scope);
    assert type != null;
    _type = type;
  }

  @Override
  final public InferenceResult type() {
    return _type;
  }

  @Override
  public TypedVarDecl copyForNewScope(Scope scope) {
    assert scope != null;
    // The copy shares this type object instead of re-inferring it; only the scope changes.
    return new TypedVarDecl(getName(), scope, type());
  }

}
