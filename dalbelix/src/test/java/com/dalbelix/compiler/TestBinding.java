package com.dalbelix.compiler;

import datalog.ast.Program;
import datalog.ast.Rule;

import org.junit.Assert;
import org.junit.Test;

/**
 * Variables bound through nested operations and applications, and the types that rule variables
 * get from their whole clause.
 */
public class TestBinding {

	private static final String DECLS =
		"a[x] = y -> int(x), int(y).\n" +
		"f[x] = y -> int(x), int(y).\n" +
		"t[x] = y -> int(x), int(y).\n";

	@Test
	public void nestedOperationsBindTheirValue() {
		Program p = Utils.compile(DECLS + "t[x] = y <- a[x] = z, y = z * 2 + f[z].\n");
		Utils.assertNoProblems(p);
		Rule rule = (Rule) Utils.getFirstRule(p).unwrap();
		for (VarDecl d : rule.getVarDecls()) {
			Assert.assertTrue(d.getName(), d.type().isType());
		}
	}

	@Test
	public void valueOfUnboundOperandsIsUnbound() {
		Program p = Utils.compile(DECLS + "t[x] = y <- a[x] = _, y = y * 2 + 1.\n");
		Assert.assertTrue(Utils.hasProblem(ErrorMessages.VAR_UNBOUND_WITH_BUILT_IN, p));
	}
}
