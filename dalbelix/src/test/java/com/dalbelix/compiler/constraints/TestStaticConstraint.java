/*
 * Unit tests for StaticConstraint and SimpleStaticConstraint, which hold an upper bound for each
 * variable plus links between variables. setUp builds a small predicate hierarchy, with girl under
 * female and boy under male, both under person, and an unrelated car, along with entity and
 * primitive types. Each test starts from top() and chains with... calls, reassigning the returned
 * constraint each time. The tests check that equality, comparable and arithmetic constraints make
 * bounds meet across variables, that or and and act per variable as join and meet, and that
 * entails orders constraints by strength.
 */
package com.dalbelix.compiler.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.inference.IrDecimal;
import com.dalbelix.compiler.inference.IrEntity;
import com.dalbelix.compiler.inference.IrInt;
import com.dalbelix.compiler.inference.IrIntersection;
import com.dalbelix.compiler.inference.IrPrimitive;
import com.dalbelix.compiler.predicates.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class TestStaticConstraint {
  /**
   * Bound reported for any variable that nothing constrains, as testBasics and testOr assert.
   */
  @SuppressWarnings("unchecked")
  private final IrIntersection vstop = IrIntersection.TOP;
  
  /**
   * Variables differ only by the name given to MockVarDecl; w is used to widen an equality class
   * in testArithCanon.
   */
  private final MockVarDecl w = new MockVarDecl("w");
  private final MockVarDecl x = new MockVarDecl("x");
  private final MockVarDecl y = new MockVarDecl("y");
  private final MockVarDecl z = new MockVarDecl("z");

  private Predicate boy;
  private Predicate car;
  /**
   * Expected bound once a car-bounded variable is equated with a girl-bounded one: car and girl
   * share no predicate below top, so the meet is an intersection of both entities.
   */
  private IrIntersection cargirl;
  private IrDecimal dec;
  private Predicate female;

  private Predicate girl;
  private IrInt intN;
  private Predicate male;

  private Predicate p;
  private Predicate person;
  private Predicate q;
  private IrPrimitive string;
  private IrEntity vsboy;

  private IrEntity vscar;
  private IrEntity vsfemale;
  private IrEntity vsgirl;
  private IrEntity vsmale;

  private IrEntity vsperson;
  
  /**
   * Fresh constraint in which x and y are linked as comparable; the tests then show a bound set on
   * one side reaching the other.
   */
  private static StaticConstraint<MockVarDecl> comp(MockVarDecl x,
      MockVarDecl y) {
    return top().withComparableConstraint(x, y);
  }
  
  /**
   * The static factories are generic, so these wrappers fix the type parameter to MockVarDecl in
   * one place.
   */
  @SuppressWarnings("all")
  private static StaticConstraint<MockVarDecl> top() {
    return StaticConstraint.top();
  }
  
  @SuppressWarnings("all")
  private static SimpleStaticConstraint<MockVarDecl> tops() {
    return SimpleStaticConstraint.top();
  }
  
  @Before
  public void setUp() {
    // The forms taking a predicate give a parent, so female and male sit under person, and girl
    // and boy under those; car and person come from the boolean form and meet only as an
    // intersection.
    p = MockPredicates.mockPredicate("p", false);
    q = MockPredicates.mockPredicate("q", false);
    car = MockPredicates.mockPredicate("car", true);
    person = MockPredicates.mockPredicate("person", true);

    male = MockPredicates.mockPredicate("male", person);
    female = MockPredicates.mockPredicate("female", person);
    girl = MockPredicates.mockPredicate("girl", female);
    boy = MockPredicates.mockPredicate("boy", male);

    vscar = new IrEntity(car);
    vsperson = new IrEntity(person);
    vsmale = new IrEntity(male);
    vsfemale = new IrEntity(female);
    vsgirl = new IrEntity(girl);
    vsboy = new IrEntity(boy);

    // Built from the same entity objects that testBasics bounds with, so equality of the
    // intersection can be asserted.
    cargirl = IrIntersection.of(Arrays.asList(new IrEntity[] {vscar, vsgirl}));

    // intN and IrInt.INSTANCE are the same object, so assertions against either check the same
    // value.
    intN = IrInt.INSTANCE;
    dec = IrDecimal.INSTANCE;
    string = IrPrimitive.STRING;
  }
  
  @Test
  public void comparable() {
    StaticConstraint<MockVarDecl> cons = comp(x, y);
    
    // check that initially all the variables have the top type
    assertEquals(InferenceResults.TOP, cons.upperBoundFor(x));
    assertEquals(InferenceResults.TOP, cons.upperBoundFor(y));

    // The comparable link passes x's bound to y; bounding y afterwards with the same type leaves
    // both unchanged.
    cons = cons.withUpperBound(x, intN);
    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(intN, cons.upperBoundFor(y));

    cons = cons.withUpperBound(y, intN);
    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(intN, cons.upperBoundFor(y));
  }
  
  @Test
  public void comparable3() {
    StaticConstraint<MockVarDecl> cons = comp(x, y);
    
    // Comparable links chain: z reaches y through x, so bounding z alone gives x and y the int
    // bound too.
    cons = cons.withComparableConstraint(x, z);
    cons = cons.withUpperBound(z, intN);
    
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(x));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(y));
    assertEquals(intN, cons.upperBoundFor(z));

    // Equating x with z, then x with y, keeps every bound at int because all three already hold
    // int.
    cons = cons.withEquality(x, z);
    
    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(y));
    assertEquals(intN, cons.upperBoundFor(z));
    
    cons = cons.withEquality(x, y);
    
    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(intN, cons.upperBoundFor(y));
    assertEquals(intN, cons.upperBoundFor(z));
  }
  
  @Test
  public void comparable4() {
    StaticConstraint<MockVarDecl> cons = top();
    
    // Equality and comparability combine: x equals y and y is comparable with z, so z's int bound
    // reaches x as well.
    cons = cons.withEquality(x, y);
    cons = cons.withComparableConstraint(y, z);
    cons = cons.withUpperBound(z, intN);
    
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(x));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(y));
    assertEquals(intN, cons.upperBoundFor(z));    
  }
  
  @Test
  public void comparable5() {
    StaticConstraint<MockVarDecl> cons = top();
    
    cons = cons.withUpperBound(y, intN);
    // and merges the bounded constraint with a copy that also carries the comparable link, so x
    // picks up y's int bound through the conjunction.
    cons = cons.and(cons.withComparableConstraint(x, y));
    
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(x));
    assertEquals(intN, cons.upperBoundFor(y));    
  }
  
  @Test
  public void comparableRefMode() {
    StaticConstraint<MockVarDecl> cons = comp(x, y);
    
    cons = cons.withUpperBound(x, vsperson);
    cons = cons.withUpperBound(y, intN);
    
    // The link meets x's person bound with y's int bound, while y reports only its own int bound.
    assertEquals(vsperson.glb(IrInt.INSTANCE), cons.upperBoundFor(x));
    assertEquals(intN, cons.upperBoundFor(y));    
  }
  
  @Test
  public void testArithBasics() {
    StaticConstraint<MockVarDecl> cons = top();
    // The constant type int bounds all three variables as soon as the constraint is added.
    cons = cons.withArithConstraint(arith(intN, x, y, z));
    
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(x));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(y));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(z));
       
    cons = cons.withUpperBound(x, intN);

    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(y));    
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(z));    

    // Decimal meets y's existing int bound, giving an intersection of both; x and z keep int, so
    // the decimal does not spread to the other variables.
    cons = cons.withUpperBound(y, dec);
    
    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(IrIntersection.of(IrInt.INSTANCE, IrDecimal.INSTANCE),
    		cons.upperBoundFor(y));
    assertEquals(intN, cons.upperBoundFor(z));    

    // Bounding z by int again changes nothing, since it already holds int.
    cons = cons.withUpperBound(z, intN);
    
    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(IrIntersection.of(IrInt.INSTANCE, IrDecimal.INSTANCE),
    		cons.upperBoundFor(y));
    assertEquals(intN, cons.upperBoundFor(z));    
  }

  /**
   * Like testArithBasics, but with x also equated to w.
   */  
  @Test
  public void testArithCanon() {
    StaticConstraint<MockVarDecl> cons = top();
    cons = cons.withArithConstraint(arith(intN, x, y, z));
    // x and w are now equal; until x and y are equated the bounds below match testArithBasics.
    cons = cons.withEquality(x, w);    

    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(x));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(y));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(z));
       
    cons = cons.withUpperBound(x, intN);

    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(y));    
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(z));    

    cons = cons.withUpperBound(y, dec);
    
    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(IrIntersection.of(IrInt.INSTANCE, IrDecimal.INSTANCE),
    		cons.upperBoundFor(y));
    assertEquals(intN, cons.upperBoundFor(z));    

    // Unlike testArithBasics, z is bounded by decimal here, so it also becomes the int-and-decimal
    // intersection.
    cons = cons.withUpperBound(z, dec);
    
    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(IrIntersection.of(IrInt.INSTANCE, IrDecimal.INSTANCE),
      cons.upperBoundFor(y));
    assertEquals(IrIntersection.of(IrInt.INSTANCE, IrDecimal.INSTANCE),
      cons.upperBoundFor(z));    

    // Equating x with y meets their bounds, so x joins y and z at the intersection.
    cons = cons.withEquality(x, y);
    
    assertEquals(IrIntersection.of(IrInt.INSTANCE, IrDecimal.INSTANCE),
    		cons.upperBoundFor(x));
    assertEquals(IrIntersection.of(IrInt.INSTANCE, IrDecimal.INSTANCE),
    		cons.upperBoundFor(y));
    assertEquals(IrIntersection.of(IrInt.INSTANCE, IrDecimal.INSTANCE),    		
      cons.upperBoundFor(z));
  }
    
  /**
   * The constant type of an arithmetic constraint bounds all of its
   * variables.
   */
  @Test
  public void testArithLooseBoundFromConstant() {
    StaticConstraint<MockVarDecl> cons = top();
    // A string constant type is applied as the bound just like a numeric one.
    cons = cons.withArithConstraint(arith(string, x, y));

    assertEquals(string, cons.upperBoundFor(x));
    assertEquals(string, cons.upperBoundFor(y));

    cons = top();
    cons = cons.withArithConstraint(arith(intN, x, y));

    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(x));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(y));
  }
  
  /**
   * Bounding two of the variables of an arithmetic constraint also
   * bounds the third one.
   */  
  @Test
  public void testArithSmallInt() {
    StaticConstraint<MockVarDecl> cons = top();
    cons = cons.withArithConstraint(arith(intN, x, y, z));

    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(x));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(y));
    assertEquals(IrInt.INSTANCE, cons.upperBoundFor(z));

    cons = cons.withUpperBound(x, intN);
    cons = cons.withUpperBound(y, intN);

    assertEquals(intN, cons.upperBoundFor(x));
    assertEquals(intN, cons.upperBoundFor(y));
    assertEquals(intN, cons.upperBoundFor(z));
  }
  
  @Test
  public void testBasics() {
    StaticConstraint<MockVarDecl> set = top();
    assertEquals(vstop, set.upperBoundFor(x));
    assertEquals(vstop, set.upperBoundFor(y));
    assertEquals(vstop, set.upperBoundFor(z));

    // Bounds are kept per variable; setting one leaves the others as they were.
    set = set.withUpperBound(x, vsperson);
    set = set.withUpperBound(y, vscar);
    set = set.withUpperBound(z, vsfemale);

    assertEquals(vsperson, set.upperBoundFor(x));
    assertEquals(vscar, set.upperBoundFor(y));
    assertEquals(vsfemale, set.upperBoundFor(z));

    // Equality meets the two bounds: person and female meet at female, which both x and z then
    // report.
    set = set.withEquality(x, z);

    assertEquals(vsfemale, set.upperBoundFor(x));
    assertEquals(vscar, set.upperBoundFor(y));
    assertEquals(vsfemale, set.upperBoundFor(z));

    // A looser bound on x leaves the stricter female in place, because adding a bound only
    // narrows.
    set = set.withUpperBound(x, vsperson);

    assertEquals(vsfemale, set.upperBoundFor(x));
    assertEquals(vscar, set.upperBoundFor(y));
    assertEquals(vsfemale, set.upperBoundFor(z));

    // Narrowing z to girl narrows x as well, since the two are equal.
    set = set.withUpperBound(z, vsgirl);

    assertEquals(vsgirl, set.upperBoundFor(x));
    assertEquals(vscar, set.upperBoundFor(y));
    assertEquals(vsgirl, set.upperBoundFor(z));

    // Equating x with y joins all three into one class, and car meeting girl yields the cargirl
    // intersection for each.
    set = set.withEquality(x, y);

    assertEquals(cargirl, set.upperBoundFor(x));
    assertEquals(cargirl, set.upperBoundFor(y));
    assertEquals(cargirl, set.upperBoundFor(z));
  }

  @Test
  public void testEntails() {
    // A constraint entails another when it is at least as strong, so a tighter bound, an extra
    // equality or an extra bounded variable entails the weaker form but not the reverse.
    assertEntailsBothWays(tops(), tops());
    
    assertStrictEntails(tops().withUpperBound(x, vsfemale), tops());

    assertStrictEntails(tops().withEquality(x,y).withEquality(y,z), tops().withEquality(x,y));
    
    assertStrictEntails(tops().withUpperBound(x, vsfemale), 
    		            tops().withUpperBound(x, vsperson));
    assertStrictEntails(tops().withUpperBound(x, vsperson).withUpperBound(y, vscar), 
                        tops().withUpperBound(x, vsperson));    
    
    // Arithmetic constraints over different variable lists entail each other in neither direction,
    // while identical ones entail each other both ways.
    assertUnrelated(tops().withArithConstraint(arith(intN, x, y)), 
    				tops().withArithConstraint(arith(intN, x, y, z)));
    assertEntailsBothWays(tops().withArithConstraint(arith(intN, x, y)), 
    				tops().withArithConstraint(arith(intN, x, y)));
  }

  @Test
  public void testOr() {
    StaticConstraint<MockVarDecl> set1 = top();
    set1 = set1.withUpperBound(x, vsfemale);
    set1 = set1.withUpperBound(y, vsmale);
    set1 = set1.withUpperBound(z, vscar);

    StaticConstraint<MockVarDecl> set2 = top();
    set2 = set2.withUpperBound(x, vsmale);
    set2 = set2.withUpperBound(y, vsperson);

    // or joins bounds per variable: female with male gives person, and male with person gives
    // person.
    StaticConstraint<MockVarDecl> lub = set1.or(set2);

    assertEquals(vsperson, lub.upperBoundFor(x));
    assertEquals(vsperson, lub.upperBoundFor(y));

    // z is bounded only in set1, so the disjunction leaves it unconstrained.
    assertEquals(vstop, lub.upperBoundFor(z));

    StaticConstraint<MockVarDecl> set3 = top();
    set3 = set3.withUpperBound(x, vsgirl);

    // and meets per variable: person with girl gives girl for x, while y and z keep what the
    // disjunction held.
    StaticConstraint<MockVarDecl> glb = lub.and(set3);

    assertEquals(vsgirl, glb.upperBoundFor(x));
    assertEquals(vsperson, glb.upperBoundFor(y));
    assertEquals(vstop, glb.upperBoundFor(z));

    // Disjunction with top loses every bound, as top places no limit on any variable.
    StaticConstraint<MockVarDecl> orTop = set1.or(top());
    assertEquals(vstop, orTop.upperBoundFor(x));
    assertEquals(vstop, orTop.upperBoundFor(y));
    assertEquals(vstop, orTop.upperBoundFor(z));
  }
  
  /**
   * Copies the variables into a list in the given order and pairs them with the constant type that
   * bounds them all.
   */
  private ArithConstraint<MockVarDecl> arith(InferenceResult constants,
                                             MockVarDecl... vars) {
    List<MockVarDecl> varSet = new ArrayList<MockVarDecl>();
    for(MockVarDecl var : vars) varSet.add(var);
    return new ArithConstraint<MockVarDecl>(varSet, constants);
  }
  
  private void assertEntails(SimpleStaticConstraint<MockVarDecl> cons1,
      SimpleStaticConstraint<MockVarDecl> cons2) {
    assertTrue(cons1 + " should entail " + cons2, cons1.entails(cons2));
  }
  
  private void assertEntailsBothWays(SimpleStaticConstraint<MockVarDecl> cons1,
      SimpleStaticConstraint<MockVarDecl> cons2) {
    assertEntails(cons1, cons2);
    assertEntails(cons2, cons1);
  }

  private void assertNotEntails(SimpleStaticConstraint<MockVarDecl> cons1,
      SimpleStaticConstraint<MockVarDecl> cons2) {
    assertFalse(cons1 + " should not entail " + cons2, cons1.entails(cons2));
  }

  /**
   * cons1 entails cons2, but cons2 does not entail cons1.
   */
  private void assertStrictEntails(SimpleStaticConstraint<MockVarDecl> cons1,
      SimpleStaticConstraint<MockVarDecl> cons2) {
    assertEntails(cons1, cons2);
    assertNotEntails(cons2, cons1);
  }
  
  /**
   * Neither constraint entails the other.
   */
  private void assertUnrelated(SimpleStaticConstraint<MockVarDecl> cons1,
      SimpleStaticConstraint<MockVarDecl> cons2) {
    assertNotEntails(cons1, cons2);
    assertNotEntails(cons2, cons1);    
  }
}
