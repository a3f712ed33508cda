/*
 * Walk that checks the bodies of constraints and negations for forms that negation cannot handle.
 * A body is rejected at once if it needs disjunctive normal form but cannot take it, or if it has
 * cases. Otherwise each invocation among the conjunctive children is scanned at its iterable
 * argument positions. A complex expression in such a position is reported, and so is an
 * existentially quantified variable when the invocation cannot project it away.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.VarDeclMap;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Pattern;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Constant;
import datalog.ast.Constraint;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.Invocation;
import datalog.ast.Negation;
import datalog.ast.VarName;

import java.util.Collection;
import java.util.Set;

public enum NegationValidation implements Walk {
  INSTANCE;

  /**
   * Built-in and polymorphic predicates decide from their binding patterns whether position i
   * allows finite mode. Value-populated refmodes treat only position 1 as iterable. All other
   * predicates treat key positions as iterable, so a key arity of 2 makes positions 0 and 1
   * iterable.
   */
  private static boolean iterablePosition(int i, Predicate p) {
    assert i >= 0;
    assert p != null;
    if (p.isBuiltInPredicate() || p.isPolymorphic()) {
      Collection<Pattern> patterns = p.bindingPatterns();
      Set<Pattern.Mode> modes =
          Pattern.get(patterns, i);
      return modes.contains(Pattern.Mode.FINITE);
    } else if (p.isRefMode() && !p.isAutoNumbered()) {
      // if predicate is a value populated refmode (A(x:y)) only
      // the second arg is iterable
      return (i == 1);
    } else {
      return i < p.keyArity().intValue();
    }
  }

  private static void check(Formula body) {
    assert body != null;
    VarDeclMap existentials;
    // Only variables declared by an Exists at the top of the body count as existentials; any other
    // body gets an empty map, so no variable in it is reported as existential.
    if (body instanceof Exists) {
      existentials = ((Exists) body).localVarDeclMap();
    } else {
      existentials = VarDeclMap.createMap();
    }

    if (body.needsDNF() && !body.canDNF()) {
      body.problem(ErrorMessages.NEGATED_DNF);
      return;
    }

    if (body.hasCases()) {
      body.problem(ErrorMessages.NEGATED_CASES);
      return;
    }

    for (Formula f : body.conjunctiveChildren()) {
      if (f instanceof Invocation) {
        Invocation inv = (Invocation) f;
        Predicate pred = inv.decl();
        for (int i = 0; i < pred.arity().intValue(); i++) {
          if (iterablePosition(i, pred)) {
            Option<Expr> optExpr = inv.declArg(i);
            // Positions with no declared argument are skipped, and constants in iterable positions
            // are accepted.
            if (!optExpr.isNone()) {
              Expr e = optExpr.unwrap();
              // An invocation may project only if it reports mayProject and is either not an atom
              // or an atom that needs projection.
              boolean mayProject = inv.mayProject() &&
                (! (inv instanceof AbstractAtom) ||
                 ((AbstractAtom) inv).needsProjection());
              if (e instanceof VarName) {
                VarName v = (VarName) e;
                if (existentials.containsKey(v.getName())
                    && !mayProject) {
                  inv.problem(ErrorMessages.NEGATED_ITERABLE,
                      "existentially quantified variable '" + v.pp() + "'");
                }
              } else if (!(e instanceof Constant)) {
                inv.problem(ErrorMessages.NEGATED_ITERABLE, "complex expression");
              }
            }
          }
        }
      }
    }
  }

  @Override
  public <T extends ASTNode> void apply(ASTNode<T> node) {
    assert node != null;
    if (node instanceof Constraint) {
      Constraint constr = (Constraint) node;
      check(constr.getRhsNoTransform());
    } else if (node instanceof Negation) {
      Negation negation = (Negation) node;
      // A negation is skipped only when its parent is a Constraint and it is that constraint's
      // conclusion; every other negation has its formula checked.
      if ((!(negation.getParent() instanceof Constraint)
            || !negation.constraintConclusion())) {
        check(negation.getFormulaNoTransform());
      }
    }
  }

}
