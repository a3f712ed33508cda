package com.dalbelix.compiler.util;

import com.dalbelix.common.Function1;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Sets;

import datalog.ast.ASTNode;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.Invocation;
import datalog.ast.List;
import datalog.ast.Name;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Utility functions that can be used on an AST without modifying it, and do
 * not need to be implemented as a method of an AST node
 */
public class ASTs {

  /**
  * Returns a result iff the predicate is defined. If so, the result can be
  * unwrapped and contains whether the predicate is an entity.
  */
  public static Option<Boolean> isEntity(Invocation a) {
    assert a != null;

    // An undeclared predicate yields none rather than false, so callers can tell "unknown" apart
    // from "not an entity".
    Option<Predicate> popt = a.lookupDecl();
    if(popt.isNone()) {
      return Option.none();
    }
    else {
      return Option.some(popt.unwrap().isEntity());
    }
  }

  /**
   * Returns a result iff the predicate is defined. If so, the result can be
   * unwrapped and contains whether the predicate is a refmode.
   */
  public static Option<Boolean> isRefMode(Invocation a) {
    assert a != null;

    Option<Predicate> popt = a.lookupDecl();
    if(popt.isNone()) {
      return Option.none();
    }
    else {
      return Option.some(popt.unwrap().isRefMode());
    }
  }


  /** 
   *  Returns a result iff the type can be determined. If so, the result can be
   *  unwrapped and contains whether the type is an entity.
   */
  public static Option<Boolean> hasEntityType(Expr e) {
    assert e != null;

    // None when the inferred type cannot be viewed as a type predicate.
    Option<Predicate> popt = e.inferredType().asTypeIfPossible();
    if(popt.isNone()) {
      return Option.none();
    }
    else {
      return Option.some(popt.unwrap().isEntity());
    }
  }

  /**
   * Returns an optional with the first element of the list, if available.
   * Otherwise, an empty optional is returned
   */
  public static <T extends ASTNode> Option<T> tryGetFirst(List<T> l) {
    assert(l != null);
    if(l.getNumChild() >= 1) {
      return Option.some(l.getChild(0));
    }
    else {
      return Option.none();
    }
  }

  /**
   * Names of the variables bound by the existential. Repeated names collapse in the set.
   */
  public static Set<String> boundNamesOf(Exists e) {
    assert e != null;
    Collection<VarDecl> vs = e.getVarDecls();
    return Sets.map(vs, new Function1<VarDecl, String>() {
      public String apply(VarDecl v) {
        return v.getName();
      }
    });
  }


  /**
   * Converts a Collection of names to a set of strings.
   *
   * @precondition c is nonnull
   */
  public static Set<String> namesAsStrings(Collection<Name> c) {
    assert c != null;
    return Sets.map(c, new Function1<Name, String>() {
      public String apply(Name n) {
        return n.getName();
      }
    });
  }

  /**
   * Returns an immutable collection of the children of e, with minimal copying.
   */
  public static Collection<Expr> getChildren(Expr e) {
    assert e != null;

    // The list is a copy, so later changes to e's children do not show up in it. Every child must
    // be a non-null Expr; with assertions off, another node type fails the cast.
    java.util.List<Expr> l = new ArrayList<Expr>(e.getNumChild());
    for(ASTNode ee : e) {
      assert ee != null;
      assert ee instanceof Expr;
      l.add((Expr)ee);
    }

    return Collections.unmodifiableList(l);
  }
}
