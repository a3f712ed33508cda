/*
 * Checks that replacing one variable inside an inference result gives the expected result. The
 * variable's occurrences are replaced and combined with the remaining parts, while a result that
 * lacks the variable comes back equal to the input. Each assertion builds a variable map with a
 * single entry and applies it through InferenceResultSubstitute.
 */
package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResultSubstitute;
import com.dalbelix.compiler.inference.IrBottom;
import com.dalbelix.compiler.inference.IrEntity;
import com.dalbelix.compiler.inference.IrIntersection;
import com.dalbelix.compiler.inference.IrVariable;
import com.dalbelix.compiler.inference.SimpleInferenceResult;
import com.dalbelix.compiler.inference.VariableMap;
import com.dalbelix.compiler.predicates.Predicate;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link InferenceResultSubstitute}.
 * 
 */
@SuppressWarnings("ALL")
public class TestTypeSubstitute
{
  private final IrBottom bottom = IrBottom.INSTANCE;
  private final IrIntersection top = IrIntersection.TOP;
  private IrEntity car;
  private IrEntity male;
  private IrVariable p0;
  private IrVariable p1;
  private IrEntity person;
  private IrVariable q0;

  private static void assertSubs(InferenceResult expected,
                                 InferenceResult original, IrVariable var, InferenceResult subst)
  {
    Assert.assertEquals(expected, subst(original, var, subst));
  }

  private static InferenceResult intr(SimpleInferenceResult set1,
                             SimpleInferenceResult set2)
  {
    // intersection built via glb
    return set1.glb(set2);
  }

  /**
   * The local map matches only the exact variable object, compared by identity, and returns null
   * for any other. The tests expect that null to leave other variables untouched.
   */
  private static InferenceResult subst(InferenceResult original, final IrVariable var,
                              final InferenceResult subst)
  {
    class VarMap implements VariableMap
    {
      @Override
      public InferenceResult get(IrVariable v)
      {
        if (v == var) {
          return subst;
        }
        return null;
      }
    };
    return new InferenceResultSubstitute(new VarMap()).map(original);
  }

  @Before
  public void setUp()
  {
    Predicate pp = MockPredicates.mockPredicate("p", false);
    Predicate pq = MockPredicates.mockPredicate("q", false);
    Predicate pcar = MockPredicates.mockPredicate("car", true);
    Predicate pperson = MockPredicates.mockPredicate("person", true);
    Predicate pmale = MockPredicates.mockPredicate("male", pperson);
    Predicate pfemale = MockPredicates.mockPredicate("female", pperson);
    // p1 shares predicate p with p0, and q0 has p0's index on another predicate. The map matches
    // neither of them.
    p0 = new IrVariable(pp, 0);
    p1 = new IrVariable(pp, 1);
    q0 = new IrVariable(pq, 0);
    car = new IrEntity(pcar);
    person = new IrEntity(pperson);
    male = new IrEntity(pmale);

  }

  @Test
  public void testBasics()
  {
    // The substitute is merged with the remaining parts. Replacing p0 with person in p0 with male
    // gives male, and replacing p0 with male in p0 with person also gives male.
    assertSubs(person, p0, p0, person);
    assertSubs(male, intr(p0, male), p0, person);
    assertSubs(male, intr(p0, person), p0, male);
    assertSubs(intr(car, person), intr(p0, car), p0, person);
  }

  @Test
  public void testNonPresent()
  {
    // variable that does not occurr
    assertSubs(bottom, bottom, p0, person);
    assertSubs(top, top, p0, person);
    assertSubs(car, car, p0, car);
    assertSubs(intr(car, person), intr(car, person), p0, person);

    // p1 is unchanged even though it comes from p0's predicate, so matching depends on the
    // variable itself, not on its predicate.
    assertSubs(p1, p1, p0, person);
  }

}
