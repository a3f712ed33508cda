/*
 * Checks how the compiler treats constraints of the form head -> body as type declarations. Most
 * tests compile a whole program up to RewriteStages.CHECKING and use assertTypeSignature to
 * compare each argument type of a declared predicate against an expected IrEntity. isDeclaration
 * instead only parses one constraint with parseConstraint and asks Constraint.typeDeclaration
 * directly. The helpers share no state, so each test builds its program from scratch.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.inference.IrEntity;
import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.AbstractAtom;
import datalog.ast.Application;
import datalog.ast.Clause;
import datalog.ast.CompilationUnit;
import datalog.ast.Constraint;
import datalog.ast.Eq;
import datalog.ast.Program;

import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

public class TestPredicateDeclarations {

  /**
   * Runs compilation only up to RewriteStages.CHECKING. Taking a CharSequence lets the tests pass
   * their StringBuffer as is.
   */
  private static Program compileThroughChecking(CharSequence code) {
    return Utils.compileToStage(code.toString(), RewriteStages.CHECKING);
  }

  /**
   * These overloads cover one- and two-argument predicates by packing the expected results into a
   * list for the general assertTypeSignature.
   */
  private void assertTypeSignature(Program prog, Predicate p,
                                   InferenceResult argType0) {
    assertTypeSignature(prog, p, Arrays.asList(argType0));
  }

  private void assertTypeSignature(Program prog, Predicate p,
                                   InferenceResult argType0,
                                   InferenceResult argType1) {
    assertTypeSignature(prog, p, Arrays.asList(argType0, argType1));
  }

  /**
   * p is a function written p[x] = y, so key x is argument 0 and value y is argument 1. The
   * expected signature (a, b) shows that y keeps b even though b is declared as a subtype of a.
   */
  @Test
  public void application() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> .\n");
    code.append("b(x) -> a(x).\n");
    code.append("p[x] = y -> a(x), b(y).\n");

    Program prog = compileThroughChecking(code);

    Utils.assertNoProblems(prog);
    Predicate a = Utils.pred(prog, "a").unwrap();
    Predicate b = Utils.pred(prog, "b").unwrap();
    Predicate p = Utils.pred(prog, "p").unwrap();

    assertTypeSignature(prog, p,
                        predType(a),
                        predType(b));
  }

  /**
   * This is the same program as application with the function written y = p[x], so the signature
   * must not depend on which side of the equality the application is on.
   */
  @Test
  public void applicationReverse() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> .\n");
    code.append("b(x) -> a(x).\n");
    code.append("y = p[x] -> a(x), b(y).\n");

    Program prog = compileThroughChecking(code);

    Utils.assertNoProblems(prog);
    Predicate a = Utils.pred(prog, "a").unwrap();
    Predicate b = Utils.pred(prog, "b").unwrap();
    Predicate p = Utils.pred(prog, "p").unwrap();

    assertTypeSignature(prog, p,
                        predType(a),
                        predType(b));
  }

  /**
   * Because this test only parses, no predicate needs to exist; person, region and area are never
   * declared. Accepted forms include an empty body, a body that types only some head variables,
   * extra arithmetic or equality conjuncts, and atoms on constants or on variables absent from the
   * head. Rejected forms include a disjunctive body, a body that types no head variable, a
   * repeated head variable, and a head that adds an equality or repeats the same atom.
   */
  @Test
  public void isDeclaration() {
    assertIsDeclaration("earnings(r, a) -> region(r), int(a).");
    assertIsDeclaration("expenditures(r, a) -> region(r).");
    assertIsDeclaration("expenditures(r, a) -> int(r).");
    assertIsDeclaration("person(x), person:eid(x:id) -> int(id).");
    assertIsDeclaration("region(r) -> area(r).");
    assertIsDeclaration("area(r) -> .");
    assertIsDeclaration("success() -> .");
    assertIsDeclaration("parentof(x, y) -> person(x), 2+2=4.");
    assertIsDeclaration("parentof(x, y) -> person(x), x=y.");
    assertIsDeclaration("parentof(x, y) -> person(x), person(3).");
    assertIsDeclaration("parentof(x, y) -> person(x), person(y), person(z).");

    assertIsNotDeclaration("parentof(x, y) -> person(x); person(y).");
    assertIsNotDeclaration("parentof(x, y) -> person(3).");
    assertIsNotDeclaration("parentof(x, y) -> x=y.");
    assertIsNotDeclaration("earnings(x, x) -> region(x), int(x).");
    assertIsNotDeclaration("parentof(x,y), x=y -> person(x), person(y).");
    assertIsNotDeclaration("parentof(x,y), x=foo[y] -> person(x), person(y).");
    assertIsNotDeclaration("parentof(x, y), parentof(x, y) -> person(x), person(y).");

    // Functional heads count as declarations in either orientation, but not when the key and the
    // value are the same variable.
    assertIsDeclaration("earnings[r] = a -> region(r), int(a).");
    assertIsDeclaration("a = earnings[r] -> region(r), int(a).");

    assertIsNotDeclaration("earnings[x] = x -> region(x), int(x).");
    assertIsNotDeclaration("x = earnings[x] -> region(x), int(x).");
  }


  /**
   * Marking b with lang:isEntity false makes it a non-type, as the isType check confirms. p's
   * second argument y has no atom of its own and gets type a only through the equality x = y.
   */
  @Test
  public void rhsEquality() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> .\n");
    code.append("b(x) -> a(x).\n");
    code.append("lang:isEntity[`b] = false.\n");
    code.append("p(x,y) -> a(x), x = y.\n");

    Program prog = compileThroughChecking(code);

    Utils.assertNoProblems(prog);
    Predicate a = Utils.pred(prog, "a").unwrap();
    Predicate b = Utils.pred(prog, "b").unwrap();
    Predicate p = Utils.pred(prog, "p").unwrap();

    Assert.assertFalse(b.isType());
    Assert.assertEquals(a, p.argType(0).unwrap());
    Assert.assertEquals(a, p.argType(1).unwrap());
  }

  /**
   * a and b are two unrelated top-level types, so each argument of p should carry exactly the type
   * named for it in the body.
   */
  @Test
  public void simple() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> .\n");
    code.append("b(x) -> .\n");
    code.append("p(x,y) -> a(x), b(y).\n");

    Program prog = compileThroughChecking(code);

    Utils.assertNoProblems(prog);
    Predicate a = Utils.pred(prog, "a").unwrap();
    Predicate b = Utils.pred(prog, "b").unwrap();
    Predicate p = Utils.pred(prog, "p").unwrap();

    assertTypeSignature(prog, p,
                        predType(a),
                        predType(b));
  }


  // HELPERS ///////////////////////////////////////////////////////////////////

  private void assertIsDeclaration(String code) {
    Constraint constraint = parseConstraint(code);
    Assert.assertTrue("Expected to be a declaration: " + code,
                      constraint.typeDeclaration());
  }

  private void assertIsNotDeclaration(String code) {
    Constraint constraint = parseConstraint(code);
    Assert.assertFalse("Expected to not be a declaration: " + code,
                       constraint.typeDeclaration());
  }

  /**
   * Unlike assertIsDeclaration, this pair compiles the snippet after a fixed prelude and asks
   * isRealTypeDeclaration of the constraint found for p. The snippet must therefore declare a
   * predicate named p.
   */
  private void assertIsNotRealDeclaration(String code) {
    Constraint constraint = parseConstraintAndEstablishTypes(code);
    Assert.assertTrue("Should not be a real declaration: " + code,
                      !constraint.isRealTypeDeclaration());
  }

  private void assertIsRealDeclaration(String code) {
    Constraint constraint = parseConstraintAndEstablishTypes(code);
    Assert.assertTrue("Should be a real declaration: " + code,
                      constraint.isRealTypeDeclaration());
  }

  private void assertTypeSignature(Program prog, Predicate p,
                                   List<InferenceResult> argTypes) {
    // The arity check runs before any argType lookup, so an expectation list of the wrong length
    // fails with a count mismatch.
    Assert.assertTrue(
        "Predicate should have been declared: " + p.getName(),
        prog.hasRealTypeDeclaration(p));
    Assert.assertEquals(p.arity().intValue(), argTypes.size());

    for (int i = 0; i < argTypes.size(); i++) {
      // argType returns an Option, and unwrap assumes every argument has a type.
      // InferenceResults.type wraps the result so it can be compared with the IrEntity values
      // built by predType.
      InferenceResult inferred = InferenceResults.type(p.argType(i).unwrap());
      Assert.assertEquals(argTypes.get(i), inferred);
    }
  }

  /**
   * Parses without compiling, so only name disambiguation runs. The code must hold exactly one
   * clause in one compilation unit, and that clause must be a Constraint or the cast fails.
   */
  private Constraint parseConstraint(String code) {
    Program prog = Utils.parse(code);
    CompilationUtils.disambiguateNames(prog);
    Assert.assertTrue(prog.getNumCompilationUnit() == 1);

    CompilationUnit unit = prog.getCompilationUnit(0);
    Assert.assertTrue(unit.getNumClause() == 1);

    return (Constraint)unit.getClause(0);
  }

  /**
   * The prelude sets up two top-level types, a and b, and a derived predicate q marked as not an
   * entity. The assertions below confirm that split before the snippet is inspected.
   */
  private Constraint parseConstraintAndEstablishTypes(String code) {
    StringBuffer fullCode = new StringBuffer();
    fullCode.append("a(x) -> .\n");
    fullCode.append("b(x) -> .\n");
    fullCode.append("q(x) <- a(x).\n");
    fullCode.append("lang:isEntity[`q] = false.\n");
    fullCode.append(code);

    Program prg =
        Utils.compileToStage(fullCode.toString(), RewriteStages.CHECKING);
    Assert.assertTrue(Utils.pred(prg, "a").unwrap().isType());
    Assert.assertTrue(Utils.pred(prg, "b").unwrap().isType());
    Assert.assertTrue(!Utils.pred(prg, "q").unwrap().isType());

    Assert.assertTrue(prg.getNumCompilationUnit() == 1);
    // Returns the first constraint whose left side is either an atom of p or an equality with an
    // application of p on either side. This finds p(x) as well as both p[x] = y and y = p[x].
    for (Clause clause : prg.getCompilationUnit(0).getClauses()) {
      if (clause instanceof Constraint) {
        Constraint cons = (Constraint)clause;
        if (cons.getLhs() instanceof AbstractAtom) {
          AbstractAtom atom = (AbstractAtom)cons.getLhs();
          if (atom.decl().getName().equals("p")) {
            return cons;
          }
        }
        if (cons.getLhs() instanceof Eq) {
           Eq eq = (Eq)cons.getLhs();
           if (eq.getLhs() instanceof Application &&
               ((Application)eq.getLhs()).decl().getName().equals("p")) {
              return cons;
           }
           if (eq.getRhs() instanceof Application &&
               ((Application)eq.getRhs()).decl().getName().equals("p")) {
              return cons;
           }
        }
      }
    }

    // Assert.fail throws, so the null return is there only because Java requires every path of the
    // method to return a value.
    Assert.fail("Could not find constraint for p");
    return null;
  }

  /**
   * Expected argument types are built as IrEntity values wrapping the predicate, which is the form
   * assertTypeSignature compares against.
   */
  private IrEntity predType(Predicate p) {
    return new IrEntity(p);
  }
}
