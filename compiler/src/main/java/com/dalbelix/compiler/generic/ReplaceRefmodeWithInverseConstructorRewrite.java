/*
 * Rewrites each use of a refmode predicate that is not auto-numbered into a use of its inverse
 * constructor. apply passes only AbstractAtom nodes to applyAbstractAtom, and every other node
 * comes back as it is. For a matching atom, a copy is made, the copy's predicate name becomes the
 * constructor's name (keeping any explicit stage), and the copy's first two arguments are swapped.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Atom;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.PredicateName;
import datalog.ast.SimpleAtom;

/**
 * Replace a refmode expression with an inverse constructor with reversed arguments<p>
 */
public enum ReplaceRefmodeWithInverseConstructorRewrite implements Rewrite {
    INSTANCE;

    @Override
    public ASTNode apply(ASTNode node) {
        if (node instanceof AbstractAtom) {
            return applyAbstractAtom((AbstractAtom) node);
        } else {
            return node;
        }
    }

    public Formula applyAbstractAtom(AbstractAtom node) {
        Predicate decl = node.decl();
        if (decl.isRefMode() && !decl.isAutoNumbered()) {
            // The constructor is looked up by name from the atom's own scope level; if none is
            // found the program state is inconsistent, so compilation stops with an internal
            // error.
            Option<Predicate> inverseConstructorOpt = node.lookupPredicate(decl.constructorName(), node.level());
            if (inverseConstructorOpt.isNone()) {
                throw new InternalCompilerException("Cannot find Predicate for inverse constructor of refmode " + decl.getName() + ": " + decl.constructorName());
            }
            Predicate inverseConstructor = inverseConstructorOpt.unwrap();
            AbstractAtom newNode = (AbstractAtom) node.fullCopy();
            if (newNode instanceof SimpleAtom) {
                SimpleAtom simpleAtom = (SimpleAtom) newNode;
                Stage stage = simpleAtom.getExplicitStage();
                // A staged atom keeps its stage in the new name: the constructor's name, then "@",
                // then the stage's string form.
                if (stage != null) {
                    simpleAtom.setName(inverseConstructor.getName() + "@" + stage.toString());
                } else {
                    simpleAtom.setName(inverseConstructor.getName());
                }
            } else if (newNode instanceof Atom) {
                Atom atom = (Atom) newNode;
                Expr predExpr = atom.getExpr();
                if (predExpr instanceof PredicateName) {
                    ((PredicateName) predExpr).setName(inverseConstructor.getName());
                } else {
                    throw new InternalCompilerException("Encountered unexpected expression in atom: " + node.pp());
                }
            }
            // Only positions 0 and 1 trade places, so the atom must have at least two arguments;
            // for example r(x, v) becomes c(v, x).
            Expr arg0 = newNode.getArg(0);
            Expr arg1 = newNode.getArg(1);
            newNode.setArg(arg1, 0);
            newNode.setArg(arg0, 1);
            return newNode;
        } else {
            return node;
        }
    }
}
