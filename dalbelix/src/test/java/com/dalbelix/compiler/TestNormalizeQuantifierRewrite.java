/*
 * Checks the bottom-up quantifier normalization on rules and constraints built with ASTUtils. Each
 * test builds an input node and an expected node, rewrites the input with
 * NormalizeQuantifierBottomUpRewrite.INSTANCE and asserts equivalence through equivWithVar. Taken
 * together, the expectations say three things. Existentials nested in a conjunction are pulled out
 * to wrap the whole conjunction, and directly nested existentials merge into one existential over
 * all their variables. An existential under a negation stays under it, though the negated formula
 * is itself normalized. Heads are normalized like bodies, and the constraint cases only check that
 * already-flat input comes back unchanged.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.generic.NormalizeQuantifierBottomUpRewrite;

import datalog.ast.ASTNode;
import datalog.ast.CompilationUnit;
import datalog.ast.Constraint;
import datalog.ast.Rule;

import org.junit.Test;

import static com.dalbelix.compiler.ASTUtils.*;
import static org.junit.Assert.*;

public class TestNormalizeQuantifierRewrite {

    /**
     * Shared by every test: the node returned by bottomupRewrite replaces input, so the assertion
     * inspects the rewritten tree, with the expected tree as the receiver of equivWithVar.
     */
    protected void testExpectedAgainstRewritten(ASTNode input, ASTNode expected) {
	input = input.bottomupRewrite(NormalizeQuantifierBottomUpRewrite.INSTANCE);
	assertTrue(expected.equivWithVar(input));
    }

    @Test
    public void testSimpleRule() {
	// Baseline: a rule with no quantifier must come out equivalent to an identical copy.
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"), makeAtom("r", 1, false, "x"), "x");
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"), makeAtom("r", 1, false, "x"), "x");

	testExpectedAgainstRewritten(rule, expected);
    }

    @Test
    public void testSimpleRuleWithBodyExists() {
	// An existential that already forms the whole body has nothing to be lifted past, so the
	// expected rule equals the input.
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeExists(makeAtom("r", 2, false, "x", "y"), "y"),
				      "x");
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeExists(makeAtom("r", 2, false, "x", "y"), "y"),
					  "x");

	testExpectedAgainstRewritten(rule, expected);	
    }

    @Test
    public void testSimpleRuleWithHeadExists() {
	CompilationUnit cu = new CompilationUnit();
	// Head counterpart of the previous case: a lone existential head is already normal and is
	// expected unchanged.
	Rule rule = ASTUtils.makeRule(makeExists(makeAtom("q", 2, false, "x", "y"), "y"),
				      makeAtom("r", 2, false, "x", "y"),
				      "x");
	cu.addClause(rule);
	Rule expected = ASTUtils.makeRule(makeExists(makeAtom("q", 2, false, "x", "y"), "y"),
			       		  makeAtom("r", 2, false, "x", "y"),
					  "x");

	testExpectedAgainstRewritten(rule, expected);	

    }

    @Test 
    public void testSimpleRuleWithNegateExists() {
	// The existential sits under a negation inside the conjunction; since not-exists is not
	// exists-not, the expected rule keeps it in place.
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeConjunction(makeAtom("r", 1, false, "x"),
				      		      makeNegation(makeExists(makeAtom("q", 2, false, "x", "y"), "y"))),
				      "x");
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeConjunction(makeAtom("r", 1, false, "x"),
						      	  makeNegation(makeExists(makeAtom("q", 2, false, "x", "y"), "y"))),
				      	  "x");

	testExpectedAgainstRewritten(rule, expected);
    }

    @Test 
    public void testOneExistsInRuleBody() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeConjunction(makeAtom("r", 1, false, "x"),
				      		      makeExists(makeAtom("q", 2, false, "x", "y"), "y")),
				      "x");
	// Worked case: r(x) AND exists y. q(x,y) becomes exists y. (r(x) AND q(x,y)), the quantifier
	// widened to cover the whole conjunction.
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeExists(makeConjunction(makeAtom("r", 1, false, "x"),
						      	  	  makeAtom("q", 2, false, "x", "y")), "y"),
				      	  "x");
	testExpectedAgainstRewritten(rule, expected);
    }

    @Test
    public void testNestedExistsInRuleBody() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeConjunction(makeAtom("r", 1, false, "x"),
				      		      makeExists(makeExists(makeAtom("q", 3, false, "x", "y", "z"), "z"), "y")),
				      "x");
	// Two directly nested existentials, z inside y, collapse into a single one over y and z while
	// being lifted above r(x).
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeExists(makeConjunction(makeAtom("r", 1, false, "x"),
						      	  	  makeAtom("q", 3, false, "x", "y", "z")), "y", "z"),
				      	  "x");
	testExpectedAgainstRewritten(rule, expected);
    }

    @Test 
    public void testDoublyNestedExistsInRuleBody() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeConjunction(makeAtom("r", 1, false, "x"),
				      		      makeExists(makeExists(makeExists(makeAtom("q", 4, false, "x", "y", "z", "i"), "i"), "z"), "y")),
				      "x");
	// Three levels, i inside z inside y, merge the same way into one existential over all three
	// variables.
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeExists(makeConjunction(makeAtom("r", 1, false, "x"),
						      	  	  makeAtom("q", 4, false, "x", "y", "z", "i")), "y", "z", "i"),
				      	  "x");
	testExpectedAgainstRewritten(rule, expected);
    }

    @Test 
    public void testDoublyNestedWithConjunctionInRuleBody() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeConjunction(makeAtom("r", 1, false, "x"),
				      		      	makeExists(makeConjunction(makeAtom("q", 2, false, "x", "y"), 
				      		      				   	   makeExists(makeAtom("q",2, false, "x", "z"), "z")), "y")),
				      "x");
	// The z existential sits in a conjunction that is itself under the y existential; both levels
	// end in one existential over y and z, and the nested conjunctions are expected as one flat
	// conjunction of three atoms.
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeExists(makeConjunction(makeAtom("r", 1, false, "x"),
					  	  		     makeAtom("q", 2, false, "x", "y"),
					  	  		     makeAtom("q", 2, false, "x", "z")
					  	  		     ), "y", "z"),
				 	  "x");
	testExpectedAgainstRewritten(rule, expected);    
    }

    @Test
    public void testDoublyNestedMultiExistsInRuleBody() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeConjunction(makeAtom("r", 1, false, "x"),
				      		      makeExists(makeConjunction(makeAtom("q", 2, false, "x", "y"), 
				      		      				   	 makeExists(makeAtom("q",2, false, "x", "z"), "z"),
				      		      				   	 makeExists(makeAtom("h", 2, false, "x", "i"), "i")), "y")),
				      "x");
	// Two sibling existentials plus the outer one give the variables y, z and i; the expected list
	// is written y, i, z, so matching that list is left to equivWithVar.
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeExists(makeConjunction(makeAtom("r", 1, false, "x"),
						      	  	  	     makeAtom("q", 2, false, "x", "y"),
						      	  	  	     makeAtom("q", 2, false, "x", "z"),
						      	  	  	     makeAtom("h", 2, false, "x", "i")), "y", "i", "z"),
					  "x");
	testExpectedAgainstRewritten(rule, expected);
    }

    @Test
    public void testNestedNegatedExistsInRuleBody() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
    			              makeConjunction(makeAtom("r", 1, false, "x"),
   				      		      	      makeExists(makeNegation(makeExists(makeAtom("q", 3, false, "x", "y", "z"), "z")), "y")),
				      "x");
	// Only the outer y existential is lifted; the z existential stays under the negation together
	// with its atom.
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeExists(makeConjunction(makeAtom("r", 1, false, "x"),
						      	  	  	     makeNegation(makeExists(makeAtom("q", 3, false, "x", "y", "z"), "z"))), "y"),
	   			      	  "x");
	testExpectedAgainstRewritten(rule, expected);						
    }

    @Test
    public void testTopLevelNestedInRuleBody() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeExists(makeExists(makeAtom("r", 3, false, "x", "y", "z"), "z"), "y"),
				      "x");
	// With no conjunction around them, nested existentials forming the body simply merge; here the
	// expected list z, y is written inner to outer, unlike the y, z of the body cases.
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeExists(makeAtom("r", 3, false, "x", "y", "z"), "z", "y"),
					  "x");
	testExpectedAgainstRewritten(rule, expected);					
    }

    @Test
    public void testTopLevelDoublyNestedInRuleBody() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeExists(makeExists(makeExists(makeAtom("r", 4, false, "x", "y", "z", "i"), "i"), "z"), "y"),
				      "x");
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeExists(makeAtom("r", 4, false, "x", "y", "z", "i"), "z", "y", "i"),
					  "x");
	testExpectedAgainstRewritten(rule, expected);
    }

    @Test 
    public void testTopLevelDoublyNestedTwoExistsInRuleBody() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeExists(makeConjunction(makeExists(makeAtom("r", 3, false, "x", "y", "z"), "z"), 
				      			         makeExists(makeAtom("h",2, false, "x", "i"), "i")), "y"),
				      "x");
	// A conjunction of two existentials under a third: all three variables end up on one
	// existential over the flat conjunction of r and h.
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeExists(makeConjunction(makeAtom("r", 3, false, "x", "y", "z"),
					  	  		     makeAtom("h", 2, false, "x", "i")), "z", "y", "i"),
					  "x");
	testExpectedAgainstRewritten(rule, expected);
    }

    @Test
    public void testNegatedNestedExistsInRuleBody() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"), 
				      makeConjunction(makeAtom("r", 1, false, "x"),
				      		      makeNegation(makeExists(makeConjunction(makeAtom("q", 2, false, "x", "y"), 
				      		      					      makeExists(makeAtom("h", 2, false, "x", "z"), "z")), "y"))),
				      "x");
	// Normalization continues below a negation: inside it the h existential merges with y over one
	// flat conjunction, while the negated existential itself stays beside r(x).
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeConjunction(makeAtom("r", 1, false, "x"),
						      	  makeNegation(makeExists(makeConjunction(
						      	  			  makeAtom("q", 2, false, "x", "y"), 
				      		      				  makeAtom("h", 2, false, "x", "z")), "y", "z"))),
					  "x");
	testExpectedAgainstRewritten(rule,expected);			
    }

    @Test
    public void testNegatedNestedExistsInRuleBody2() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"), 
				      makeConjunction(makeAtom("r", 1, false, "x"),
					   	      makeNegation(makeExists(makeExists(makeAtom("h", 3, false, "x", "y", "z"), "z"), "y"))),
				      "x");
	// Nested existentials directly under a negation merge into one, which is still negated.
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeConjunction(makeAtom("r", 1, false, "x"),
						      	  makeNegation(makeExists(makeAtom("h", 3, false, "x", "y", "z"), "z", "y"))),
					  "x");
	testExpectedAgainstRewritten(rule,expected);
    }

    @Test
    public void testNegatedNestedExistsInRuleBody3() {
	Rule rule = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
				      makeConjunction(makeAtom("r", 1, false, "x"),
				      		      makeNegation(makeConjunction(makeAtom("q", 1, false, "x"),
				      		      				   makeExists(makeAtom("r", 2, false, "x", "y"), "y")))),
				      "x");
	// Here the negated formula is a conjunction; its inner existential is lifted to wrap that
	// conjunction, but no further than the negation.
	Rule expected = ASTUtils.makeRule(makeAtom("q", 1, false, "x"),
					  makeConjunction(makeAtom("r", 1, false, "x"),
					      		  makeNegation(makeExists(makeConjunction(makeAtom("q", 1, false, "x"),
					      		      					  makeAtom("r", 2, false, "x", "y")), "y"))),
					  "x");
	testExpectedAgainstRewritten(rule,expected);
    }

    @Test
    public void testNestedExistsInRuleHead() {
	Rule rule = ASTUtils.makeRule(makeExists(makeExists(makeAtom("q", 3, false, "x", "y", "z"), "z"), "y"),
				      makeAtom("r", 1, false, "x"),
				      "x");
	// Head counterpart of the nested-body case: z inside y merges into one existential over y and
	// z.
	Rule expected = ASTUtils.makeRule(makeExists(makeAtom("q", 3, false, "x", "y", "z"), "y", "z"),
					  makeAtom("r", 1, false, "x"),
				      	  	  "x");
	testExpectedAgainstRewritten(rule,expected);
    }

    @Test
    public void testNestedExistsInRuleHead2() {
	Rule rule = ASTUtils.makeRule(makeConjunction(makeAtom("h", 1, false, "x"), makeExists(makeExists(makeAtom("q", 3, false, "x", "y", "z"), "z"), "y")), 
				      makeAtom("r", 1, false, "x"),
				      "x");
	// In the head, h(x) joins the existential's scope just as r(x) does in a body conjunction.
	Rule expected = ASTUtils.makeRule(makeExists(makeConjunction(makeAtom("h", 1, false, "x"), makeAtom("q", 3, false, "x", "y", "z")), "y","z"),
					  makeAtom("r", 1, false, "x"),
				      	   "x");
	testExpectedAgainstRewritten(rule,expected);
    }

    @Test
    public void testSimpleConstraint() {
	// Constraints pass through the same rewrite; with no quantifier the result must match the
	// input.
	Constraint cons = ASTUtils.makeConstraint(makeAtom("p", 1, false, "x"), makeAtom("q", 1, false, "x"), "x");
	Constraint expected = ASTUtils.makeConstraint(makeAtom("p", 1, false, "x"), makeAtom("q", 1, false, "x"), "x");
	testExpectedAgainstRewritten(cons, expected);
    }

    @Test 
    public void testExistsInConstraintRhs() {
	// An existential forming the whole right-hand side is already normal and must survive
	// unchanged.
	Constraint cons = ASTUtils.makeConstraint(makeAtom("p", 1, false, "x"), makeExists(makeAtom("q", 2, false, "x", "y"), "y"), "x");
	Constraint expected = ASTUtils.makeConstraint(makeAtom("p", 1, false, "x"), makeExists(makeAtom("q", 2, false, "x", "y"), "y"), "x");
	testExpectedAgainstRewritten(cons, expected);
    }
}
