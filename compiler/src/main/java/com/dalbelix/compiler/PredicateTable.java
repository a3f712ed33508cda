package com.dalbelix.compiler;

import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Expr;

import java.util.Collection;
import java.util.Map;

/**
 * Looks up compiled predicates by name or by expression at a given level.
 */
public interface PredicateTable
{
  /**
   * Gets the Predicate for the name parameter at given
   * scope level, if any.
   *
   * @param name the name to look up
   * @param level the scope level of the lookup
   * @return the matching predicate, if any
   */
  public Option<Predicate> lookupName (String name, int level);
  
  /**
   * Batch form of lookupName for several names at one scope level.
   */
  public Map<String,Predicate>    lookupNames
                                       (Collection<String> name,int level);
  
  /**
   * Batch lookup keyed by expression instead of by name.
   */
  public Map<Expr,Predicate>      lookupExprs
                                       (Collection<? extends Expr> name,
                                        int spaceLevel);
}
