/*
 * Tests for PredicateTypeSolver, which assigns a type to each predicate argument position from
 * subtype constraints. Each constraint comes from subset, which bounds a fresh variable by a type
 * or by another position and requires that variable to fit the target position. The solver gives
 * each position the join of everything that flows into it, through chains and cycles alike. The
 * tests use both an incremental solver, whose addConstraints returns the positions whose type
 * changed, and the static solve for a single list.
 */
package com.dalbelix.compiler.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.IrEntity;
import com.dalbelix.compiler.inference.IrVariable;
import com.dalbelix.compiler.predicates.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class TestStaticConstraintSolver {
    
  /** IrVariables for the different predicates */
  private IrVariable p0, p1, q0, q1, r0, r1;
  
  /** Predicates used in the tests */
  private Predicate predp, predq, predr, predperson, predmale, predfemale,
    predcar;

  /** Entities corresponding to the types */
  private IrEntity person, male, female, car;
    
  /**
   * Numbers the fresh variables made by subset, so their names t$0, t$1 and so on differ within a
   * test.
   */
  private int freshNameCounter = 0;

  /**
   * Joins the elements with commas for the failure message of assertSetEquals.
   */
  @SuppressWarnings("all")
  private static String coll2str(Set<?> set) {
    StringBuffer buf = new StringBuffer();
    
    boolean first = true;
    for(Object o : set) {
      if(first) {
        first = false;
      } else {
        buf.append(", ");
      }
      
      buf.append(o);
    }
    
    return buf.toString();
  }
  
  @Before
  public void setUp() {
    predp = MockPredicates.mockPredicate("p", false);
    predq = MockPredicates.mockPredicate("q", false);
    predr = MockPredicates.mockPredicate("r", false);
    predperson = MockPredicates.mockPredicate("person", true);
    predmale = MockPredicates.mockPredicate("male", predperson);
    predfemale = MockPredicates.mockPredicate("female", predperson);
    predcar = MockPredicates.mockPredicate("car", true);
    
    // Each IrVariable names one argument position: a predicate together with an index.
    p0 = new IrVariable(predp, 0);
    p1 = new IrVariable(predp, 1);
    q0 = new IrVariable(predq, 0);
    q1 = new IrVariable(predq, 1);
    r0 = new IrVariable(predr, 0);
    r1 = new IrVariable(predr, 1);
    
    person = new IrEntity(predperson);
    
    male = new IrEntity(predmale);
    female = new IrEntity(predfemale);
    car = new IrEntity(predcar);
  }
  
  /** Try adding a sequence of subtype constraints. */
  @Test
  public void testAddingConstraints() {
    PredicateTypeSolver<MockVarDecl> solver = new PredicateTypeSolver<MockVarDecl>();
    
    List<PredicateArgTypeConstraint<MockVarDecl>> constraints =
      new ArrayList<PredicateArgTypeConstraint<MockVarDecl>>();
    
    //////////////////////////////
    // Add some simple constraints
    //////////////////////////////
    
    constraints.add(subset(male, p0));
    constraints.add(subset(female, q0));
    constraints.add(subset(p0, r0));

    // After the first batch, p0 and q0 take male and female, and r0 gets male through p0.
    solver.addConstraints(constraints);
    Map<IrVariable,InferenceResult> solution = solver.solution();
    
    assertEquals(male, solution.get(p0));
    assertEquals(female, solution.get(q0));
    assertEquals(male, solution.get(r0));
    
    //////////////////////////////////
    // Add another constraint that pushes r higher
    //////////////////////////////////
    
    List<PredicateArgTypeConstraint<MockVarDecl>> constraints1 =
      new ArrayList<PredicateArgTypeConstraint<MockVarDecl>>();
    constraints1.add(subset(q0, r0));

    // q0 now also flows into r0, so r0 widens from male to their join, person, and r0 is the only
    // position reported as changed.
    Collection<IrVariable> changed = solver.addConstraints(constraints1);
    assertSetEquals(changed, r0);
    Map<IrVariable,InferenceResult> solution1 = solver.solution();
    
    assertEquals(male, solution1.get(p0));
    assertEquals(female, solution1.get(q0));
    assertEquals(person, solution1.get(r0));
    
    //////////////////////////////////
    // Add another constraint that has the same effect as the previous one
    //////////////////////////////////
    
    List<PredicateArgTypeConstraint<MockVarDecl>> constraints2 =
      new ArrayList<PredicateArgTypeConstraint<MockVarDecl>>();
    constraints2.add(subset(q0, r0));
    
    // A duplicate constraint leaves the solution as it was and reports no change.
    changed = solver.addConstraints(constraints2);
    assertSetEquals(changed);
    Map<IrVariable,InferenceResult> solution2 = solver.solution();
    
    assertEquals(male, solution2.get(p0));
    assertEquals(female, solution2.get(q0));
    assertEquals(person, solution2.get(r0));
    
    //////////////////////////////////
    // Add some constraints that push p and q up
    //////////////////////////////////
    
    List<PredicateArgTypeConstraint<MockVarDecl>> constraints3 =
      new ArrayList<PredicateArgTypeConstraint<MockVarDecl>>();
    constraints3.add(subset(p0, q0));
    constraints3.add(subset(q0, p0));
    
    // p0 and q0 now flow into each other, so male and female join to person for both; r0 was
    // already person and is not reported as changed.
    changed = solver.addConstraints(constraints3);
    assertSetEquals(changed, p0, q0);
    Map<IrVariable,InferenceResult> solution3 = solver.solution();
    
    assertEquals(person, solution3.get(p0));
    assertEquals(person, solution3.get(q0));
    assertEquals(person, solution3.get(r0));
  }

  /**
   * Compares as sets, so the order and any repeats in the solver's result do not matter.
   */
  private <T> void assertSetEquals(Collection<T> actual, T... expectedArray) {
    Set<T> actualSet = new HashSet<T>(actual);
    Set<T> expectedSet = new HashSet<T>(Arrays.asList(expectedArray));
    if(!expectedSet.equals(actualSet)) {
      fail("Sets unequal. Expected = " + coll2str(expectedSet)
          + "; actual = " + coll2str(actualSet));
    }
  }

  /**
   * Helper for generating constraints. Generates a new variable
   * with the upper bound lhs, and then returns a constraint
   * <var> <: rhs
   */
  @SuppressWarnings("all")
  private PredicateArgTypeConstraint<MockVarDecl> subset(InferenceResult lhs,
      IrVariable rhs) {
    // A fresh name on each call keeps constraints from sharing a variable.
    String varName = "t$" + freshNameCounter++;
    MockVarDecl var = new MockVarDecl(varName);
    
    // The match constraint bounds the fresh variable by lhs, and the returned constraint requires
    // that variable to fit rhs.
    StaticConstraint<MockVarDecl> match = StaticConstraint.<MockVarDecl> top()
        .withUpperBound(var, lhs);
    
    return new PredicateArgTypeConstraint<MockVarDecl>(match, var, rhs);
  }
  
  /**
   * Test solving constraints that form the cycle:
   * 
   * p -> q -> r -> p
   */
  @Test
  public void testCycle() {
    List<PredicateArgTypeConstraint<MockVarDecl>> constraints =
      new ArrayList<PredicateArgTypeConstraint<MockVarDecl>>();
    
    // Three positions form a cycle; male enters at p0 and female at q0, and the cycle carries both
    // around, so every position settles on person.
    constraints.add(subset(p0, q0));
    constraints.add(subset(q0, r0));
    constraints.add(subset(r0, p0));
    constraints.add(subset(male, p0));
    constraints.add(subset(female, q0));

    Map<IrVariable,InferenceResult> solution;
    
    solution = PredicateTypeSolver.<MockVarDecl> solve(constraints);
    assertEquals(person, solution.get(p0));
    assertEquals(person, solution.get(q0));
    assertEquals(person, solution.get(r0));
  }
  
  /**
   * Test solving a simple chain of subtype constraints.
   */
  @Test
  public void testSimple() {
    List<PredicateArgTypeConstraint<MockVarDecl>> constraints =
      new ArrayList<PredicateArgTypeConstraint<MockVarDecl>>();

    // The male seed is added after the chain and still reaches its end, so all three positions get
    // male.
    constraints.add(subset(p0, q0));
    constraints.add(subset(q0, r0));
    constraints.add(subset(male, p0));
    
    Map<IrVariable,InferenceResult> solution =
      PredicateTypeSolver.<MockVarDecl> solve(constraints);
    
    assertEquals(male, solution.get(p0));
    assertEquals(male, solution.get(q0));
    assertEquals(male, solution.get(r0));
  }
}
