/*
 * Checks cases formulas for scoping errors and reports them as problems on the offending node. The
 * input and output variable sets must not overlap. In each branch guard, an invocation argument in
 * an iterable position may not be a variable declared inside that branch. Guard variables must be
 * branch-local or inputs, while consequence variables may also be outputs. Cases nested in a guard
 * or consequence are rejected.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.VarDeclMap;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Pattern;

import datalog.ast.ASTNode;
import datalog.ast.Branch;
import datalog.ast.Cases;
import datalog.ast.Constant;
import datalog.ast.Constraint;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.Invocation;
import datalog.ast.VarName;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

// Check the following:

// - cases_in/cases_out are disjoint
// + if a bound parameter of a body atom is iterable, then no existentially
//   quantified variable argument may appear.


public enum CasesValidation implements Walk
{
    INSTANCE;

    /**
     * Decides whether argument i of p can be iterated. Built-in and polymorphic predicates use
     * their binding patterns and count only a FINITE mode. A refmode is iterable only at position
     * 1. Any other predicate is iterable on its key positions.
     */
    private static boolean iterablePosition(int i, Predicate p)
    {
        assert(i >= 0);
        assert(p != null);

        if (p.isBuiltInPredicate() || p.isPolymorphic()) {
            Collection<Pattern> patterns = p.bindingPatterns();
            Set<Pattern.Mode> modes = Pattern.get(patterns, i);
            return modes.contains(Pattern.Mode.FINITE);
        }

        if (p.isRefMode()) {
            // refmode is iterable in last place
            return i == 1;
        }

        // For example, with key arity 2 positions 0 and 1 are iterable, and position 2 is not.
        return i < p.keyArity().intValue();
    }

    @Override
    public <T extends ASTNode> void apply(ASTNode<T> node) {
        assert (node != null);

        if (node instanceof Constraint) {
            Constraint constraint = (Constraint)node;
            // XXX TODO FIXME: Make sure that positivity checking (negative
            // bodies) is carried out for the guards of cases rules.

            // Or should we allow that?
        }
        else if (node instanceof Cases) {
            Cases cases = (Cases)node;

            // Free variables of the input and output lists, kept in order so problems are reported
            // in a stable sequence.
            Set<String> casesInVars = new LinkedHashSet<String>();
            Set<String> casesOutVars = new LinkedHashSet<String>();
            cases.getCasesVars().accumulateFreeVarsFromChild(casesInVars);
            cases.getResVars().accumulateFreeVarsFromChild(casesOutVars);

            for (String v: casesInVars) {
                if (casesOutVars.contains(v)) {
                    cases.problem(ErrorMessages.CASES_IN_OUT_VARIABLE,
                                  v);
                }
            }

            for (Branch branch: cases.getBranchs()) {
                // Only the top-level conjuncts of the guard are inspected, and only those that are
                // invocations.
                for (Formula f: branch.getGuard().conjunctiveChildren()) {
                    if (f instanceof Invocation) {
                        Invocation inv = (Invocation)f;
                        Predicate pred = inv.decl();

                        for (int i = 0; i < pred.arity().intValue(); ++i) {
                            if (iterablePosition(i, pred)) {
                                Option<Expr> optExpr = inv.declArg(i);
                                // A position with no argument is skipped.
                                if (!optExpr.isNone()) {
                                    Expr e = optExpr.unwrap();

                                    if (e instanceof VarName) {
                                        VarName vn = (VarName)e;
                                        // A variable whose declaring scope lies inside the branch
                                        // is existential to that branch.
                                        if (branch.contains(vn.decl().scope().getNode()))
                                        {
                                            branch.problem(
                                                ErrorMessages.CASES_ITERABLE_EXISTENTIAL,
                                                vn.getName());
                                        }
                                    } else if (!(e instanceof Constant)) {
                                        // By this point guard arguments are expected to be only
                                        // variables or constants.
                                        throw new InternalCompilerException(
                                          f, "CasesValidation: didn't expect complex expression.");
                                    }
                                }
                            }
                        }
                    }
                }

                // The branch's own declarations, against which guard and consequence variables are
                // checked below.
                VarDeclMap vds = branch.localVarDeclMap();

                Set<String> fvGuard = new LinkedHashSet<String>();
                branch.getGuard().accumulateFreeVarsFromChild(fvGuard);
                for (String v: fvGuard) {
                    if (!vds.containsKey(v)
                       && !casesInVars.contains(v))
                    {
                        branch.problem(ErrorMessages.CASES_GUARD_VARIABLE,
                                       v);
                    }
                }

                Set<String> fvConseq = new LinkedHashSet<String>();
                branch.getConseq().accumulateFreeVarsFromChild(fvConseq);
                // Unlike the guard, the consequence may also use output variables, since it is
                // where outputs get their values.
                for (String v: fvConseq) {
                    if (!vds.containsKey(v)
                       && !casesInVars.contains(v)
                       && !casesOutVars.contains(v))
                    {
                        branch.problem(ErrorMessages.CASES_CONSEQ_VARIABLE,
                                       v);
                    }
                }

                if (branch.getGuard().hasCases()) {
                    branch.getGuard().problem(ErrorMessages.CASES_NESTED);
                    // Reporting a nested cases ends validation of this node, so later branches go
                    // unchecked.
                    return;
                }

                if (branch.getConseq().hasCases()) {
                    branch.getConseq().problem(ErrorMessages.CASES_NESTED);
                    return;
                }
            }
        }

    }

}
