/*
 * Checks Program.equiv on compiled programs: a program equals itself, two compilations of the same
 * source are equivalent, and programs that differ in predicate name, variable name or conjunct
 * order are not. Copies made with clone and fullCopy must be equivalent to the source in both
 * directions.
 */
package com.dalbelix.compiler;

import datalog.ast.Program;

import org.junit.Assert;
import org.junit.Test;

public class TestEquiv {

	@Test
	public void reflexive() {
		Program p = Utils.compile("a(x) ->. b(x) -> a(x).");
		Assert.assertTrue(p.equiv(p));
	}

	@Test
	public void isEquiv1() {
		Program p1 = Utils.compile("a(x) ->. a(x).");
		Program p2 = Utils.compile("a(x) ->. a(x).");
		Assert.assertTrue(p1.equiv(p2));
	}

	@Test
	public void isEquiv2() {
		Program p1 = Utils.compile("a(x) ->. a(x), a(x).");
		Program p2 = Utils.compile("a(x) ->. a(x), a(x).");
		Assert.assertTrue(p1.equiv(p2));
	}

	@Test
	public void notEquiv1() {
		Program p1 = Utils.compile("a(x) ->. a(x).");
		Program p2 = Utils.compile("b(x) ->. b(x).");
		Assert.assertFalse(p1.equiv(p2));
	}

	@Test
	public void notEquiv2() {
		Program p1 = Utils.compile("a(x) ->. a(x).");
		Program p2 = Utils.compile("a(x) ->. a(y).");
		// Only the variable name in the fact differs, which is enough to make the programs
		// unequal.
		Assert.assertFalse(p1.equiv(p2));
	}

	@Test
	public void notEquiv3() {
		Program p1 = Utils.compile("a(x) ->. a(x), a(y).");
		Program p2 = Utils.compile("a(x) ->. a(y), a(x).");
		// The same conjuncts in swapped order are not equivalent, so equiv compares conjuncts by
		// position rather than as a set.
		Assert.assertFalse(p1.equiv(p2));
	}
	
	@Test
	public void clonePreserves() {
		Program p1 = Utils.compile("a(x) -> . a(x)");
		Program p2 = null;
		// If clone throws, the exception is ignored and p2 stays null for the checks below.
		try {
			p2 = p1.clone();
		} catch (Exception e) {

		}

		Assert.assertTrue(p1.equiv(p2));
		Assert.assertTrue(p2.equiv(p1));
	}
	
	@Test
	public void fullCopyPreserves() {
		Program p1 = Utils.compile("a(x) -> . a(x)");
		Program p2 = p1.fullCopy();

		Assert.assertTrue(p1.equiv(p2));
		Assert.assertTrue(p2.equiv(p1));

	}
}
