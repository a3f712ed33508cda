/*
 * Checks the lattice operations of inference results: subtyping, greatest lower bound, least upper
 * bound and consistency, over entity types, variables, numeric and primitive built-ins, and
 * intersections of these. setUp rebuilds every fixture value before each test from mock
 * predicates, so no test depends on another. The assert helpers check glb and lub in both argument
 * orders, and a strict subtype as a subtype one way but not the other. A transitivity test runs
 * isSubtypeOf over triples drawn from typicalTypes.
 */
package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.IrBottom;
import com.dalbelix.compiler.inference.IrDecimal;
import com.dalbelix.compiler.inference.IrEntity;
import com.dalbelix.compiler.inference.IrFloat;
import com.dalbelix.compiler.inference.IrInt;
import com.dalbelix.compiler.inference.IrIntersection;
import com.dalbelix.compiler.inference.IrPrimitive;
import com.dalbelix.compiler.inference.IrVariable;
import com.dalbelix.compiler.inference.SimpleInferenceResult;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.compiler.predicates.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link InferenceResult}.
 * 
 */
public class TestType
{
  /**
   * Bottom and top are the two ends of the lattice: the tests expect glb with bottom to give
   * bottom, and lub with top to give top.
   */
  private final IrBottom bottom = IrBottom.INSTANCE;
  private final IrIntersection top = IrIntersection.TOP;
  private IrPrimitive bool = IrPrimitive.BOOLEAN;
  private IrEntity boy;
  private IrEntity car;
  private IrIntersection cargirl;
  private IrIntersection carmale;
  private IrIntersection carp0;
  private IrIntersection carp1;
  private IrIntersection carperson;
  private IrIntersection carpersonp0;
  private IrIntersection carpersonp0p1;
  private IrPrimitive datetime = IrPrimitive.DATETIME;
  private IrDecimal dec;
  private IrEntity female;
  private IrFloat floatN;

  private IrEntity girl;
  private IrInt intN;
  private IrIntersection intboy;
  private IrEntity male;
  private IrVariable p0;
  private IrIntersection p0p1;
  private IrVariable p1;
  private IrEntity person;
  private IrEntity sku;
  private IrPrimitive string = IrPrimitive.STRING;
  private IrIntersection stringbool;
  private IrIntersection stringboy;
  private IrEntity time;
  private InferenceResult timedec;
  private InferenceResult timeint;

  /**
   * Both argument orders must give the same result, so a glb that depends on its argument order
   * fails here. The message names the pair.
   */
  private static void assertGlb(InferenceResult expectedGlb,
      InferenceResult set1, InferenceResult set2)
  {
    Assert.assertEquals(set1 + " glb " + set2, expectedGlb, set1.glb(set2));
    Assert.assertEquals(set1 + " glb " + set2, expectedGlb, set2.glb(set1));
  }

  private static void assertIncomparable(InferenceResult x, InferenceResult y)
  {
    assertNotSubtype(x, y);
    assertNotSubtype(y, x);
  }

  private static void assertLub(InferenceResult expectedLub, InferenceResult set1,
      InferenceResult set2)
  {
    Assert.assertEquals(set1 + " lub " + set2, expectedLub, set1.lub(set2));
    Assert.assertEquals(set1 + " lub " + set2, expectedLub, set2.lub(set1));
  }

  private static void assertNotSubtype(InferenceResult lower, InferenceResult greater)
  {
    Assert.assertTrue(lower + " should not be a subtype of " + greater, !lower.isSubtypeOf(greater));
  }

  /**
   * A strict subtype must also fail the reverse check, so two equal types do not pass.
   */
  private static void assertStrictSubtype(InferenceResult lower, InferenceResult greater)
  {
    assertSubtype(lower, greater);
    assertNotSubtype(greater, lower);
  }

  private static void assertSubtype(InferenceResult lower, InferenceResult greater)
  {
    Assert.assertTrue(lower + " should be a subtype of " + greater, lower.isSubtypeOf(greater));
  }
  
  private static IrIntersection intr(SimpleInferenceResult type1, SimpleInferenceResult type2)
  {
    return IrIntersection.of(type1, type2);
  }
  
  private static IrIntersection intr(SimpleInferenceResult type1, SimpleInferenceResult type2,
      SimpleInferenceResult type3)
  {
    return IrIntersection.of(type1, type2, type3);
  }

  /**
   * Unlike the two- and three-argument forms, this form passes its parts to IrIntersection.of as a
   * List.
   */
  private static IrIntersection intr(SimpleInferenceResult type1, SimpleInferenceResult type2,
      SimpleInferenceResult type3, SimpleInferenceResult type4)
  {
    return IrIntersection.of(Arrays.asList(type1, type2, type3, type4));
  }

  @Before
  public void setUp()
  {
    // male and female are each made from person, girl from female and boy from male. The subtype
    // tests assert the same chain, with boy below male and male below person.
    Predicate pp = MockPredicates.mockPredicate("p", false);
    Predicate pcar = MockPredicates.mockPredicate("car", true);
    Predicate pperson = MockPredicates.mockPredicate("person", true);
    Predicate pmale = MockPredicates.mockPredicate("male", pperson);
    Predicate pfemale = MockPredicates.mockPredicate("female", pperson);
    Predicate pgirl = MockPredicates.mockPredicate("girl", pfemale);
    Predicate pboy = MockPredicates.mockPredicate("boy", pmale);
    Predicate psku = MockPredicates.mockPredicate("sku", true);
    Predicate ptime = MockPredicates.mockPredicate("time", true);
    // time:id takes two arguments, time at position 0 and int at position 1. It is frozen before
    // it becomes the only ref mode of time.
    Predicate ptimeId = MockPredicates.mockPredicate("time:id", 2);
    ptimeId.setArgType(ptime, 0);
    ptimeId.setArgType(IntType.INSTANCE, 1);
    ptimeId.setFrozen();
    ptime.setRefModes(Collections.singletonList(ptimeId));
    // p0 and p1 share predicate p and differ only in index. The tests treat them as incomparable,
    // with top as their lub.
    p0 = new IrVariable(pp, 0);
    p1 = new IrVariable(pp, 1);
    car = new IrEntity(pcar);
    person = new IrEntity(pperson);
    male = new IrEntity(pmale);
    female = new IrEntity(pfemale);
    girl = new IrEntity(pgirl);
    boy = new IrEntity(pboy);
    sku = new IrEntity(psku);
    time = new IrEntity(ptime);

    // Each name lists its parts in order; for example carpersonp0p1 intersects car, person, p0 and
    // p1.
    cargirl = intr(car, girl);
    carmale = intr(car, male);
    carperson = intr(car, person);
    carp0 = intr(car, p0);
    carp1 = intr(car, p1);
    carpersonp0 = intr(car, person, p0);
    carpersonp0p1 = intr(car, person, p0, p1);
    p0p1 = intr(p0, p1);

    stringbool = IrIntersection.of(string, bool);
    stringboy = IrIntersection.of(string, boy);

    dec = IrDecimal.INSTANCE;
    floatN = IrFloat.INSTANCE;
    intN = IrInt.INSTANCE;
    // These intersections mix a built-in type with an entity type, for example int with boy and
    // time with dec.
    intboy = intr(intN, boy);
    timedec = intr(time, dec);
    timeint = intr(time, intN);
  }

  @Test
  public void testConsistent()
  {
    // male with female counts as consistent. Mixing car with any person type, int with an entity,
    // or string with another primitive or an entity does not.
    assertConsistent(top);
    assertConsistent(bottom);
    assertConsistent(intN);
    assertConsistent(person);
    assertConsistent(bool);
    assertConsistent(intr(male,female));

    assertNotConsistent(intr(person, car));
    assertNotConsistent(intr(car, male));
    assertNotConsistent(intr(male,female, car));
    assertNotConsistent(intr(person, car, sku));
    assertNotConsistent(intr(intN, car));
    assertNotConsistent(stringbool);
    assertNotConsistent(stringboy);
  }

  @Test
  public void testGlb()
  {
    assertGlb(bottom, bottom, bottom);
    assertGlb(bottom, bottom, cargirl);
    assertGlb(bottom, bottom, boy);
    assertGlb(bottom, bottom, top);

    // glb with top returns the other argument unchanged, whether that argument is an entity or an
    // intersection.
    assertGlb(boy, boy, top);
    assertGlb(cargirl, cargirl, top);
    assertGlb(top, top, top);

    assertGlb(boy, boy, boy);
    // For related entities, glb picks the lower one: boy with male or with person gives boy.
    assertGlb(boy, boy, male);
    assertGlb(boy, boy, person);
    assertGlb(cargirl, cargirl, girl);

    // built-in types
    assertGlb(intN, intN, intN);
    // Distinct numeric built-ins are kept side by side: int with dec, or float with int, yields
    // the intersection of both.
    assertGlb(IrIntersection.of(IrInt.INSTANCE, IrDecimal.INSTANCE),
        intN, dec);
    assertGlb(IrIntersection.of(IrFloat.INSTANCE, IrDecimal.INSTANCE),
        floatN, dec);
    assertGlb(IrIntersection.of(IrFloat.INSTANCE, IrDecimal.INSTANCE),
        dec, floatN);
    assertGlb(IrIntersection.of(IrFloat.INSTANCE, IrInt.INSTANCE),
        floatN, intN);
    
    // glb still forms stringbool and stringboy, although testConsistent finds them inconsistent,
    // so glb does not turn inconsistent intersections into bottom.
    assertGlb(intboy, intN, boy);
    assertGlb(stringbool, string, bool);
    assertGlb(stringboy, string, boy);

    // variables
    assertGlb(cargirl, cargirl, carperson);
    assertGlb(carperson, carperson, carperson);
    assertGlb(p0p1, p0p1, p0);
    assertGlb(carpersonp0, carpersonp0, car);
    assertGlb(carmale, carmale, person);
    assertGlb(carpersonp0, carpersonp0, carperson);
    assertGlb(p0p1, p0, p1);
    assertGlb(carpersonp0p1, carp1, carpersonp0);
    assertGlb(carmale, carperson, male);

    // glb of time with int stays the plain intersection timeint, even though time's ref mode has
    // an int argument.
    assertGlb(timedec, time, dec);
    assertGlb(timeint, time, intN);
  }


  @Test
  public void testLub()
  {
    assertLub(bottom, bottom, bottom);
    // lub with bottom returns the other argument, and lub with top gives top.
    assertLub(cargirl, bottom, cargirl);
    assertLub(boy, bottom, boy);
    assertLub(top, bottom, top);
    assertLub(top, boy, top);
    assertLub(top, cargirl, top);
    assertLub(top, top, top);

    assertLub(boy, boy, boy);
    assertLub(male, boy, male);
    assertLub(person, boy, person);
    assertLub(girl, cargirl, girl);

    // built-in types
    assertLub(intN, intN, intN);
    // Any two distinct built-ins, or a built-in and an entity, have only top as their lub, while
    // glb kept them as intersections.
    assertLub(top, intN, dec);
    assertLub(top, dec, floatN);
    assertLub(top, floatN, dec);
    assertLub(top, floatN, intN);
    assertLub(top, intN, boy);
    assertLub(top, string, bool);
    assertLub(top, string, boy);

    // variables
    assertLub(carperson, cargirl, carperson);
    assertLub(carperson, carperson, carperson);
    assertLub(p0, p0p1, p0);
    assertLub(car, carpersonp0, car);
    assertLub(person, carmale, person);
    assertLub(carperson, carpersonp0, carperson);
    // Parts common to both sides survive the lub. p0 and p1 share nothing, so they give top, and
    // so do p0p1 with person. carp0 with carp1 gives car.
    assertLub(top, p0, p1);
    // Two siblings meet at their shared parent: male and female give person.
    assertLub(person, male, female);
    assertLub(top, p0p1, person);
    assertLub(p0, p0p1, carpersonp0);
    assertLub(carp0, carmale, carp0);
    assertLub(car, carp0, carp1);

    // entity type and intersection hierarchy
    assertLub(boy, carperson, boy);
  }

  @Test
  public void testSubtype()
  {
    // assertEquals stands in for the reflexive case, because assertStrictSubtype would fail on
    // equal arguments.
    Assert.assertEquals(bottom, bottom);
    assertStrictSubtype(bottom, cargirl);
    assertStrictSubtype(bottom, boy);
    assertStrictSubtype(bottom, top);
    assertStrictSubtype(boy, top);
    assertStrictSubtype(cargirl, top);
    Assert.assertEquals(top, top);
    Assert.assertEquals(boy, boy);

    // entity type hierarchy
    assertStrictSubtype(boy, male);
    assertStrictSubtype(boy, person);
    assertStrictSubtype(cargirl, girl);
    
    // built-in types
    assertIncomparable(intN, dec);

    // intersection hierachy
    assertStrictSubtype(cargirl, carperson);
    Assert.assertEquals(carperson, carperson);

    // variables
    assertStrictSubtype(p0p1, p0);
    // Adding parts narrows a type. carpersonp0 lies strictly below both car and carperson, and
    // carmale lies below person because male lies below person.
    assertStrictSubtype(carpersonp0, car);
    assertStrictSubtype(carmale, person);
    assertStrictSubtype(carpersonp0, carperson);
    // Incomparable pairs include variables on the same predicate, siblings, and intersections
    // whose extra parts differ, such as carp0 and carp1.
    assertIncomparable(p0, p1);
    assertIncomparable(male, female);
    assertIncomparable(p0p1, person);
    assertIncomparable(p0p1, carpersonp0);
    assertIncomparable(carmale, carp0);
    assertIncomparable(carp0, carp1);

    // narrows to intersection, yet incompatible
    assertIncomparable(carperson, boy);
    // Distinct primitives are neither above nor below each other.
    assertIncomparable(string, bool);
    assertIncomparable(bool, datetime);
  }

  @Test
  public void testSubtypeOfTransitive()
  {
    // typicalTypes holds 26 values, so this makes 676 pair checks. The inner loop runs only for
    // pairs where type1 lies below type2, and then it asserts type1 below every type3 that lies
    // above type2.
    for (InferenceResult type1 : typicalTypes()) {
      for (InferenceResult type2 : typicalTypes()) {
        if (type1.isSubtypeOf(type2)) {
          for (InferenceResult type3 : typicalTypes()) {
            if (type2.isSubtypeOf(type3))
            {
              assertSubtype(type1, type3);
            }
          }
        }
      }
    }
  }

  // //////////////////////////////////////////////////////////////////
  // Helpers
  // //////////////////////////////////////////////////////////////////

  private void assertConsistent(InferenceResult type)
  {
    Assert.assertTrue("should be consistent: " + type, type.isConsistent());
  }

  private void assertNotConsistent(InferenceResult type)
  {
    Assert.assertFalse("should be InferenceResult: " + type, type.isConsistent());
  }

  /**
   * Builds a new list on each call. It leaves out stringbool, stringboy, timedec and timeint.
   */
  private Collection<InferenceResult> typicalTypes()
  {
    ArrayList<InferenceResult> types = new ArrayList<InferenceResult>();

    types.add(bottom);
    types.add(top);
    types.add(boy);
    types.add(car);
    types.add(cargirl);
    types.add(carmale);
    types.add(carp0); // var in top level intersection
    types.add(carp1);
    types.add(carperson);
    types.add(carpersonp0);
    types.add(carpersonp0p1);
    types.add(dec);
    types.add(female);
    types.add(floatN);
    types.add(girl);
    types.add(intN);
    types.add(male);
    types.add(p0); // top level variable
    types.add(p0p1);
    types.add(p1);
    types.add(person);
    types.add(sku);
    types.add(intboy);
    types.add(string);
    types.add(bool);
    types.add(datetime);

    return types;
  }
}
