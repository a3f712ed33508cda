/*
 * Compiles tiny programs with Utils.compile and checks the first argument type each predicate
 * reports. A top-level type such as a(x) -> . is its own argument type, while a subtype b(x) ->
 * a(x) reports its supertype a rather than itself.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;

import org.junit.Assert;
import org.junit.Test;

public class TestPredicateArgTypes {

  @Test
  public void simpleToptype() {
    Program p = Utils.compile("a(x) -> .");
    Option<Predicate> optA = Utils.pred(p, "a");
    Assert.assertTrue(optA.isSome());
    Predicate a = optA.unwrap();
    Assert.assertEquals(a.argType(0).unwrap(), a);
  }

  @Test
  public void simpleSubtype2() {
    Program p = Utils.compile("a(x) -> . b(x) -> a(x).");
    Option<Predicate> optA = Utils.pred(p, "a");
    Option<Predicate> optB = Utils.pred(p, "b");
    Assert.assertTrue(optA.isSome());
    Assert.assertTrue(optB.isSome());
    Predicate a = optA.unwrap();
    Predicate b = optB.unwrap();
    Assert.assertEquals("a arg is a", a.argType(0).unwrap(), a);
    Assert.assertEquals("b arg is a", b.argType(0).unwrap(), a);
  }

}
