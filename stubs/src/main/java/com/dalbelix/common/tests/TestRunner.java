// Stand-in for the maker's support library (com.dalbelix.common.tests).
package com.dalbelix.common.tests;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Base class of test suites that can be run from a main method.
 */
public class TestRunner {
  protected TestRunner() {}

  /**
   * Runs the JUnit tests of suiteClass, prints the progress, the failures and a summary, and exits
   * the JVM with status 0 if every test passed and 1 otherwise.
   */
  protected static void runTests(String suiteName, Class<?> suiteClass, String[] args) {
    JUnitCore core = new JUnitCore();
    core.addListener(new TextListener(System.out));
    System.out.println("Running " + suiteName);
    Result result = core.run(suiteClass);
    System.out.println(suiteName + ": " + result.getRunCount() + " run, "
                       + result.getFailureCount() + " failed, "
                       + result.getIgnoreCount() + " ignored");
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
