package com.dalbelix.compiler.predicates;

import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.ConcreteArity;
import com.dalbelix.datastructure.OneToOne;
import com.dalbelix.datastructure.Option;

import scala.collection.GenSet;
import scala.collection.Set;
import scala.collection.Set$;

/**
 * Base for built-in value types. They are always unary, their one argument is also the key, and
 * they count as frozen from construction.
 */
public abstract class PrimitiveType extends Predicate implements Synthetic
{
  /**
   * Starts as the set holding only this type. Subclasses may add more supertypes in initSupers.
   */
  protected Set<Predicate> supers = 
    (Set<Predicate>)((GenSet)Set$.MODULE$.empty()).$plus(this);

  /**
   * Set by initSupers, so superTypes calls initSupers only until the flag is true.
   */
  protected boolean initSupers = false;
  
  protected PrimitiveType()
  {
    super(Option.<Integer>none());
  }
  
  @Override
  public Arity arity()
  {
    // One shared static arity of 1 serves both arity and keyArity, so the single argument is
    // always a key.
    return _arity;
  }

  @Override
  public Arity keyArity()
  {
    return _arity;
  }

  @Override
  public OneToOne oneToOne()
  {
    return _oneToOne;
  }

  /**
   * Must set initSupers to true, or it runs again on every superTypes call.
   */
  protected abstract void initSupers();

  /*
   * The supertypes are initialized lazily, on the first call.
   */
  @Override
  public Set<Predicate> superTypes()
  {
    if (!initSupers) {
      initSupers();
    }
    return supers;
  }

  @Override
  public void setFrozen()
  {
    // This is a no op, since primitive types are frozen
  }

  /**
   * Always true, which is why setFrozen can do nothing.
   */
  public boolean isFrozen()
  {
    return true;
  }
  
  /**
   * The argument type of a primitive type is fixed, so this only checks
   * the arguments.
   */
  @Override
  public void setArgType(Predicate type, int pos)
  {
    assert(type != null);
    assert(pos == 0);
  }

  @Override
  public Option<Predicate> argType(int pos)
  {
    /*
     * A primitive type is its own argument type, even though it is
     * not an entity.
     */
    assert(pos == 0);
    return Option.<Predicate>some(this);
  }
  
  @Override
  public boolean isPrimitive()
  {
    return true;
  }
  
  @Override
  public boolean isEntity()
  {
    return false;
  }
  
  @Override
  public boolean isType()
  {
    return true;
  }
  
  @Override
  public Option<Integer> getLevel()
  {
    return Option.<Integer>none();
  }

  @Override
  public boolean isFinite()
  {
    return false;
  }

  @Override
  public boolean isSynthetic()
  {
    return true;
  }

  @Override
  public boolean isOwned()
  {
    return false;
  }
  
  private final static Arity _arity = ConcreteArity.getInstance(1);
  private final static OneToOne _oneToOne = OneToOne.getInstance(false);
}
