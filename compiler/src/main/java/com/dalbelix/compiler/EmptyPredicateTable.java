/*
 * Resolves names only against the standard library, ignoring any workspace; expression lookups
 * always return an empty map.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.datastructure.Option;

import datalog.ast.Expr;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link PredicateTable} in which only the known predicates are present
 */
public enum EmptyPredicateTable implements PredicateTable {
  INSTANCE;

  public Map<Expr,Predicate> lookupExprs(Collection<? extends Expr> exprs, 
                                         int level)
  {
    assert exprs != null;
    assert level >= 0;

    return Collections.emptyMap();
  }

  public Option<Predicate> lookupName(String name, int level) {
    assert name != null;
    assert name.length() > 0;
    assert level >= 0;

    // Goes through lookupNames with a one-element set, so single-name and batch lookups take the
    // same standard-library path.
    Map<String,Predicate> map = lookupNames(java.util.Collections.singleton(name), level);
    if (map.containsKey(name))
      return Option.some(map.get(name));

    return Option.none();
  }

  public Map<String,Predicate> lookupNames(Collection<String> names,
                                           int level) {

    assert names != null;
    assert level >= 0;

    // Names with no standard-library predicate at the given level are left out rather than mapped
    // to null. The result keeps input order and, unlike lookupExprs, is a mutable map.
    Map<String,Predicate> map = new LinkedHashMap<String,Predicate>();
    for (String name: names) {
      Option<Predicate> optPred = StandardLibrary.getPredicate(name, level);
      if (optPred.isSome()) {
        map.put(name, optPred.unwrap());
      }
    }

    return map;
  }

}
