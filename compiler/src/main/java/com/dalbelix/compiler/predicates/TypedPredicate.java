/*
 * Builds concrete predicates whose argument types are fixed at creation. newInstance checks the
 * sizes, assigns the listed types to positions 0 to arity-1 in list order and then freezes the
 * predicate.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.datastructure.Option;

import java.util.List;

public class TypedPredicate extends ConcretePredicate
{
  protected TypedPredicate(String name, long arity, long keys,
                           boolean oneToOne, Option<Integer> optLevel)
  {
    super(name, arity, keys, oneToOne, optLevel);
  }
  
  public static TypedPredicate newInstance(String name, long arity, long keys,
                                           boolean oneToOne, List<? extends Predicate> types, int level)
  {
    assert(name != null);
    assert(keys >= 0);
    assert(keys <= arity);
    assert(arity >= 0);
    // Each position needs exactly one type: arity 3 with keys 2 needs a three-element list.
    assert(types.size() == arity);
    
    TypedPredicate tp = new TypedPredicate(name, arity, keys, oneToOne,
                                           Option.<Integer>some(level));
    int i = 0;
    for(Predicate p : types) {
      assert(p != null);
      tp.setArgType(p, i++);
    }
    // Freezing comes only after every argument type has been set.
    tp.setFrozen();
    return tp;
  }
  
  @Override
  public boolean isTyped()
  {
    return true;
  }
}
