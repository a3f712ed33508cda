/*
 * Marks compiler-generated typed predicates, which report themselves as synthetic and owned. They
 * follow the same check, type and freeze path as TypedPredicate, but with int sizes.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.datastructure.Option;

import java.util.List;

public class TypedSyntheticPredicate extends TypedPredicate implements Synthetic
{
  protected TypedSyntheticPredicate(String name, int arity, int keys,
                                    boolean oneToOne, Option<Integer> optLevel)
  {
    super(name, arity, keys, oneToOne, optLevel);
  }
  
  /**
   * Repeats the checks and typing of TypedPredicate.newInstance because that factory builds the
   * base class, not this one. Here the int arity and keys widen to long in the super constructor.
   */
  public static TypedSyntheticPredicate newInstance(String name, int arity, int keys,
                                           boolean oneToOne, List<? extends Predicate> types, int level)
  {
    assert(name != null);
    assert(keys >= 0);
    assert(keys <= arity);
    assert(arity >= 0);
    assert(types.size() == arity);
    
    TypedSyntheticPredicate tp = new TypedSyntheticPredicate(name, arity, keys, oneToOne,
                                           Option.<Integer>some(level));
    int i = 0;
    for(Predicate p : types) {
      assert(p != null);
      tp.setArgType(p, i++);
    }
    tp.setFrozen();
    return tp;
  }
  
  @Override
  public boolean isSynthetic()
  {
    return true;
  }

  @Override
  public boolean isOwned()
  {
    return true;
  }
}
