/*
 * Holds a single test that asserts a constant true condition.
 */
package com.dalbelix.compiler;

import org.junit.Assert;
import org.junit.Test;

public class TestFunctionalDependency {

	@Test
	public void testDummy() {
		Assert.assertTrue(true);
	}
}
