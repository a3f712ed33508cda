/*
 * Turns an equality whose one side is a predicate invocation written as an application into an
 * atom, passing the other side to toAtom. Equalities flagged as language compiler options, and
 * every other node, are returned unchanged.
 */
package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;
import datalog.ast.Application;
import datalog.ast.Eq;
import datalog.ast.Formula;

public enum EqToApplicationRewrite implements Rewrite {
    INSTANCE;
    
    public ASTNode apply(ASTNode node) {
        if (node instanceof Eq) {
            Eq eqNode = (Eq)node;
            if (((eqNode.isPredicateInvocation() && eqNode.getLhs() instanceof Application) ||
                 (eqNode.isPredicateInvocationReverse() && eqNode.getRhs() instanceof Application)) &&
                  !eqNode.isLangCompilerOptions()) {
                Formula f = null;
                Application app;
                // When both invocation flags are set, the left-hand form is taken.
                if (eqNode.isPredicateInvocation()) {
                    app = (Application)eqNode.getLhs();
                    f = app.toAtom(eqNode.getRhs());
                }
                else if (eqNode.isPredicateInvocationReverse()) {
                    app = (Application)eqNode.getRhs();
                    f = app.toAtom(eqNode.getLhs());
                }
                return f;
            }
            else {
                return node; 
            }
        }
        else {
            return node;
        }
    }
}
