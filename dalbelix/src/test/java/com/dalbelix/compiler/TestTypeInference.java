/*
 * Compiles small programs whose rules derive predicates without declaring them, then checks the
 * argument types the compiler inferred through Predicate.argType. Expected types are either the
 * built-in IntType.INSTANCE or a user predicate, sometimes obtained through
 * InferenceResults.type(...).asType(). Each test first requires Utils.assertNoProblems to pass, so
 * a type mismatch is not confused with a compile error.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;

import junit.framework.Assert;

import org.junit.Test;

public class TestTypeInference {

  /**
   * y never appears in an atom, so its int type can come only from x + 1, where a types x as int.
   */
  @Test
  public void addConstants() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> int(x).\n");
    code.append("p(y) <- a(x), y = x + 1.\n");

    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);

    Predicate p = Utils.pred(prg, "p").unwrap();

    Predicate intN = IntType.INSTANCE;

    Assert.assertEquals(intN, p.argType(0).unwrap());
  }

  /**
   * Here y sits inside the sum in 100 = x + y, so its type must be worked out from the arithmetic
   * rather than taken directly from one side of the equality.
   */
  @Test
  public void addConstants2() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> int(x).\n");
    code.append("p(y) <- a(x), 100 = x + y.\n");

    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);

    Predicate p = Utils.pred(prg, "p").unwrap();

    Predicate intN = IntType.INSTANCE;

    Assert.assertEquals(intN, p.argType(0).unwrap());
  }

  /**
   * Both operands are typed int by their atoms, so their sum z should be int as well.
   */
  @Test
  public void addIntInt() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> int(x).\n");
    code.append("b(x) -> int(x).\n");
    code.append("p(z) <- a(x), b(y), z=x+y.\n");

    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);

    Predicate p = Utils.pred(prg, "p").unwrap();
    Predicate intN = IntType.INSTANCE;

    Assert.assertEquals(intN, p.argType(0).unwrap());
  }

  /**
   * z appears in person(z) but is equated with y from female(y). The test expects the narrower
   * female for mother's second argument, and female is also named in lang:entity.
   */
  @Test
  public void equality() {
    StringBuffer code = new StringBuffer();
    code.append("person(x) -> .\n");
    code.append("female(x) -> person(x).\n");
    code.append("lang:entity(`female).\n");
    code.append("mother(x,z) <- \n");
    code.append("  person(x), female(y), person(z),\n");
    code.append("  y = z.\n");

    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);

    Predicate female = Utils.pred(prg, "female").unwrap();
    Predicate mother = Utils.pred(prg, "mother").unwrap();

    Assert.assertEquals(female, mother.argType(1).unwrap());
  }

  /**
   * There are no atoms at all: both argument types come from integer literals, one on each side of
   * an equality.
   */
  @Test
  public void equateConstant() {
    StringBuffer code = new StringBuffer();
    code.append("p(x, y) <- x=10, 11=y.\n");

    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);

    Predicate p = Utils.pred(prg, "p").unwrap();

    Predicate intN = IntType.INSTANCE;

    Assert.assertEquals(intN, p.argType(0).unwrap());
    Assert.assertEquals(intN, p.argType(1).unwrap());
  }

  /**
   * k is bound both by Component:id and by Button, and Button is declared a subtype of Component.
   * Both _filter and _pulse are expected to get Button rather than Component. The derived
   * predicates are looked up under the testBlock: prefix, not the bare names written in the
   * source.
   */
  @Test
  public void precision_LBX1389() {
    StringBuffer code = new StringBuffer();
    code.append("Component(c), Component:id(c:id) -> int(id).\n");
    code.append("Component:viewPath(c; v) -> Component(c), string(v).\n");
    code.append("Button(c) -> Component(c).\n");
    code.append("Button:pulse(b; p) -> Button(b), boolean(p).\n");
    code.append("_filter(k) <- Component:id(k; id), id=0, Button(k).\n");
    code.append("_pulse(k;v) <- Button:pulse(k;v), _filter(k).\n");

    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);

    Option<Predicate> optP = Utils.pred(prg, "Button");
    org.junit.Assert.assertTrue(optP.isSome());
    InferenceResult button = InferenceResults.type(optP.unwrap());

    Option<Predicate> optFilter = Utils.pred(prg, "testBlock:_filter");
    Option<Predicate> optPulse  = Utils.pred(prg, "testBlock:_pulse");
    org.junit.Assert.assertTrue(optFilter.isSome());
    org.junit.Assert.assertTrue(optPulse.isSome());

    org.junit.Assert.assertEquals(optFilter.unwrap().argType(0).unwrap(),
                                  button.asType());
    org.junit.Assert.assertEquals(optPulse.unwrap().argType(0).unwrap(),
                                  button.asType());
  }
  /**
   * The explicit declaration p(x) -> a(x) fixes p's argument to a, even though the only rule
   * derives p from the subtype b.
   */
  @Test
  public void simpleDeclaredType() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> .\n");
    code.append("b(x) -> a(x).\n");
    code.append("p(x) -> a(x).\n");
    code.append("p(x) <- b(x).\n");

    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);

    Predicate a = Utils.pred(prg, "a").unwrap();
    Predicate p = Utils.pred(prg, "p").unwrap();

    org.junit.Assert.assertEquals(a, p.argType(0).unwrap());
  }

  /**
   * p has no declaration, so its type follows from b. The expected result is the supertype a while
   * b is not marked with lang:entity.
   */
  @Test
  public void simpleInferredSubtype() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> .\n");
    code.append("b(x) -> a(x).\n");
    code.append("p(x) <- b(x).\n");
    
    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);
    
    Predicate a = InferenceResults.type(Utils.pred(prg, "a").unwrap()).asType();
    Predicate p  = Utils.pred(prg, "p").unwrap();
    
    org.junit.Assert.assertEquals(a, p.argType(0).unwrap());
  }
  
  /**
   * This is identical to simpleInferredSubtype except for lang:entity(`b), which changes the
   * expected type of p from a to b.
   */
  @Test
  public void simpleInferredSubtypeLangEntity() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> .\n");
    code.append("b(x) -> a(x).\n");
    code.append("p(x) <- b(x).\n");
    code.append("lang:entity(`b).\n");
    
    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);
    
    Option<Predicate> optP1 = Utils.pred(prg, "b");
    org.junit.Assert.assertTrue(optP1.isSome());
    
    Predicate b = InferenceResults.type(optP1.unwrap()).asType();
    Predicate p = Utils.pred(prg, "p").unwrap();
    
    org.junit.Assert.assertEquals(b, p.argType(0).unwrap());
  }
  
  
  /**
   * p copies the top-level type a, so its argument type is a itself.
   */
  @Test
  public void simpleInferredType() {
    StringBuffer code = new StringBuffer();
    code.append("a(x) -> .\n");
    code.append("p(x) <- a(x).\n");
    
    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);
    Option<Predicate> optP1 = Utils.pred(prg, "a");
    org.junit.Assert.assertTrue(optP1.isSome());
    Predicate a = InferenceResults.type(optP1.unwrap()).asType();
    Predicate p = Utils.pred(prg, "p").unwrap();
    
    org.junit.Assert.assertEquals(a, p.argType(0).unwrap());
  }
  
  /**
   * x must appear in both q and r, both of which are int, so the join leaves p typed int.
   */
  @Test
  public void smallIntsJoin() {
    StringBuffer code = new StringBuffer();
    code.append("q(x) -> int(x).\n");
    code.append("r(x) -> int(x).\n");
    code.append("p(x) <- q(x), r(x).\n");
    
    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);

    Predicate p = Utils.pred(prg, "p").unwrap();

    Predicate intN = IntType.INSTANCE;

    Assert.assertEquals(intN, p.argType(0).unwrap());
  }
  
  /**
   * Unlike the other int tests, the expected value is the predicate named int looked up in the
   * compiled program, so the test also requires that lookup to equal what argType returns.
   */
  @Test
  public void smallIntsPassThrough() {
    StringBuffer code = new StringBuffer();
    code.append("q(x) -> int(x).\n");
    code.append("p(x) <- q(x).\n");
    
    Program prg = Utils.compile(code.toString());
    Utils.assertNoProblems(prg);
    
    Predicate p = Utils.pred(prg, "p").unwrap();
    
    Predicate intN = Utils.pred(prg, "int").unwrap();
    
    org.junit.Assert.assertEquals(intN, p.argType(0).unwrap());
    
  }
}
