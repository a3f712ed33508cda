/*
 * Builds rules by hand with ASTUtils, runs equality filtering on them and compares the result with
 * an expected tree. Atoms named eq_2 and int:eq_2 act as equalities. The expected trees show one
 * side substituted for the other, the equality atom dropped, and any Exists that no longer
 * declares a variable removed. A static block configures CompilerOptions once before the tests
 * run.
 */
package com.dalbelix.compiler;

import static com.dalbelix.compiler.ASTUtils.*;

import com.dalbelix.common.VersionNumber;

import datalog.ast.Formula;
import datalog.ast.IntegerConstant;
import datalog.ast.Rule;
import datalog.ast.VarName;

import org.junit.Test;

public class TestFilterEquality {
	
	private static final String x = "x";
	private static final String y = "y";
	private static final String z = "z";
	
	private static final String i = "i";
	private static final String j = "j";
	
	private static final String p = "p";
	private static final String q = "q";
	private static final String r = "r";
	
	private static final String g = "g";
	private static final String h = "h";
	private static final String f = "f";
	
	static {
		// Runs once when the class loads, before any test, setting the compiler version and
		// initializing the profiler in CompilerOptions.
		VersionNumber version = Main.getVersion();
		CompilerOptions.initialize();
		CompilerOptions.setVersion(version);
		CompilerOptions.getProfiler().initialize("COMPILER", "junit");
	}
	
	// Tests for Rule.filterEqualities
	// p() <- f(x), g(y), x=y  --->  p()<- f(y), g(y)
	
	@Test
	public void nestedExists() {
		// The equality x = y sits inside the inner Exists over y, so y is replaced by the outer x,
		// giving g(x, x), and the inner Exists disappears.
		Rule rule = makeRule(makeAtom(p, 0, false), makeExists(makeConjunction(makeAtom(f, 1, false, x), makeExists(makeConjunction(makeAtom("eq_2", 1, false, x, y), makeAtom(g, 2, false, x, y)), y)), x));
		prepareAndFilterRule(rule);
		Rule expected = makeRule(makeAtom(p, 0, false), makeExists(makeConjunction(makeAtom(f, 1, false, x), makeAtom(g, 2, false, x, x)), x));
		compareInputAndExpected(rule, expected);
	}

	@Test
	public void nestedExists3() {
		Rule rule = makeRule(makeAtom(p, 0, false), 
				makeExists(makeConjunction(
					makeAtom(f, 1, false, x),
					makeAtom(g, 1, false, y),
					makeExists(makeConjunction(
						makeAtom("eq_2", 1, false, x, y), 
						makeAtom(p, 2, false, x, z)), z)), 
					x, y));
		// Here both equated variables belong to the outer scope, and x is replaced by y: the outer
		// Exists keeps only y, and the inner Exists keeps only z.
		prepareAndFilterRule(rule);
		Rule expected = makeRule(makeAtom(p, 0, false), 
				makeExists(makeConjunction(
					makeAtom(f, 1, false, y),
					makeAtom(g, 1, false, y),
					makeExists(makeAtom(p, 2, false, y, z), z)), y));

		compareInputAndExpected(rule, expected);
	}
	
	@Test
	public void nestedExists4() {
		Rule rule = makeRule(makeAtom(p, 0, false), makeExists(
				makeConjunction(makeAtom(f, 1, false, x),
									  makeExists(makeConjunction(makeAtom("eq_2", 1, false, y, x), makeAtom(q, 2, false, x, y)), y))
									  , x));
		// With eq_2(y, x) the inner variable y is still the one replaced by the outer x, so
		// argument order does not decide the direction here.
		prepareAndFilterRule(rule);
		Rule expected = makeRule(makeAtom(p, 0, false), makeExists(
				makeConjunction(makeAtom(f, 1, false, x),
									  makeAtom(q, 2, false, x, x))
									  , x));

		compareInputAndExpected(rule, expected);

	}

	/**
	 * p() <- f(x, z), (exists y, y = x, p(y)), x = z
	 *     ==>
	 * p() <- f(x, x), p(x)
	 */
	@Test
	public void multiLevel() {
		Rule rule = makeRule(makeAtom(p, 0, false), 
				makeExists(makeConjunction(
						makeAtom(f, 2, false, x, z), 
						makeExists(makeConjunction(makeAtom("eq_2", 1, false, y, x), makeAtom(p, 1, false, y)), y),
						makeAtom("eq_2", 1, false, x, z)),
							x, z));
		prepareAndFilterRule(rule);
		Rule expected =
				makeRule(makeAtom(p, 0, false), 
						makeExists(makeConjunction(
								makeAtom(f, 2, false, x, x), 
								makeAtom(p, 1, false, x)), x));
		compareInputAndExpected(rule, expected);

	}

	@Test
	public void simpleConstant() {
		Rule rule = makeRule(makeAtom(p, 1, false, x), 
				makeAtomWithExprs("int:eq_2", 1, false, new VarName(x), new IntegerConstant("1")), x);
		// x = 1 binds the rule's own variable, so the head becomes p(1) and the body reduces to
		// true.
		prepareAndFilterRule(rule);
		Rule expected = makeRule(
				makeAtomWithExprs(p, 1, false, new IntegerConstant("1")), 
				Formula.getTrue());
		
		compareInputAndExpected(rule, expected);
	}
	
	@Test
	public void multiMappingToConstant() {
		Rule rule = makeRule(makeAtom(p, 1, false, x), 
				makeExists(makeConjunction(
						makeAtomWithExprs("int:eq_2", 1, false, new VarName(y), new IntegerConstant("1")),
						makeAtom("eq_2", 1, false, y, x),
						makeAtom(f, 2, false, x, y)), y)
				, x);
		// The chain y = 1 and y = x maps both variables to 1, so the head becomes p(1), f(x, y)
		// becomes f(1, 1) and the Exists over y is gone.
		prepareAndFilterRule(rule);
		Rule expected = makeRule(makeAtomWithExprs(p, 1, false, new IntegerConstant("1")), 
							makeAtomWithExprs(f, 2, false, new IntegerConstant("1"), new IntegerConstant("1")));
		compareInputAndExpected(rule, expected);
	}

	protected static void prepareAndFilterRule(Rule rule) {
		// The Program result is discarded; the call places the rule inside a CompilationUnit and
		// Program before var uses are collected and equalities are filtered, in that order.
		makeProgram(makeCompUnit(rule));
		rule.collectVarUses();
		rule.filterEqualities(true);
	}
}
