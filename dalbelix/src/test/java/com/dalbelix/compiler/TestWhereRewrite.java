/*
 * Checks the where rewrite on rules and constraints: each test builds an input clause and a
 * hand-written expected clause with the ASTUtils builders, then passes both to
 * testExpectedAgainstRewritten. That helper prepares compiler options, attaches the input to a new
 * program, applies WhereBottomUpRewrite bottom-up and asserts that the result matches the expected
 * clause under equivWithVar. The cases cover a where inside rule bodies, rule heads, and the left
 * and right sides of constraints. They also place it under negations, disjunctions and
 * existentials, with and without where-bound variables, and nested inside other wheres.
 */
package com.dalbelix.compiler;

import static com.dalbelix.compiler.ASTUtils.*;

import com.dalbelix.common.VersionNumber;
import com.dalbelix.compiler.generic.WhereBottomUpRewrite;

import datalog.ast.Clause;
import datalog.ast.CompilationUnit;
import datalog.ast.Constraint;
import datalog.ast.Program;
import datalog.ast.Rule;

import org.junit.Assert;
import org.junit.Test;

public class TestWhereRewrite
{
	/**
	 * In the tests below, x, y, z, i and j appear only as variable names and p, q, r, g and h only
	 * as predicate names. In each makeAtom call the number after the predicate equals the count of
	 * variable arguments that follow.
	 */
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

    /**
     * Runs the where rewrite on input and fails the test unless the result matches expected.
     * Options are initialized and given the version from Main first. The clause is then placed in
     * a program, its state is reset and the rewrite is applied bottom-up. The returned node is
     * cast back to Clause and replaces the local input.
     */
    protected void testExpectedAgainstRewritten(Clause input, Clause expected) {
        CompilerOptions.initialize();
		VersionNumber version = Main.getVersion();
		CompilerOptions.setVersion(version);
		attachToProgram(input);
		input.resetState();
		input = (Clause) input.bottomupRewrite(WhereBottomUpRewrite.INSTANCE);
		// Because input now holds the rewritten clause, the dump labelled input on a mismatch
		// shows the rewrite's output, not the clause the test built.
		if (!expected.equivWithVar(input)) {
			//we only want to print statements if there is a problem.
			System.err.println("********* input:\n" + input.dumpTree());
			System.err.println("********* expected:\n" + expected.dumpTree());
			// Every test goes through this helper, so the stack trace shows which test method
			// produced the dumps above.
			Thread.dumpStack();
		}
			// The equivalence check is repeated here so that a mismatch still fails the test after
			// the diagnostic output.
			Assert.assertTrue(expected.equivWithVar(input));
    }

	/**
	 * Places the clause in a new compilation unit inside a new program. Nothing is returned, so
	 * the only effect is what addClause and addCompilationUnit record. The local Program named p
	 * shadows the string field p within this method.
	 */
	protected void attachToProgram(Clause c) {
		Program p = new Program();
		CompilationUnit cu = new CompilationUnit();
		cu.addClause(c);
		p.addCompilationUnit(cu);
	}

    /**
     * A where in a rule body conjunction is flattened into that conjunction. Its bound variable y
     * becomes an existential over the whole body, while x stays the only rule variable.
     */
    @Test
    public void testWhereInRuleBody() {
        // makeRule takes the head, the body and then the rule variables. makeWhere takes its two
        // formulas followed by its bound variables, possibly none.
        Rule rule  = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeWhere(
								makeAtom(r, 2, false, x, y),
								makeAtom(g, 2, false, x, y),
								y
						)
				),
				x
		);

        Rule expected  = makeRule(
				makeAtom(p, 1, false, x),
				makeExists(makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(r, 2, false, x, y),
						makeAtom(g, 2, false, x, y)
						), y
				),
				x
		);

        testExpectedAgainstRewritten(rule, expected);
    }

	/**
	 * Two sibling wheres in one body merge into a single conjunction of all five atoms. Their
	 * bound variables y and z share one existential wrapping that conjunction.
	 */
	@Test
	public void testMultiWhereInBody() {
		Rule rule  = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeWhere(
								makeAtom(r, 2, false, x, y),
								makeAtom(g, 2, false, x, y),
								y
						),
						makeWhere(
								makeAtom(r, 2, false, x, z),
								makeAtom(g, 2, false, x, z),
								z
						)
				),
				x
		);

		Rule expected  = makeRule(
				makeAtom(p, 1, false, x),
				makeExists(makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(r, 2, false, x, y),
						makeAtom(g, 2, false, x, y),
						makeAtom(r, 2, false, x, z),
						makeAtom(g, 2, false, x, z)
						), y, z
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * With no where-bound variables, the existentials already on each argument (y on r, z on g)
	 * are lifted out and combined into one existential over the whole body conjunction.
	 */
	@Test
	public void testWhereInRuleBody2() {
		Rule rule  = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeWhere(
								makeExists(makeAtom(r, 2, false, x, y), y),
								makeExists(makeAtom(g, 2, false, x, z), z)
						)
				),
				x
		);

		Rule expected  = makeRule(
				makeAtom(p, 1, false, x),
				makeExists(makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(r, 2, false, x, y),
						makeAtom(g, 2, false, x, z)
						), y, z
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * The where-bound i and the argument existentials y and z end up together in one existential
	 * over the body.
	 */
	@Test
	public void testWhereInBody3() {
		Rule rule  = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeWhere(
								makeExists(makeAtom(r, 2, false, i, y), y),
								makeExists(makeAtom(g, 2, false, i, z), z),
								i
						)
				),
				x
		);

		Rule expected  = makeRule(
				makeAtom(p, 1, false, x),
				makeExists(makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(r, 2, false, i, y),
						makeAtom(g, 2, false, i, z)
						), i, y, z
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * When the where is the whole body there is no outer conjunction to merge into, so its two
	 * arguments form a new conjunction under an existential on y.
	 */
	@Test
	public void testOnlyWhereInRuleBody() {
		Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeWhere(
						makeAtom(r, 2, false, x, y),
						makeAtom(g, 2, false, x, y),
						y
				),
				x
		);

		Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeExists(
						makeConjunction(
								makeAtom(r, 2, false, x, y),
								makeAtom(g, 2, false, x, y)
						),
						y
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * A where whose first argument is itself a where flattens completely: r, g and h all join the
	 * body conjunction after q, and y is the only existential.
	 */
	@Test
	public void testNestedWhereInRuleBody() {
		Rule rule  = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeWhere(
								makeWhere(
										makeAtom(r, 2, false, x, y),
										makeAtom(g, 1, false, x)
								),
								makeAtom(h, 2, false, x, y),
								y
						)
				),
				x
		);

		Rule expected  = makeRule(
				makeAtom(p, 1, false, x),
				makeExists(makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(r, 2, false, x, y),
						makeAtom(g, 1, false, x),
						makeAtom(h, 2, false, x, y)
						), y
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * Nesting the where in the second argument gives the same flat result, with the atoms in
	 * argument order h, r, g.
	 */
	@Test
	public void testNestedWhereInRuleBody2() {
		Rule rule  = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeWhere(
								makeAtom(h, 2, false, x, y),
								makeWhere(
										makeAtom(r, 2, false, x, y),
										makeAtom(g, 1, false, x)
								),
								y
						)
				),
				x
		);

		Rule expected  = makeRule(
				makeAtom(p, 1, false, x),
				makeExists(makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(h, 2, false, x, y),
						makeAtom(r, 2, false, x, y),
						makeAtom(g, 1, false, x)
						), y
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * Bound variables from every level collect into one existential over the flattened body: z and
	 * y from the two wheres, and i and j from existentials in their arguments.
	 */
	@Test
	public void nestedWhereInRuleBody3() {
		Rule rule  = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeWhere(
								makeWhere(
										makeAtom(r, 3, false, x, y, z),
										makeExists(makeAtom(g, 4, false, x, y, z, i), i),
										z
								),
								makeExists(makeAtom(h, 2, false, j, y), j),
								y
						)
				),
				x
		);

		Rule expected  = makeRule(
				makeAtom(p, 1, false, x),
				makeExists(makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(r, 3, false, x, y, z),
						makeAtom(g, 4, false, x, y, z, i),
						makeAtom(h, 2, false, j, y)
						), y, z, i, j
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * The where sits in a conjunction inside the second disjunct, so the flattening and the
	 * existential on y stay within that disjunct. The outer conjunction with q and the first
	 * disjunct r are unchanged.
	 */
	@Test
	public void whereInDisjunctsInRuleBody() {
		Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeDisjunction(
								makeAtom(r, 1, false, x),
								makeConjunction(
										makeAtom(h, 1, false, x),
										makeWhere(
												makeAtom(g, 2, false, x, y),
												makeAtom(g, 2, false, y, x),
												y
										)
								)
						)
				),
				x
		);

		Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeDisjunction(
								makeAtom(r, 1, false, x),
								makeExists(
										makeConjunction(
												makeAtom(h, 1, false, x),
												makeAtom(g, 2, false, x, y),
												makeAtom(g, 2, false, y, x)
										),
										y
								)
						)
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * Under a negation the where becomes an existential conjunction inside the negation rather
	 * than widening the outer body, so y stays scoped under the negation.
	 */
	@Test
	public void whereInNegationInRuleBody() {
		Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeWhere(
										makeAtom(r, 2, false, x, y),
										makeAtom(g, 2, false, x, y),
										y
								)
						)
				),
				x
		);

		Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(r, 2, false, x, y),
												makeAtom(g, 2, false, x, y)
										),
										y
								)
						)
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * Here the where is itself a disjunct under the negation. Its first argument g(x, y) replaces
	 * it in the disjunction, and its second argument g(y, y) is conjoined with the whole
	 * disjunction. The existential on y wraps that conjunction inside the negation.
	 */
	@Test
	public void disjunctNegatedWhereInRuleBody() {
		Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeDisjunction(
										makeAtom(r, 1, false, x),
										makeWhere(
												makeAtom(g, 2, false, x, y),
												makeAtom(g, 2, false, y, y),
												y
										)
								)
						)
				),
				x
		);

		Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeDisjunction(
														makeAtom(r, 1, false, x),
														makeAtom(g, 2, false, x, y)
												),
												makeAtom(g, 2, false, y, y)
										),
										y
								)
						)
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * Inside a negation, a where whose first argument is a conjunction and whose second is another
	 * where flattens into one conjunction of four atoms. The variables y and z are quantified
	 * together inside the negation.
	 */
	@Test
	public void nestedWhereInNegationInRuleBody() {
		Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeWhere(
										makeConjunction(
												makeAtom(r, 2, false, x, y),
												makeAtom(g, 2, false, x, y)
										),
										makeWhere(
												makeAtom(r, 3, false, x, z, y),
												makeAtom(g, 3, false, x, z, y),
												z
										),
										y
								)
						)
				),
				x
		);

		Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(r, 2, false, x, y),
												makeAtom(g, 2, false, x, y),
												makeAtom(r, 3, false, x, z, y),
												makeAtom(g, 3, false, x, z, y)
										),
										y, z
								)
						)
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * The existing existential on i under the negation absorbs y and z from both wheres. The
	 * expected atoms and variables are listed in a different order from the input's (r, r, g, h, g
	 * and y, i, z). This test therefore relies on equivWithVar accepting that order.
	 */
	@Test
	public void multiWhereNegatedInRuleBody() {
		Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeExists(
									makeConjunction(
											makeWhere(
													makeAtom(r, 2, false, x, y),
													makeAtom(g, 2, false, x, y),
													y
											),
											makeWhere(
													makeAtom(r, 2, false, x, z),
													makeAtom(g, 2, false, x, z),
													z
											),
											makeAtom(h, 2, false, x, i)
									),
									i
								)
						)
				),
				x
		);

		Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(r, 2, false, x, y),
												makeAtom(r, 2, false, x, z),
												makeAtom(g, 2, false, x, z),
												makeAtom(h, 2, false, x, i),
												makeAtom(g, 2, false, x, y)
										),
										y, i, z
								)
						)
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * Without where-bound variables, the existentials on y and z from the two arguments are lifted
	 * and merged into one existential inside the negation.
	 */
	@Test
	public void negatedWhereInBody() {
        Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeWhere(
										makeExists(
												makeAtom(r, 2, false, x, y),
												y
										),
										makeExists(
												makeAtom(g, 2, false, x, z),
												z
										)
								)
						)
				),
				x
		);

        Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(r, 2, false, x, y),
												makeAtom(g, 2, false, x, z)
										),
										y, z
								)
						)
				),
				x
		);

        testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * As in the previous test, but the where-bound i joins y and z in the existential inside the
	 * negation.
	 */
	@Test
	public void negatedWhereWithVarInRuleBody() {
        Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeWhere(
										makeExists(
												makeAtom(r, 2, false, i, y),
												y
										),
										makeExists(
												makeAtom(g, 2, false, i, z),
												z
										),
										i
								)
						)
				),
				x
		);

        Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(r, 2, false, i, y),
												makeAtom(g, 2, false, i, z)
										),
										i, y, z
								)
						)
				),
				x
		);

        testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * In a rule head the two where arguments are split. The first, r(x), stays in the head
	 * conjunction with p(x), and the second, g(x), moves into the body conjunction after q(x).
	 */
	@Test
	public void simpleWhereInRuleHead() {
		Rule rule = makeRule(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeAtom(r, 1, false, x),
								makeAtom(g, 1, false, x))
				),
				makeAtom(q, 1, false, x),
				x
		);

		Rule expected = makeRule(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(r, 1, false, x)
				),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(g, 1, false, x)
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * The where-bound y becomes a rule variable after x rather than an existential. It now occurs
	 * in both the head atom r(x, y) and the body atom g(x, y).
	 */
	@Test
	public void simpleWhereWithVarInRuleHead() {
        Rule rule = makeRule(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeAtom(r, 2, false, x, y),
								makeAtom(g, 2, false, x, y),
								y
						)
				),
				makeAtom(q, 1, false, x),
				x
		);

        Rule expected = makeRule(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(r, 2, false, x, y)
				),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(g, 2, false, x, y)
				),
				x, y
		);

        testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * Existentials on a head where's arguments are not promoted to rule variables. Instead y wraps
	 * the new head conjunction and z wraps the new body conjunction, each following its atom to
	 * its side.
	 */
	@Test
	public void whereWithVarsInRuleHead2() {
        Rule rule = makeRule(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeExists(
										makeAtom(r, 2, false, x, y),
										y
								),
								makeExists(
										makeAtom(g, 2, false, x, z),
										z
								)
						)
				),
				makeAtom(q, 1, false, x),
				x
		);

        Rule expected = makeRule(
				makeExists(
						makeConjunction(
								makeAtom(p, 1, false, x),
								makeAtom(r, 2, false, x, y)
						),
						y
				),
				makeExists(
						makeConjunction(
								makeAtom(q, 1, false, x),
								makeAtom(g, 2, false, x, z)
						),
						z
				),
				x
		);

        testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * Combines the two previous cases: the where-bound i becomes a rule variable after x, while
	 * the argument existentials y and z stay with the head and body sides respectively.
	 */
	@Test
	public void whereWithVarsInRuleHead3() {
		Rule rule = makeRule(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeExists(
										makeAtom(r, 2, false, i, y),
										y
								),
								makeExists(
										makeAtom(g, 2, false, i, z),
										z
								),
								i
						)
				),
				makeAtom(q, 1, false, x),
				x
		);

		Rule expected = makeRule(
				makeExists(
						makeConjunction(
								makeAtom(p, 1, false, x),
								makeAtom(r, 2, false, i, y)
						),
						y
				),
				makeExists(
						makeConjunction(
								makeAtom(q, 1, false, x),
								makeAtom(g, 2, false, i, z)
						),
						z
				),
				x, i
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * When the head is only a where, its first argument r(x, y) becomes the whole head and g(x, y)
	 * joins the body after p(x). y becomes a rule variable.
	 */
	@Test
    public void testOnlyWhereInRuleHead() {
        Rule rule = makeRule(
				makeWhere(
						makeAtom(r, 2, false, x, y),
						makeAtom(g, 2, false, x, y),
						y
				),
				makeAtom(p, 1, false, x),
				x
		);

        Rule expected = makeRule(
				makeAtom(r, 2, false, x, y),
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(g, 2, false, x, y)
				),
				x, y
		);

        testExpectedAgainstRewritten(rule, expected);
    }

    /**
     * A where nested as the first argument in a head splits recursively. Only its first argument r
     * stays in the head, while both conditions go to the body, the outer h before the inner g.
     */
    @Test
    public void nestedWhereInRuleHead() {
        Rule rule  = makeRule(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeWhere(
										makeAtom(r, 2, false, x, y),
										makeAtom(g, 1, false, x)
								),
								makeAtom(h, 2, false, x, y),
								y
						)
				),
				makeAtom(q, 1, false, x),
				x
		);

        Rule expected  = makeRule(makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(r, 2, false, x, y)
				),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(h, 2, false, x, y),
						makeAtom(g, 1, false, x)
				),
				x, y
		);

        testExpectedAgainstRewritten(rule, expected);
    }

	/**
	 * When the nested where is the outer where's condition, all of it goes to the body, flattened
	 * as r then g after q, and only h stays in the head.
	 */
	@Test
	public void nestedWhereInRuleHead2() {
		Rule rule  = makeRule(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeAtom(h, 2, false, x, y),
								makeWhere(
										makeAtom(r, 2, false, x, y),
										makeAtom(g, 1, false, x)
								),
								y
						)
				),
				makeAtom(q, 1, false, x),
				x
		);

		Rule expected  = makeRule(makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(h, 2, false, x, y)
				),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(r, 2, false, x, y),
						makeAtom(g, 1, false, x)
				),
				x, y
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * The outer where's variables z and y become rule variables. The inner condition where's own
	 * variable i becomes an existential over the body, since that where ends up wholly in the body
	 * after the split.
	 */
	@Test
	public void nestedWhereWithVarsInRuleHead() {
		Rule rule  = makeRule(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeWhere(
										makeAtom(r, 3, false, x, y, z),
										makeAtom(g, 3, false, x, y, z)
								),
								makeWhere(
										makeAtom(h, 3, false, y, z, i),
										makeAtom(h, 3, false, z, z, i),
										i
								),
								z, y
						)
				),
				makeAtom(q, 1, false, x),
				x
		);

		Rule expected  = makeRule(
						makeConjunction(
								makeAtom(p, 1, false, x),
								makeAtom(r, 3, false, x, y, z)
						),
						makeExists(
								makeConjunction(
										makeAtom(q, 1, false, x),
										makeAtom(h, 3, false, y, z, i),
										makeAtom(h, 3, false, z, z, i),
										makeAtom(g, 3, false, x, y, z)
								),
								i
						),
						x, y, z
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * In a constraint's left side a where is flattened into the left conjunction, as in a rule
	 * body, and nothing moves to the right side.
	 */
	@Test
    public void whereInConstraintLhs() {
		// makeConstraint takes the left side, the right side and then the constraint variables.
		Constraint cons = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeAtom(q, 1, false, x),
								makeAtom(g, 1, false, x)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(q, 1, false, x),
						makeAtom(g, 1, false, x)
				),
				makeAtom(r, 1, false, x),
				x
		);

        testExpectedAgainstRewritten(cons, expected);
    }

    /**
     * The where-bound y on the left side becomes a constraint variable after x rather than an
     * existential.
     */
    @Test
    public void whereInConstraintLhs2() {
		Constraint cons = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeAtom(q, 2, false, x, y),
								makeAtom(g, 2, false, x, y),
								y
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(q, 2, false, x, y),
						makeAtom(g, 2, false, x, y)
				),
				makeAtom(r, 1, false, x),
				x, y
		);

		testExpectedAgainstRewritten(cons, expected);
    }

	/**
	 * Existentials on the left-side where's arguments are dropped as well, and z and i join x and
	 * y as constraint variables.
	 */
	@Test
	public void whereInConstraintLhs3() {
		Constraint cons = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeExists(makeAtom(q, 3, false, x, y, z), z),
								makeExists(makeAtom(g, 3, false, x, y, i), i),
								y
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(q, 3, false, x, y, z),
						makeAtom(g, 3, false, x, y, i)
				),
				makeAtom(r, 1, false, x),
				x, y, z, i
		);

		testExpectedAgainstRewritten(cons, expected);
	}

	/**
	 * A where without variables inside a negation on the left side becomes a plain conjunction
	 * inside the negation, with no existential added.
	 */
	@Test
    public void negatedWhereInConstraintLhs() {
		Constraint cons = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeNegation(
								makeWhere(
										makeAtom(q, 1, false, x),
										makeAtom(g, 1, false, x)
								)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeNegation(
								makeConjunction(
										makeAtom(q, 1, false, x),
										makeAtom(g, 1, false, x)
								)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		testExpectedAgainstRewritten(cons, expected);
	}

	/**
	 * With a where-bound y under the negation, the conjunction is wrapped in an existential on y
	 * inside the negation, as in the rule body case.
	 */
	@Test
	public void negatedWhereInConstraintLhs2() {
		Constraint cons = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeNegation(
								makeWhere(
										makeAtom(q, 2, false, x, y),
										makeAtom(g, 2, false, x, y),
										y
								)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(q, 2, false, x, y),
												makeAtom(g, 2, false, x, y)
										),
										y
								)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		testExpectedAgainstRewritten(cons, expected);
	}

	/**
	 * A where under a negation nested inside another negated existential is rewritten in place.
	 * Only its own variable z is quantified, at the innermost negation, and the outer existential
	 * on y is left as it is.
	 */
	@Test
	public void negatedWhereInConstraintLhs3() {
		Constraint cons = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(q, 1, false, y),
												makeNegation(
														makeWhere(
																makeAtom(h, 2, false, z, y),
																makeAtom(g, 2, false, z, z),
																z
														)
												)
										),
										y
								)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(q, 1, false, y),
												makeNegation(
														makeExists(
																makeConjunction(
																		makeAtom(h, 2, false, z, y),
																		makeAtom(g, 2, false, z, z)
																),
																z
														)
												)
										),
										y
								)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		testExpectedAgainstRewritten(cons, expected);
	}

	/**
	 * The same inner rewrite as the previous test, reached through a disjunction of negations. The
	 * first disjunct contains no where and comes through unchanged.
	 */
	@Test
	public void negatedWhereInConstraintLhs4() {
		Constraint cons = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeDisjunction(
								makeNegation(makeExists(makeAtom(q, 1, false, y), y)),
								makeNegation(
										makeExists(
												makeNegation(
														makeWhere(
																makeAtom(h, 2, false, z, y),
																makeAtom(g, 2, false, z, z),
																z
														)
												),
												y
										)
								)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeDisjunction(
								makeNegation(makeExists(makeAtom(q, 1, false, y), y)),
								makeNegation(
										makeExists(
												makeNegation(
														makeExists(
																makeConjunction(
																		makeAtom(h, 2, false, z, y),
																		makeAtom(g, 2, false, z, z)
																),
																z
														)
												),
												y
										)
								)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		testExpectedAgainstRewritten(cons, expected);
	}

	/**
	 * The atom h(y, z) uses the outer existential's y. After the rewrite, z is bound by a new
	 * existential directly under the inner negation, still inside the scope of y.
	 */
	@Test
	public void doublyNegatedWhereInConstraintLhs() {
		Constraint cons = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeNegation(
								makeExists(
										makeNegation(
												makeWhere(
														makeAtom(h, 2, false, y, z),
														makeAtom(g, 2, false, z, z),
														z
												)
										),
										y
								)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeNegation(
								makeExists(
										makeNegation(
												makeExists(
														makeConjunction(
																makeAtom(h, 2, false, y, z),
																makeAtom(g, 2, false, z, z)
														),
														z
												)
										),
										y
								)
						)
				),
				makeAtom(r, 1, false, x),
				x
		);

		testExpectedAgainstRewritten(cons, expected);
	}

	/**
	 * On a constraint's right side the split mirrors the rule head with the sides swapped. The
	 * first argument q(x) stays on the right, and the second, g(x), moves into the left
	 * conjunction after p(x).
	 */
	@Test
    public void whereInConstraintBody() {
		Constraint cons = makeConstraint(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeWhere(
								makeAtom(q, 1, false, x),
								makeAtom(g, 1, false, x)
					    ),
						makeAtom(r, 1, false, x)
				),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(g, 1, false, x)
				),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(r, 1, false, x)
				),
				x
		);

        testExpectedAgainstRewritten(cons, expected);
    }

	/**
	 * The where-bound y becomes a constraint variable after x, because g(x, y) now lies on the
	 * left and q(x, y) on the right.
	 */
	@Test
    public void whereInConstraintBody2() {
        Constraint cons = makeConstraint(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeWhere(
								makeAtom(q, 2, false, x, y),
								makeAtom(g, 2, false, x, y),
								y
						),
						makeAtom(r, 1, false, x)),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(g, 2, false, x, y)
				),
				makeConjunction(
						makeAtom(q, 2, false, x, y),
						makeAtom(r, 1, false, x)
				),
				x, y
		);

        testExpectedAgainstRewritten(cons, expected);
    }

	/**
	 * The existential on the moved argument is dropped, so i becomes a constraint variable with x
	 * and y. The existential on z stays and now wraps the whole right conjunction.
	 */
	@Test
	public void whereInConstraintBody3() {
		Constraint cons = makeConstraint(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeWhere(
								makeExists(makeAtom(q, 3, false, x, y, z), z),
								makeExists(makeAtom(g, 3, false, x, y, i), i),
								y
						),
						makeAtom(r, 1, false, x)
				),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(g, 3, false, x, y, i)
				),
				makeExists(
						makeConjunction(
								makeAtom(q, 3, false, x, y, z),
								makeAtom(r, 1, false, x)
						),
						z
				),
				x, y, i
		);

		testExpectedAgainstRewritten(cons, expected);
	}

	/**
	 * A where directly under a negation on the right side is not split across the sides. It
	 * becomes an existential conjunction on y inside the negation.
	 */
	@Test
	public void negatedWhereInConstraintRhs() {
		Constraint cons = makeConstraint(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeNegation(
								makeWhere(
										makeAtom(q, 2, false, x, y),
										makeAtom(g, 2, false, x, y),
										y
								)
						),
						makeAtom(r, 1, false, x)
				),
				x
		);

		Constraint expected = makeConstraint(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(q, 2, false, x, y),
												makeAtom(g, 2, false, x, y)
										),
										y
								)
						),
						makeAtom(r, 1, false, x)
				),
				x
		);

		testExpectedAgainstRewritten(cons, expected);
	}

	/**
	 * As in the previous test, but the argument existentials z and i are merged with the
	 * where-bound y into one existential inside the negation.
	 */
	@Test
	public void negatedWhereInConstraintRhs2() {
		Constraint cons = makeConstraint(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeNegation(
								makeWhere(
										makeExists(makeAtom(q, 3, false, x, y, z), z),
										makeExists(makeAtom(g, 3, false, x, y, i), i),
										y
								)
						),
						makeAtom(r, 1, false, x)
				),
				x
		);

		Constraint expected = makeConstraint(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(q, 3, false, x, y, z),
												makeAtom(g, 3, false, x, y, i)
										),
										z, i, y
								)
						),
						makeAtom(r, 1, false, x)
				),
				x
		);

		testExpectedAgainstRewritten(cons, expected);
	}

	/**
	 * Here the where sits under an existential on y inside the negation, yet its condition g(z) is
	 * still moved to the left side and z becomes a constraint variable. q(x, z) stays under the
	 * existential on y and the negation.
	 */
	@Test
	public void negatedWhereInConstraintRhs3() {
		Constraint cons = makeConstraint(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeNegation(
								makeExists(
										makeWhere(
												makeAtom(q, 2, false, x, z),
												makeAtom(g, 1, false, z),
												z
										),
										y
								)
						),
						makeAtom(r, 1, false, x)
				),
				x
		);

		Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(g, 1, false, z)
				),
				makeConjunction(
						makeNegation(
								makeExists(
										makeAtom(q, 2, false, x, z),
										y
								)
						),
						makeAtom(r, 1, false, x)
				),
				x, z
		);

		testExpectedAgainstRewritten(cons, expected);
	}

	/**
	 * The local Rule named r shadows the string field r, so the predicate name is reached as
	 * TestWhereRewrite.r. A where without variables in the body flattens into the body conjunction
	 * with no existential.
	 */
	@Test
	public void simpleWhereInRuleBody() {
		Rule r = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeWhere(
								makeAtom(TestWhereRewrite.r, 1, false, x),
								makeAtom(g, 1, false, x)
						)
				),
				x
		);

		Rule expectedRule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeAtom(TestWhereRewrite.r, 1, false, x),
						makeAtom(g, 1, false, x)
				),
				x
		);

		testExpectedAgainstRewritten(r, expectedRule);
	}

	/**
	 * A body that is only a variable-free where becomes a plain conjunction of its two arguments.
	 */
	@Test
    public void onlyWhereInRuleBody() {
        Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeWhere(
						makeAtom(r, 1, false, x),
						makeAtom(g, 1, false, x)
				),
				x
		);

        Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(r, 1, false, x),
						makeAtom(g, 1, false, x)
				),
				x
		);

        testExpectedAgainstRewritten(rule, expected);
    }

	/**
	 * A where without its own variables whose first argument carries an existential still lifts y
	 * over the whole body conjunction, including q(x) and g(x).
	 */
	@Test
	public void whereInRuleBodyWithWhereFormulaVar() {
		Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeWhere(
								makeExists(
										makeAtom(r, 2, false, x, y),
										y
								),
								makeAtom(g, 1, false, x)
						)
				),
				x
		);

		Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeExists(
						makeConjunction(
								makeAtom(q, 1, false, x),
								makeAtom(r, 2, false, x, y),
								makeAtom(g, 1, false, x)
						),
						y
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

    /**
     * The left-side counterpart of the variable-free body case: r and g join p in the left
     * conjunction.
     */
    @Test
    public void simpleWhereInConstraintLhs() {
        Constraint cons = makeConstraint(makeConjunction(
						makeAtom(p, 1, false, x),
						makeWhere(
								makeAtom(r, 1, false, x),
								makeAtom(g, 1, false, x)
						)
				),
				makeAtom(q, 1, false, x),
				x
		);

        Constraint expected = makeConstraint(
				makeConjunction(
						makeAtom(p, 1, false, x),
						makeAtom(r, 1, false, x),
						makeAtom(g, 1, false, x)
				),
				makeAtom(q, 1, false, x),
				x
		);

        testExpectedAgainstRewritten(cons, expected);
    }

    /**
     * The constraint has an empty left conjunction and no constraint variables. The variable-free
     * where deep inside the negated existential flattens into its enclosing conjunction, and the
     * existential on x and y is kept unchanged.
     */
    @Test
    public void negatedConstraint() {
        Constraint cons = makeConstraint(
				makeConjunction(),
				makeNegation(
						makeExists(
								makeConjunction(
										makeAtom(p, 1, false, x),
										makeAtom(q, 1, false, y),
										makeWhere(
												makeAtom(h, 2, false, x, y),
												makeAtom(g, 2, false, x, y)
										)
								),
								x, y
						)
				)
		);

        Constraint expected = makeConstraint(
				makeConjunction(),
				makeNegation(
						makeExists(
								makeConjunction(
										makeAtom(p, 1, false, x),
										makeAtom(q, 1, false, y),
										makeAtom(h, 2, false, x, y),
										makeAtom(g, 2, false, x, y)
								),
								x, y
						)
				)
		);

        testExpectedAgainstRewritten(cons, expected);
    }

	/**
	 * The where-bound y becomes an existential over the merged body conjunction of q, r and g, and
	 * x stays the only rule variable.
	 */
	@Test
	public void whereInRuleBodyWithWhereVar() {
		Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeWhere(
								makeAtom(r, 2, false, x, y),
								makeAtom(g, 2, false, x, y),
								y
						)
				),
				x
		);

		Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeExists(
						makeConjunction(
								makeAtom(q, 1, false, x),
								makeAtom(r, 2, false, x, y),
								makeAtom(g, 2, false, x, y)
						),
						y
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}

	/**
	 * A where inside the conjunction under a negated existential flattens into that conjunction.
	 * z, i and j join y in the existing existential instead of creating a new one.
	 */
	@Test
	public void negatedWhereInRuleBody2() {
		Rule rule = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(g, 2, false, x, y),
												makeWhere(
														makeExists(
																makeAtom(r, 3, false, x, i, z),
																i
														),
														makeExists(
																makeAtom(g, 2, false, z, j),
																j
														),
														z
												)
										),
										y
								)
						)
				),
				x
		);

		Rule expected = makeRule(
				makeAtom(p, 1, false, x),
				makeConjunction(
						makeAtom(q, 1, false, x),
						makeNegation(
								makeExists(
										makeConjunction(
												makeAtom(g, 2, false, x, y),
												makeAtom(r, 3, false, x, i, z),
												makeAtom(g, 2, false, z, j)
										),
										i, j, z, y
								)
						)
				),
				x
		);

		testExpectedAgainstRewritten(rule, expected);
	}
}
