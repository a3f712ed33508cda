/*
 * Holds a named predicate with fixed arity, key count and one-to-one flag, plus an optional level
 * passed to the superclass. A display name can be set later; without one, the plain name is shown.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.ConcreteArity;
import com.dalbelix.datastructure.OneToOne;
import com.dalbelix.datastructure.Option;

/**
 * Representing predicates that can be declared in the input source 
 * or are synthetic predicates introduced by the compiler.
 */
public class ConcretePredicate extends Predicate {
  
  private final String _name; // not null
  /**
   * Set only through setDisplayName or by subclasses; null means no display name.
   */
  protected String _displayName; // can be null
  private final Arity _arity;
  private final Arity _numKeys;
  private final OneToOne _oneToOne;

  /**
   * Callers must keep 0 <= keys <= arity and use a non-empty name that is not a primitive type
   * name; the counts are wrapped as Arity values once here.
   */
  protected ConcretePredicate(String name, long arity, long keys, boolean oneToOne, Option<Integer> optLevel) {
    super(optLevel);
    assert name != null;
    assert name.length() > 0;
    assert keys >= 0;
    assert keys <= arity;
    assert arity >= 0;
    assert !StandardLibrary.primitiveTypes().containsKey(name) : "Tried creating a ConcretePredicate for PrimitiveType " + name;
    _name = name;
    _arity = ConcreteArity.getInstance(arity);
    _numKeys = ConcreteArity.getInstance(keys);
    _oneToOne = OneToOne.getInstance(oneToOne);
  }
  
  /**
   * Wraps the given level in Option.some, so predicates built this way always carry a level.
   */
  public static ConcretePredicate newInstance(String name, int arity, long keys, boolean oneToOne, int level) {
    assert name != null;
    return new ConcretePredicate(name, arity, keys, oneToOne, Option.some(level));
  }

  /**
   * Passes the optional level through unchanged, so a predicate with no level can be built.
   */
  public static ConcretePredicate newInstance(String name, int arity, int keys, boolean oneToOne, Option<Integer> optLevel) {
    assert name != null;
    return new ConcretePredicate(name, arity, keys, oneToOne, optLevel);
  }

  @Override
  public String getName() {
    return _name;
  }

  public void setDisplayName(String n) {
    assert n != null;
    assert n.length() > 0;
    _displayName = n;
  }
  
  @Override
  public String displayName() {
    // An empty display name, which only a subclass could store, falls back to the plain name.
    if (_displayName != null && _displayName.length() > 0) {
      return _displayName;
    } else { 
      return _name;
    }
  }
  
  @Override
  public boolean hasDisplayName() {
    // True for any non-null value, even one that displayName would skip as empty.
    return _displayName != null;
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
}
