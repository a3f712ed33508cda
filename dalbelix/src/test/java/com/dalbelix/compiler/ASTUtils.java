/*
 * Builds datalog AST nodes by hand for compiler tests and asserts that a transformed tree matches
 * an expected one. The factories nest: atoms and equalities go into conjunctions, disjunctions,
 * negations and Exists or Where scopes, which go into a Rule or Constraint, then into a
 * CompilationUnit and a Program. Every scoping node gets its variable declarations from the
 * VarDecl factory of one shared static Program, keyed by name in the order given.
 */
package com.dalbelix.compiler;

import datalog.ast.ASTNode;
import datalog.ast.Clause;
import datalog.ast.CompilationUnit;
import datalog.ast.Conjunction;
import datalog.ast.Constraint;
import datalog.ast.Disjunction;
import datalog.ast.Eq;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.List;
import datalog.ast.Negation;
import datalog.ast.Program;
import datalog.ast.Rule;
import datalog.ast.Scope;
import datalog.ast.SimpleAtom;
import datalog.ast.VarName;
import datalog.ast.Where;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Assert;

public class ASTUtils {

	/**
	 * Assert that the input and expected code are equivalent. For better output
	 * in case of failure, the trees of both are dumped with {@link ASTNode#dumpTree()
	 * dumpTree()} and printed to standard error.
	 */
	public static void compareInputAndExpected(ASTNode input, ASTNode expected) {
		// equivWithVar is evaluated twice: here only to decide whether both trees are dumped to
		// standard error, and again in the assertion that actually fails the test.
		if (!expected.equivWithVar(input)) {
			System.err.println("********* input:\n" + input.dumpTree());
			System.err.println("********* expected:\n" + expected.dumpTree());
		}
		Assert.assertTrue(expected.equivWithVar(input));
	}

	public static CompilationUnit makeCompUnit(Clause... clauses) {
		CompilationUnit cu = new CompilationUnit();
		for (Clause c : clauses) {
			cu.addClause(c);
		}
		return cu;
	}
	
	public static Program makeProgram(CompilationUnit cu) {
		Program p = new Program();
		p.addCompilationUnit(cu);
		return p;
	}

	public static Eq makeEq(Expr lhs, Expr rhs) {
		return new Eq(lhs, rhs);
	}

	public static VarName makeVar(String v) {
		return new VarName(v);
	}

	/**
	 * Each argument string becomes a VarName in the given order, and keys and oneToOne are passed
	 * to SimpleAtom unchanged; for example makeAtom("f", 1, false, "x") yields f with the single
	 * variable argument x.
	 */
	public static SimpleAtom makeAtom(String predName, int keys, boolean oneToOne, String... args) {
		List<Expr> argExprs = new List<>();
		for (String arg : args) {
			argExprs.add(new VarName(arg));
		}
		return new SimpleAtom(argExprs, keys, oneToOne, predName);
	}

	public static SimpleAtom makeAtomWithExprs(String predName, int keys, boolean oneToOne, Expr... args) {
		List<Expr> argExprs = new List<>();
		for (Expr arg : args) {
			argExprs.add(arg);
		}
		return new SimpleAtom(argExprs, keys, oneToOne, predName);
	}

	public static Where makeWhere(Formula formula, Formula condition, String... whereVars) {
		Where where = new Where(formula, condition);
		// The Where node is created first because each VarDecl needs it as its scope; the
		// LinkedHashMap keeps the names in argument order, and a repeated name replaces its
		// earlier entry but keeps its first position.
		Map<String, VarDecl> vardecls = new LinkedHashMap<>();
		for (String var : whereVars) {
			vardecls.put(var, varDecl(var, where));
		}
		where.setVarDecls(vardecls);
		return where;
	}

	public static Exists makeExists(Formula formula, String... eVars) {
		Exists exists = new Exists(formula);
		Map<String, VarDecl> vardecls = new LinkedHashMap<>();
		for (String var : eVars) {
			vardecls.put(var, varDecl(var, exists));
		}
		exists.setVarDecls(vardecls);
		return exists;
	}
	
	public static Negation makeNegation(Formula formula) {
		return new Negation(formula);
	}

	public static Rule makeRule(Formula head, Formula body, String... ruleVars) {
		Rule rule = new Rule(head, body);
		Map<String, VarDecl> vardecls = new LinkedHashMap<>();
		for (String var : ruleVars) {
			vardecls.put(var, varDecl(var, rule));
		}
		rule.setVarDecls(vardecls);
		return rule;
	}

	public static Constraint makeConstraint(Formula lhs, Formula rhs, String... vars) {
		Constraint cons = new Constraint(lhs, rhs);
		Map<String, VarDecl> varDecls = new LinkedHashMap<String, VarDecl>();
		for (String var : vars)
			varDecls.put(var, varDecl(var, cons));
		cons.setVarDecls(varDecls);
		return cons;
	}
	
	public static Conjunction makeConjunction(Formula... conjuncts) {
		Conjunction conj = new Conjunction();
		for (Formula c : conjuncts) {
			conj.addFormula(c);
		}
		return conj;
	}
	
	public static Disjunction makeDisjunction(Formula... disjuncts) {
		Disjunction disj = new Disjunction();
		for (Formula c : disjuncts) {
			disj.addFormula(c);
		}
		return disj;
	}

	/**
	 * Shared by every builder call and only used here for its VarDecl factory; the built trees are
	 * never added to it.
	 */
	private static Program dummyProgram = new Program();

	/**
	 * Return a new VarDecl for the given variable name in the given scope. The
	 * created VarDecl is created using the factory of a dummy program.
	 */
	private static VarDecl varDecl(String name, Scope scope) {
		return dummyProgram.getVarDeclFactory().create(name, scope);
	}
}
