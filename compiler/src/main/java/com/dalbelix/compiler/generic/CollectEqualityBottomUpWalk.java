/*
 * Walks formulas bottom-up and turns usable equalities into substitutions grouped by scope. An
 * equality is skipped under a disjunction, negation or cases, and also when it is trivial or
 * inconsistent. For two variables, the one declared in the inner scope is mapped to the other. A
 * variable equal to a constant is mapped to that constant. Each substitution's scope comes from
 * maxEnclosingSubstitutionScopeBelow, and mappings that share a scope are merged into one
 * Substitution.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;

import datalog.ast.ASTNode;
import datalog.ast.Constant;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.VarName;

import java.util.LinkedHashMap;
import java.util.Map;

public class CollectEqualityBottomUpWalk implements Walk
{
    /**
     * Keyed by substitution scope in insertion order, so later passes see scopes in the order they
     * were found.
     */
    Map<ASTNode, Substitution> equalities;

    public CollectEqualityBottomUpWalk() {
        equalities = new LinkedHashMap<ASTNode, Substitution>();
    }

    public Map<ASTNode, Substitution> equalities() {
        return equalities;
    }

    @Override
    public <T extends ASTNode> void apply(ASTNode<T> node) {
        assert(node != null);

        boolean print = false;

        // if it involves disjunctive equality, like,
        // P(x), x = 2;
        // ---
        // P(x); P(2)
        // Then we need to make copy of the clause
        if(node.childOfDisjunction()||node.childOfNegation()||node.childOfCases())
            return;

        if(node.isEquality()) {
            Formula eqNode = (Formula) node;
            Expr lhs = eqNode.getEqualityLhs();
            Expr rhs = eqNode.getEqualityRhs();

            // filter out trivial or inconsistent equality (2 = 3)
            if (eqNode.isTrivialEquality())
                return;
            if (eqNode.isInconsistentEquality())
                return;

            if (lhs instanceof VarName) {
                VarName lhsVar = (VarName) lhs;
                VarDecl lhsDecl = lhsVar.decl();
                if (rhs instanceof VarName) {
                    // X,Y variables, distinct
                    // option 1. on which side? (like, X = Y -> Y -> X; or reversely)
                    VarName rhsVar = (VarName) rhs;
                    VarDecl rhsDecl = rhsVar.decl();

                    assert(lhsDecl.scope().enclosedBy(rhsDecl.scope())|| rhsDecl.scope().enclosedBy(lhsDecl.scope()));

                    // When rhs is declared in the inner scope, rhs is replaced by lhs. For
                    // example, with X declared in the clause and Y in an inner exists, X = Y maps
                    // Y to X.
                    if (rhsDecl.scope().enclosedBy(lhsDecl.scope())) {
                        // lhs is outer scope, it is binding,
                        // since the node is an equality, the maxEnclosingSubstitutionScope must be either in(or equal) lhsDecl.scope or in(or equal) rhsDecl.scope
                        ASTNode subScope = eqNode.maxEnclosingSubstitutionScopeBelow(lhsDecl.scope());
                        assert(subScope.enclosedBy(lhsDecl.scope())|| subScope.enclosedBy(rhsDecl.scope()));
                        if(print) {
                            System.err.println(" ******************* node: " + node.pp());
                            System.err.println(" ********* subScope = " + subScope + "(" + subScope.pp() + ")");
                            System.err.println(" *********** rhs scope = " + rhsDecl.scope().pp());
                        }
                        addSubstitution(subScope, rhsVar, lhsVar);
                    } else {
                        // Otherwise lhs is replaced by rhs, with the scope bounded by rhs's
                        // declaration.
                        ASTNode subScope = eqNode.maxEnclosingSubstitutionScopeBelow(rhsDecl.scope());
                        assert(subScope.enclosedBy(lhsDecl.scope())|| subScope.enclosedBy(rhsDecl.scope()));
                        if(print) {
                            System.err.println(" ******************* node: " + node.pp());
                            System.err.println(" ********* subScope = " + subScope + "(" + subScope.pp() + ")");
                            System.err.println("*********** lhs scope = " + lhsDecl.scope().pp());
                        }
                        addSubstitution(subScope, lhsVar, rhsVar);
                    }

                } else if (rhs instanceof Constant) {
                    // X, c distinct
                        ASTNode subScope = eqNode.maxEnclosingSubstitutionScopeBelow(lhsDecl.scope());
                        if(print) {
                            System.err.println(" ******************* node: " + node.pp());
                            System.err.println(" ********* subScope = " + subScope + "(" + subScope.pp() + ")");
                            System.err.println("*********** lhs scope = " + lhsDecl.scope().pp());
                        }
                        assert(subScope.enclosedBy(lhsDecl.scope()));
                        // X = c maps X to c within a scope enclosed by X's declaring scope.
                        addSubstitution(subScope, lhsVar, rhs);
                }
            } else if (rhs instanceof VarName && lhs instanceof Constant) {
                // c, X
                VarName rhsVar = (VarName) rhs;
                VarDecl rhsDecl = rhsVar.decl();
                    ASTNode subScope = eqNode.maxEnclosingSubstitutionScopeBelow(rhsDecl.scope());
                    assert(subScope.enclosedBy(rhsDecl.scope()));
                    if(print) {
                        System.err.println(" ******************* node : " + node.pp());
                        System.err.println(" ********* subScope = " + subScope + "(" + subScope.pp() + ")");
                        System.err.println("*********** rhs scope = " + rhsDecl.scope().pp());
                    }
                    // c = X is handled like X = c. An equality between two constants, or with a
                    // complex expression on either side, adds nothing.
                    addSubstitution(subScope, rhsVar, lhs);
            }
        }
    }

    /**
     * Extends the existing substitution for this scope, or starts an empty one; put is needed only
     * for the new case but harmless otherwise.
     */
    protected void addSubstitution(ASTNode subScope, VarName src, Expr target) {
        Substitution sub = null;
        if(equalities.containsKey(subScope)) {
            sub = equalities.get(subScope);
        } else {
            sub = Substitution.empty(subScope);
        }
        sub.extend(src, target);
        equalities.put(subScope, sub);
    }

    /**
     * Renders each scope and its substitution on its own line inside braces, for debugging.
     */
    public String dumpEqualities() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");

        for (Map.Entry<ASTNode,Substitution> entry : equalities.entrySet()) {
            sb.append("scope=");
            sb.append(entry.getKey());
            sb.append(", ");
            sb.append(entry.getValue().pp());
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }
}
