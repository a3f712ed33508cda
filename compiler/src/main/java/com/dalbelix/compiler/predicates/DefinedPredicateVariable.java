/*
 * Names a predicate variable whose arity, key count and one-to-one flag are fixed when it is
 * created. The name, declaration and clause go to the superclass; the shape is kept here as Arity
 * and OneToOne values.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.ConcreteArity;
import com.dalbelix.datastructure.OneToOne;

import datalog.ast.Clause;

/**
 * This representation of defined predicates allows us to name a 
 * predicate to which variables bound at compile time (but not 
 * yet at flattening) may refer.
 */
public class DefinedPredicateVariable extends PredicateVariable {

  private final Arity _arity;
  private final Arity _numKeys;
  private final OneToOne _oneToOne;

  /**
   * Requires 0 <= keys <= arity; with arity 3 and keys 1, the first argument is the key and the
   * other two are values.
   */
  protected DefinedPredicateVariable(String name, VarDecl varDecl, Clause clause, int arity, int keys, boolean oneToOne) {
    super(name, varDecl, clause);
    assert arity >= 0;
    assert keys >= 0;
    assert arity >= keys;
    _arity = ConcreteArity.getInstance(arity);
    _numKeys = ConcreteArity.getInstance(keys);
    _oneToOne = OneToOne.getInstance(oneToOne);
  }
    
  /**
   * The name and declaration must be non-null, but the clause may be null as far as this code
   * checks.
   */
  public static DefinedPredicateVariable newInstance(String name, VarDecl varDecl, Clause clause, int arity, int keys, boolean oneToOne) {
    assert name != null;
    assert varDecl != null;
    return new DefinedPredicateVariable(name, varDecl, clause, arity, keys, oneToOne);
  }

  @Override
  public Arity arity() {
    return _arity;
  }

  @Override
  public Arity keyArity() {
    return _numKeys;
  }

  @Override
  public OneToOne oneToOne() {
    return _oneToOne;
  }
  
  /**
   * Prints the same text whatever the verbose flag says, for example "defined predicate variable:
   * p".
   */
  @Override
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    assert sb != null;   
    sb.append("defined predicate variable: ");
    sb.append(getName());    
    return sb;
  }

  /**
   * Always reported as finite, unlike Polymorphic.
   */
  @Override
  public boolean isFinite() {
    return true;
  }
}
