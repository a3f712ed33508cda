/*
 * Declares a test class with no test methods, so it runs nothing.
 */
package com.dalbelix.compiler;

public class TestRedundantAtoms {
}
