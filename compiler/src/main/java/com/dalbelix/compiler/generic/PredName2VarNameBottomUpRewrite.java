package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.PredicateName;
import datalog.ast.StagedExpr;
import datalog.ast.StagedPredicateName;
import datalog.ast.VarName;

/**
 * The parser interprets: foo(...) (resp. foo) as predicate
 * foo, even when there is a variable within scope with name foo. In this
 * rewrite, those instances are changed to the appropriate VarName (resp.
 * VarName/stage) or AST expr.
 */
public enum PredName2VarNameBottomUpRewrite implements Rewrite {
    INSTANCE;

    @Override
    public ASTNode apply(ASTNode node) {
        // Only a PredicateName used as a predicate is a candidate; any other node comes back
        // unchanged.
        if (node instanceof PredicateName) {
            PredicateName pname = (PredicateName) node;
            // Only a PredicateName in predicate position is a candidate.
            if (pname.inPredicatePosition()) {
                boolean isVarName = false;

                // Search the enclosing scopes for the varname.
                int level = pname.level();
                // Only scopes above the node's own level are searched, walking outward while an
                // enclosing clause exists. The first scope that declares the name stops the
                // search, so a variable in scope shadows a predicate of the same name.
                while ((pname.enclosingClause(level + 1) != null)) {
                    level++;
                    Option<VarDecl> declOpt = pname.lookupVarName(pname.getName(), level);
                    if (declOpt.isSome()) {
                        isVarName = true;
                        break;
                    }
                }

                // A corresponding VarName was found.  Rewrite the node.
                if (isVarName) {
                    // A staged name keeps its stage suffix by wrapping the new VarName in a
                    // StagedExpr.
                    if (pname instanceof StagedPredicateName) {
                        // pname is a StagedPredicateName. Change to StagedExpr. 
                        return new StagedExpr(new VarName(pname.getName()), 
                                              ((StagedPredicateName) pname).getStageSuffix());
                    } else {
                        // Change to VarName node.
                        return new VarName(pname.getName());
                    }
                }
            } 

        } 
        return node;
    }
}
