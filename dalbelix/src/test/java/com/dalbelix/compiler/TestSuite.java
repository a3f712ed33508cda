/*
 * Groups the compiler test classes, including those from the constraints and passes packages, into
 * one JUnit suite. The suite can also be launched from main through the inherited runTests.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.tests.TestRunner;
import com.dalbelix.compiler.constraints.TestInsertImplicitConversions;
import com.dalbelix.compiler.constraints.TestStaticConstraint;
import com.dalbelix.compiler.constraints.TestStaticConstraintSolver;
import com.dalbelix.compiler.constraints.TestType;
import com.dalbelix.compiler.constraints.TestTypeSubstitute;
import com.dalbelix.compiler.passes.TestNameSets;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The Suite runner runs the classes listed here, and a new test class runs with the suite only
 * once it is added to this list.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
  // What to run
  TestEntities.class,
  TestEquiv.class,
  TestFilterEquality.class,
  TestFunctionalDependency.class,
  TestNormalizeQuantifierRewrite.class,
  TestOneToOne.class,
  TestPath.class,
  TestPredicateArgTypes.class,
  TestPredicateDeclarations.class,
  TestSuperTypes.class,
  TestTypeInference.class,
  TestWhereRewrite.class,
  TestInsertImplicitConversions.class,
  TestStaticConstraint.class,
  TestStaticConstraintSolver.class,
  TestType.class,
  TestTypeSubstitute.class,
  TestNameSets.class,
})
public class TestSuite extends TestRunner
{
  public static void main(String[] args)
  {
    // This is checked only when the JVM runs with assertions enabled.
    assert args != null;
    runTests("com.dalbelix.bloxweb.compiler", TestSuite.class, args);
  }
}
