/*
 * Compiles small programs with Utils.compile, looks up one predicate by name with pred, asserts
 * the lookup found it and then checks its isOneToOne flag. Only the ref-mode form a(x),
 * a:name(x:s) -> string(s) is expected to be one-to-one. A top type, a subtype, a functional
 * a:name[x] = s and that functional predicate used as a:name(x:_) in a rule body are all expected
 * not to be.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;

import org.junit.Test;

import static com.dalbelix.compiler.Utils.*;
import static org.junit.Assert.*;

public class TestOneToOne {
    @Test
    public void simpleToptype() {
	Program p = compile("a(x) -> .");
	Option<Predicate> optA = pred(p, "a");

	assertTrue(optA.isSome());
	assertFalse(optA.unwrap().isOneToOne());
    }
    
    @Test
    public void simpleSubtype2() {
	Program p = compile("a(x) -> . b(x) -> a(x).");
	Option<Predicate> optB = pred(p, "b");

	assertTrue(optB.isSome());
	assertFalse(optB.unwrap().isOneToOne());
    }

    @Test
    public void simpleRefMode() {
	Program p = compile("a(x), a:name(x:s) -> string(s).");
	Option<Predicate> optName = pred(p, "a:name");

	assertTrue(optName.isSome());
	assertTrue(optName.unwrap().isOneToOne());
    }

    @Test
    public void simpleFunctionalPredicate() {
	Program p = compile("a(x) -> .a:name[x] = s -> a(x), string(s).");
	Option<Predicate> optName = pred(p, "a:name");

	assertTrue(optName.isSome());
	assertFalse(optName.unwrap().isOneToOne());
    }

    @Test
    public void simpleUseDoesNotMakeOneToOne() {
	Program p = compile(
          "a(x) -> .a:name[x] = s -> a(x), string(s)." +
          "b(x) <- a:name(x:_)."
        );
	Option<Predicate> optName = pred(p, "a:name");

	assertTrue(optName.isSome());
	assertFalse(optName.unwrap().isOneToOne());
    }

}
