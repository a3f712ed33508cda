/*
 * Lifts conditional expressions out of atoms, comparisons, binary expressions and applications as
 * a bottom-up rewrite with one shared instance. For a node that reports a conditional, each
 * operand or argument whose conditional() returns one is replaced by that conditional's inner
 * expression. Its condition goes into a list, and its declarations go into an ordered set. Atoms
 * and comparisons are then wrapped in a Where over the conjunction of those conditions. Binary
 * expressions and applications are wrapped in a new Conditional instead, so the condition keeps
 * rising as parents are rewritten. A Conditional whose expression is another Conditional is
 * flattened into one, and all other nodes pass through unchanged.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.VarDecl;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Application;
import datalog.ast.Atom;
import datalog.ast.BinaryExpr;
import datalog.ast.Comparison;
import datalog.ast.Conditional;
import datalog.ast.Conjunction;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.List;
import datalog.ast.Where;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A single-element enum gives one shared instance; no method keeps state between calls.
 */
public enum ConditionalBottomUpRewrite implements Rewrite {
    INSTANCE;
    
    public ASTNode apply(ASTNode node) {
        if (node instanceof Comparison)
            return applyComparison((Comparison)node);
        else if (node instanceof AbstractAtom)
            return applyAtom((AbstractAtom)node);
        else if (node instanceof BinaryExpr)
            return applyBinaryExpr((BinaryExpr)node);
        else if (node instanceof Application)
            return applyApplication((Application)node);
        else if (node instanceof Conditional)
            return applyConditional((Conditional)node);
        else
            return node;
    }
    
    public Formula applyAtom(AbstractAtom node) {
        assert node != null;
        if (!node.hasConditional())
            return node;

        // One list and one set are shared by every operand of this node, so the conjuncts follow
        // argument order.
        List<Formula> conditions = new List<Formula>();
        // The LinkedHashSet keeps declarations in first-seen order and drops a declaration that
        // two arguments both bring.
        Set<VarDecl> conditionalDecls = new LinkedHashSet<VarDecl>();
        List<Expr> args = new List<Expr>();
        for (Expr e : node.getArgs()) {
            args.add(extractCondition(e, conditions, conditionalDecls));
        }
        
        // A fresh argument list is built and installed in one step, rather than editing the old
        // list while iterating over it.
        node.setArgList(args);
        // Only an Atom carries a target expression besides its arguments; its condition is
        // appended after those of the arguments.
        if (node instanceof Atom) {
            Atom atom = (Atom) node; 
            Expr target = extractCondition(atom.getExpr(), conditions,
                    conditionalDecls);
            
            atom.setExpr(target);
        }
        
        // Example: p(a if c1, b if c2) becomes Where(p(a, b), c1 and c2), with the conjuncts in
        // argument order.
        Where w = new Where(node, Conjunction.createFromList(conditions));
        // The gathered declarations are rescoped to the new Where, which now encloses the
        // conditions that use them.
        w.setVarDecls(VarDecl.modifyVarDeclsForNewScope(
                        conditionalDecls, w));
    
        w.setLevel(node.getLevel());
        
        return w;
    }
    
    public Formula applyComparison(Comparison node) {
        assert node != null;
        if (!node.hasConditional())
            return node;

        List<Formula> conditions = new List<Formula>();
        Set<VarDecl> conditionalVars = new LinkedHashSet<VarDecl>();

        // The left operand is extracted before the right, so its condition comes first in the
        // conjunction.
        Expr lhs = extractCondition(node.getLhs(), conditions,
                conditionalVars);
        Expr rhs = extractCondition(node.getRhs(), conditions,
                conditionalVars);

        node.setLhs(lhs);
        node.setRhs(rhs);

        Where w = new Where(node, Conjunction.createFromList(conditions));
        w.setVarDecls(VarDecl.modifyVarDeclsForNewScope(
                        conditionalVars, w));
        w.setLevelRecursive(node.getLevel());

        return w;
    }
    
    public Expr applyBinaryExpr(BinaryExpr node) {
        assert node != null;
        if (!node.hasConditional())
            return node;

        List<Formula> conditions = new List<Formula>();
        Set<VarDecl> conditionalVars = new LinkedHashSet<VarDecl>();

        Expr lhs = extractCondition(node.getLhs(), conditions,
                conditionalVars);
        Expr rhs = extractCondition(node.getRhs(), conditions,
                conditionalVars);

        node.setLhs(lhs);
        node.setRhs(rhs);

        // An expression cannot host a Where, so the conditions stay attached as a Conditional
        // around the rewritten node. A parent visited later lifts it again through
        // extractCondition.
        Conditional cond = new Conditional(Conjunction
                .createFromList(conditions), node);
        cond.setVarDecls(VarDecl.modifyVarDeclsForNewScope(
                        conditionalVars, cond));

        return cond;
    }
    
    public Expr applyApplication(Application app) {
        assert app != null;
        if (!app.hasConditional())
            return app;

        List<Formula> conditions = new List<Formula>();
        Set<VarDecl> conditionalVars = new LinkedHashSet<VarDecl>();
        Expr arg, extractedArg;
        // The index loop with setArg replaces each argument in place on the same application.
        for (int i = 0; i < app.getNumArg(); i++) {
            arg = app.getArg(i);
            extractedArg = extractCondition(arg, conditions, conditionalVars);
            app.setArg(extractedArg, i);
        }

        Conditional cond = new Conditional(Conjunction
                .createFromList(conditions), app);
        cond.setVarDecls(VarDecl.modifyVarDeclsForNewScope(
                        conditionalVars, cond));

        return cond;
    }
    
    public Expr applyConditional(Conditional node) {
        assert node != null;
        if (!node.hasConditional())
            return node;
        
        // The cast relies on hasConditional() meaning that the wrapped expression is itself a
        // Conditional.
        Conditional expr = (Conditional) node.getExpr();
        Expr condExpr = expr.getExpr();
        Formula condForm = expr.getCondition();
        
        // Example: (e if c1) if c2 becomes e if (c1 and c2), with the inner condition placed
        // first.
        Conjunction newCondition = new Conjunction();
        newCondition.addFormula(condForm);
        newCondition.addFormula(node.getCondition());
        
        Conditional newConditional = new Conditional(newCondition, condExpr);
        // The outer declarations come first, then the inner ones, and the set drops any duplicate
        // before both are rescoped to the merged node.
        Collection<VarDecl> varDecls = new LinkedHashSet<VarDecl>();
        varDecls.addAll(node.getVarDecls());
        varDecls.addAll(expr.getVarDecls());
        newConditional.setVarDecls(VarDecl.modifyVarDeclsForNewScope(
                varDecls, newConditional));
        
        return newConditional;
    }
    
    /**
     * Returns e unchanged when it has no conditional. Otherwise it appends the condition and
     * declarations to the caller's collections as a side effect and returns the inner expression.
     */
    private static Expr extractCondition(Expr e, List<Formula> conditions,
                                  Collection<VarDecl> conditionalDecls) {
        assert e != null;
        assert conditions != null;
        assert conditionalDecls != null;
        Conditional cond = e.conditional();
        if (cond == null)
            return e;
        
        conditions.add(cond.getCondition());
        conditionalDecls.addAll(cond.getVarDecls());

        return cond.getExpr();
    }
}
