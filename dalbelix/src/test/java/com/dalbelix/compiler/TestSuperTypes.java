/*
 * Checks the superTypes set each predicate reports by comparing it with a set built by
 * Utils.newSet. A top-level type's set contains only itself.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

import scala.collection.Set;

public class TestSuperTypes {

  @Test
  public void simpleToptype() {
    Program p = Utils.compile("a(x) -> .");
    Option<Predicate> optA = Utils.pred(p, "a");
    Assert.assertTrue(optA.isSome());
    Predicate a = optA.unwrap();
    Assert.assertEquals(a.superTypes(), Utils.newSet(a));
  }

  @Ignore
  @Test
  public void simpleSubtype2() {
    Program p =
        Utils.compileToStage("a(x) -> . b(x) -> a(x)." +
                             "lang:isEntity[`c] = true.",
                             RewriteStages.CHECKING);
    Option<Predicate> optA = Utils.pred(p, "a");
    Assert.assertTrue(optA.isSome());
    Predicate a = optA.unwrap();
    Option<Predicate> optB = Utils.pred(p, "b");
    Assert.assertTrue(optB.isSome());
    Predicate b = optB.unwrap();
    Assert.assertEquals(a.superTypes(), Utils.newSet(a));
    Set<Predicate> bst = b.superTypes();
    Assert.assertEquals(bst, Utils.newSet(a, b));
  }

}
