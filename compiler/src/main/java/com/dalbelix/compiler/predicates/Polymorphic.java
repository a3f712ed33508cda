/*
 * Represents a synthetic polymorphic predicate with one PredicateBound per argument, plus fixed
 * arity, key count and a level that is always present. It is always calculated, never finite,
 * never an entity or type, and never owned.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.ConcreteArity;
import com.dalbelix.datastructure.OneToOne;
import com.dalbelix.datastructure.Option;

import java.util.Collections;
import java.util.List;

/**
 * Representing polymorphic predicates, with one predicate bound per argument.
 */
public class Polymorphic
extends Predicate
implements Synthetic
{  
  
  private final String _name;
  /**
   * The caller's list is stored as given, so later changes to it show through here.
   */
  private final List<PredicateBound> _bounds;
  private final Arity _arity;
  private final Arity _numKeys;
  private final OneToOne _oneToOne;

  /**
   * Unlike newInstance, this constructor does not check that the number of bounds equals the
   * arity, so subclasses must keep that rule themselves.
   */
  protected Polymorphic(String name, int arity, int keys, boolean oneToOne, int level, List<PredicateBound> bounds) {
    
    super(Option.some(level));
    assert name != null;
    assert name.length() > 0;
    assert keys >= 0;
    assert keys <= arity;
    assert arity >= 0;
    assert bounds != null;

    _name = name;
    
    _bounds = bounds;
    _arity = ConcreteArity.getInstance(arity);
    _numKeys = ConcreteArity.getInstance(keys);
    _oneToOne = OneToOne.getInstance(oneToOne);
  }
    
  /**
   * Enforces one bound per argument; with arity 2, the list must hold exactly two bounds.
   */
  public static Polymorphic newInstance(String name, int arity, int keys, boolean oneToOne, int level, List<PredicateBound> bounds){
    assert name != null;
    assert name.length() > 0;
    assert arity >= 0;
    assert keys >= 0;
    assert keys <= arity;
    assert bounds != null;
    assert bounds.size() == arity;
  
    Polymorphic p = new Polymorphic(name, arity, keys, oneToOne, level, bounds);
    return p;
  }
 
  /**
   * Only checks that the index is non-negative; the upper limit is left to argTypeUnsafe.
   */
  @Override
  public Option<Predicate> argType(int i) {
    assert i >= 0;
    return argTypeUnsafe(i);
  }
  
  @Override
  public String getName() {
    return _name;
  }
  
  @Override
  public boolean isPolymorphic() {
    return true;
  }

  @Override
  public boolean isCalculated() {
    return true;
  }  

  @Override
  public boolean isFinite() {
    return false;
  }

  @Override
  public boolean isEntity() {
    return false;
  }

  @Override
  public boolean isType() {
    return false;
  }

  /**
   * Returns a read-only view of the stored list rather than a copy.
   */
  public List<PredicateBound> getPredicateBounds(){
    return Collections.unmodifiableList(_bounds);
  }
    
  /**
   * Valid indexes run from 0 to one less than the number of bounds, which equals the arity when
   * built through newInstance.
   */
  public PredicateBound getPredicateBound(int i){    
    assert i >= 0;
    assert i < _bounds.size();
  
    return _bounds.get(i);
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

  @Override
  public boolean isSynthetic() {
    return true;
  }

  @Override
  public boolean isOwned() {
    return false;
  }
}
