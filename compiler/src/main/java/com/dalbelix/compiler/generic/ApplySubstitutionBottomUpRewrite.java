/*
 * Rewrites formulas bottom-up by applying collected variable substitutions, each limited to its
 * own scope. Atoms and comparisons are substituted, and an equality that becomes trivial is
 * replaced by true. With desugaring on, a comparison is first turned into an atom. Clauses,
 * existentials and branches have their variable declarations re-collected, and unused ones are
 * dropped. An existential left with no declarations is replaced by its body. Case variable lists
 * are rewritten through the substitutions, and _changed records whether any node actually changed
 * so callers can iterate to a fixpoint.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Substitution;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Branch;
import datalog.ast.CaseVarName;
import datalog.ast.Cases;
import datalog.ast.Clause;
import datalog.ast.Comparison;
import datalog.ast.Constant;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.List;
import datalog.ast.SimpleAtom;
import datalog.ast.VarName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ApplySubstitutionBottomUpRewrite implements Rewrite {

    /**
     * The substitutions are copied into a private list at construction; each one is applied only
     * to nodes inside its own scope.
     */
    final Collection<Substitution> _equalities;
    /**
     * When true, every comparison is replaced by its desugared atom before substitution.
     */
    final boolean _desugar;
    /**
     * Set whenever a substitution alters a node or case variable list; nothing in this class
     * clears it, so it reports any change since construction.
     */
    boolean _changed = false;

    public ApplySubstitutionBottomUpRewrite (Collection<Substitution> equalities, boolean desugar) {
       _equalities = new ArrayList<Substitution>();
       _equalities.addAll(equalities);
       _desugar = desugar;
    }

    /**
     * Dispatches on node kind; for clauses, existentials and branches the declaration cleanup runs
     * after substitution has already rewritten their children.
     */
    @Override
    public ASTNode<?> apply(ASTNode<?> node) {
        if (node instanceof AbstractAtom)
            return applyAtom((AbstractAtom)node);
        else if (node instanceof Comparison) {
            Comparison comp = (Comparison)node;
            if (_desugar) {
                SimpleAtom atom = comp.desugar();
                // The atom is swapped into the tree before substituting so that isChildOf sees its
                // real position when checking substitution scopes.
                node.swap(atom);
                return applyAtom(atom);
            } else
                return applyComparison((Comparison)node);
        }
        else if (node instanceof Exists)
            return applyExists((Exists)node);
        else if (node instanceof Cases)
            return applyCases((Cases)node);
        else if (node instanceof Branch)
            return applyBranch((Branch)node);
        else if (node instanceof Clause) {
            // Uses are re-collected first, so declarations whose last use was removed by
            // substitution count as unused and are dropped.
            node.collectVarUses();
            node.removeUnusedVarDecls();
        }

        return node;
    }

    public Formula applyComparison(Comparison node)
    {
        assert(node != null);

        // apply substitutions to children
        for (Substitution substitution : _equalities) {

            ASTNode<?> subScope = substitution.getScope();
            if (node.isChildOf(subScope)) {
                // A deep copy taken before substituting is the only way to tell afterwards whether
                // this substitution changed anything.
                Comparison tmpComp = (Comparison) node.fullCopy();

                node.substitute(substitution);

                if(! tmpComp.equiv(node))
                {
                    _changed = true;
                }
            }
        }

        // drop trivial equality
        if (node.isEquality() && node.isTrivialEquality()) {
            return Formula.getTrue();
        }

        return node;
    }

    public Formula applyAtom(AbstractAtom node)
    {
        assert(node != null);

        // apply substitutions to children
        for (Substitution substitution : _equalities) {

            ASTNode<?> subScope = substitution.getScope();
            if (node.isChildOf(subScope)) {
                AbstractAtom tmpAtom = (AbstractAtom) node.fullCopy();

                node.substitute(substitution);

                if(! tmpAtom.equiv(node))
                {
                    _changed = true;
                }
            }
        }

        // drop trivial equality
        if (node.isEquality() && node.isTrivialEquality()) {
            // Same rule as for comparisons: an atom-form equality such as c = c left after
            // substitution is replaced by true.
            return Formula.getTrue();
        }

        return node;
    }

    public Formula applyExists(Exists node)
    {
        node.collectVarUses();
        node.removeUnusedVarDecls();

        // With every declaration removed, the quantifier binds nothing, so the body replaces it.
        if (node.getVarDecls().size() == 0) {
            return node.getFormula();
        }

        return node;
    }

    /**
     * Builds a new case variable list. A variable in the substitution's domain is replaced by the
     * free variables of its image, so if x and y are listed and x maps to y, only one y remains
     * because the set removes duplicates. A variable outside the domain is kept as is. Any image
     * other than a variable or constant throws.
     */
    private List<CaseVarName> applyCaseVars(Substitution sub, List<CaseVarName> vars) {
        Set<String> newCasesVars = new LinkedHashSet<String>();
        for (CaseVarName v : vars) {
            String vv = v.getName();
            if (sub.inDomain(vv)) {
                Expr e = sub.apply(vv);
                if (e instanceof VarName || e instanceof Constant) {
                    e.accumulateFreeVarsFromChild(newCasesVars);
                } else {
                    throw new InternalCompilerException(
                        "Can only substitute a cases' result variable with another variable or a constant.");
                }
            } else {
                newCasesVars.add(vv);
            }
        }
        List<CaseVarName> newCasesVars2 = new List<CaseVarName>();
        for (String v : newCasesVars) {
            newCasesVars2.add(new CaseVarName(v));
        }
        return newCasesVars2;
    }

    public Formula applyCases(Cases node) {
        // apply substitutions to children
        for (Substitution sub : _equalities) {
            ASTNode<?> subScope = sub.getScope();
            if (node.isChildOf(subScope)) {
                List<CaseVarName> newCasesVars = applyCaseVars(sub, node.getCasesVars());
                List<CaseVarName> newResVars = applyCaseVars(sub, node.getResVars());
                // Change is judged by comparing name lists, since the lists are always rebuilt as
                // new objects.
                if (!caseVarNames(newCasesVars).equals(caseVarNames(node.getCasesVars()))
                    || !caseVarNames(newResVars).equals(caseVarNames(node.getResVars()))) {
                    _changed = true;
                }
                node.setCasesVarList(newCasesVars);
                node.setResVarList(newResVars);
            }
        }
        return node;
    }

    private ArrayList<String> caseVarNames(List<CaseVarName> vars) {
        ArrayList<String> names = new ArrayList<String>();
        for (CaseVarName v : vars) {
            names.add(v.getName());
        }
        return names;
    }

    public Formula applyBranch(Branch node) {
        // remove unused variables
        node.collectVarUses();
        node.removeUnusedVarDecls();
        return node;
    }

    /**
     * Lets a driver repeat the rewrite until a pass reports no change.
     */
    public boolean changed() {
        return _changed;
    }
}
