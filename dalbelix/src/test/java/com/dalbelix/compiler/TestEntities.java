/*
 * Compiles small datalog sources and checks which predicates the compiler marks as types, reported
 * by Predicate.isType. A unary predicate with an empty right-hand side is expected to be a type,
 * and so is its own argument type. A subtype is expected to count as a type only when another
 * declaration uses it as an argument type or when lang:entity names it or one of its subtypes.
 * Mutually dependent declarations must be reported as a TYPE_CYCLE problem.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.Program;

import org.junit.Assert;
import org.junit.Test;

public class TestEntities {

	/**
	 * Entity types must not create cycles.
	 */
	@Test
	public void cycle() {
		StringBuffer code = new StringBuffer();
		code.append("a(x) -> .\n");
		code.append("a(x) -> b(x).\n");
		code.append("b(x) -> a(x).\n");
		Program prog = Utils.compile(code);
		// b's declaration puts it under a, and a's second declaration puts it under b, which
		// closes a cycle between a and b.
		Assert.assertTrue(Utils.hasProblem(ErrorMessages.TYPE_CYCLE, prog));
	}

	@Test
	public void refmodes() {
		StringBuffer code = new StringBuffer();
		code.append("a(x), a:id(x:id) -> string(id).\n");
		code.append("b(x) -> a(x).\n");
		code.append("p(x,y) -> b(x), a(y).\n");
		Program p = Utils.compile(code);
		Predicate a = (Predicate) Utils.pred(p, "a").unwrap();
		Predicate b = (Predicate) Utils.pred(p, "b").unwrap();
		// b is expected to be a type because p's declaration uses b as the type of its first
		// argument.
		assertEntity(a);
		assertEntity(b);
	}

	@Test
	public void simpleConstraintWithUnary() {
		StringBuffer code = new StringBuffer();
		code.append("a(x) -> .\n");
		code.append(" b(x) -> a(x).\n");
		code.append("!(b(_)).\n");

		Program prg = Utils.compile(code);
		Utils.assertNoProblems(prg);

		Predicate a = (Predicate) Utils.pred(prg, "a").unwrap();
		Predicate b = (Predicate) Utils.pred(prg, "b").unwrap();
		assertEntity(a);
		// b appears only inside the constraint !(b(_)) and never as another predicate's argument
		// type, so it must stay a non-type.
		assertNotEntity(b);
	}

	@Test
	public void simpleSubtype2LangEntity() {
		StringBuffer code = new StringBuffer();
		code.append("a(x) -> .\n");
		code.append("b(x) -> a(x).\n");
		code.append("c(x) -> b(x).\n");
		code.append("lang:entity(`c).\n");

		Program prg = Utils.compile(code);
		Utils.assertNoProblems(prg);

		Predicate a = (Predicate) Utils.pred(prg, "a").unwrap();
		Predicate b = (Predicate) Utils.pred(prg, "b").unwrap();
		Predicate c = (Predicate) Utils.pred(prg, "c").unwrap();
		assertEntity(a);
		assertEntity(b);
		// Naming only c in lang:entity is expected to make the whole chain c, b and a into types.
		assertEntity(c);
	}

	@Test
	public void simpleSubtype3() {
		StringBuffer code = new StringBuffer();
		code.append("a(x) -> .\n");
		code.append("b(x) -> a(x).\n");
		code.append("c(x) -> b(x).\n");

		Program prg = Utils.compile(code);
		Utils.assertNoProblems(prg);

		Predicate a = (Predicate) Utils.pred(prg, "a").unwrap();
		Predicate b = (Predicate) Utils.pred(prg, "b").unwrap();
		Predicate c = (Predicate) Utils.pred(prg, "c").unwrap();
		assertEntity(a);
		assertEntity(b);
		// b counts as a type because c's declaration uses it, while nothing uses c, so c does not.
		assertNotEntity(c);
	}

	@Test
	public void simpleSubtypeLangEntity() {
		StringBuffer code = new StringBuffer();
		code.append("a(x) -> .\n");
		code.append("b(x) -> a(x).\n");
		code.append("lang:entity(`b).\n");

		Program prg = Utils.compile(code);
		Utils.assertNoProblems(prg);

		Predicate a = (Predicate) Utils.pred(prg, "a").unwrap();
		Predicate b = (Predicate) Utils.pred(prg, "b").unwrap();
		assertEntity(a);
		assertEntity(b);
	}

	@Test
	public void simpleSubtypeNotUsedAsType() {
		StringBuffer code = new StringBuffer();
		code.append("a(x) -> .\n");
		code.append("b(x) -> a(x).\n");

		Program p = Utils.compile(code);
		Utils.assertNoProblems(p);

		Predicate a = (Predicate) Utils.pred(p, "a").unwrap();
		Predicate b = (Predicate) Utils.pred(p, "b").unwrap();
		// Both argument types resolve to the top type a, including the argument of the subtype b.
		Assert.assertEquals("a arg is a", a, a.argType(0).unwrap());
		Assert.assertEquals("b arg is a", a, b.argType(0).unwrap());

		assertEntity(a);
		assertNotEntity(b);
	}

	@Test
	public void simpleTopType() {
		Program p = Utils.compile("a(x) -> .");
		Utils.assertNoProblems(p);

		Predicate a = (Predicate) Utils.pred(p, "a").unwrap();

		Assert.assertEquals(a.argType(0).unwrap(), a);
		assertEntity(a);
	}

	@Test
	public void typeAndNonTypeOnRHS() {
		StringBuffer code = new StringBuffer();
		code.append("p(x, y) -> int(x), int(y).\n");
		code.append("a(x) -> .\n");
		code.append("b(x) -> a(x), p(0, 1).\n");

		Program p = Utils.compile(code);
		Utils.assertNoProblems(p);

		Predicate a = (Predicate) Utils.pred(p, "a").unwrap();
		Predicate b = (Predicate) Utils.pred(p, "b").unwrap();

		assertEntity(a);
		// A non-type atom p(0, 1) beside a(x) on the right-hand side must not change the outcome:
		// b is still a non-type.
		assertNotEntity(b);
	}

	/**
	 * Each message includes the predicate name, so a failure shows which predicate was
	 * misclassified.
	 */
	private void assertEntity(Predicate p) {
		Assert.assertTrue("Expected a type: " + p.getName(), p.isType());
	}

	private void assertNotEntity(Predicate p) {
		Assert.assertTrue("Expected a non-type: " + p.getName(), !p.isType());
	}

	private void assertSubtypeOf(Predicate sub, Predicate sup) {
		Assert.assertTrue(sub + " should be a subtype of " + sup, sub.isSubtypeOf(sup));
	}
}
