/*
 * Wraps a formula and an expression in a scoped node: a With when the context lies inside a
 * constraint, and a Conditional otherwise. Subclasses supply applyImpl to finish the node and
 * return it as the resulting expression.
 */
package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;
import datalog.ast.Conditional;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.FormulaOrExpr;
import datalog.ast.Scope;
import datalog.ast.With;

public abstract class CondOrWithCallable
{
    private final FormulaOrExpr _context;
    private final Formula _formula;
    private final Expr _expr;

    public CondOrWithCallable
        (FormulaOrExpr context,
         Formula formula,
         Expr expr)
    {
        assert(context != null);
        assert(formula != null);
        assert(expr != null);

        _context = context;
        _formula = formula;
        _expr = expr;
    }

    public Expr apply()
    {
        // The choice depends only on where the context sits; formula and expression are passed
        // through unchanged.
        if(_context.inConstraint())
            return applyImpl(new With(_formula, _expr));
        else
            return applyImpl(new Conditional(_formula, _expr));
    }

    /**
     * Receives the freshly built With or Conditional, which is both a node and a scope.
     */
    protected abstract <T extends ASTNode & Scope> T applyImpl(T node);
}
