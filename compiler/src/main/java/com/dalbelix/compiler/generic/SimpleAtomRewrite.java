/*
 * Replaces each Atom that has a predicate name with a flatter atom node that carries the same
 * argument list, keys and one-to-one flag. A DiffExpr predicate gives a SimpleDiffAtom, an
 * ImplicitDeltaAtom gives a SimpleImplicitDeltaAtom, a DeltaAtom gives a SimpleDeltaAtom, and any
 * other atom gives a SimpleAtom. The checks run in that order, so the first match wins. Nodes that
 * are not Atoms, and Atoms without a predicate name, are returned unchanged.
 */
package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;
import datalog.ast.Atom;
import datalog.ast.DeltaAtom;
import datalog.ast.DiffExpr;
import datalog.ast.Expr;
import datalog.ast.ImplicitDeltaAtom;
import datalog.ast.SimpleAtom;
import datalog.ast.SimpleDeltaAtom;
import datalog.ast.SimpleDiffAtom;
import datalog.ast.SimpleImplicitDeltaAtom;
import datalog.ast.StagedPredicateName;

/**
 * Transform a DiffExpr to SimpleDiffAtom, a DeltaAtom to either a 
 * SimpleDeltaAtom or a SimpleImplicitDeltaAtom, and all other Atoms with a
 * predicate name to a SimpleAtom.
 * <p>
 */
public enum SimpleAtomRewrite implements Rewrite {
  INSTANCE;

  @Override
  public ASTNode apply(ASTNode node) {
    if( node instanceof Atom ) {
        Atom atom = (Atom) node;
        
        if( atom.predicateName() != null ) {
            Expr expr = atom.getExpr();
            
            if( expr instanceof DiffExpr ) {		
                DiffExpr diffExpr = (DiffExpr) expr;
                Expr lhsExpr = diffExpr.getLhs();
                Expr rhsExpr = diffExpr.getRhs();
                
                SimpleDiffAtom diffAtom = new SimpleDiffAtom(atom.getArgList(), atom.getKeys(), atom.isOneToOne(), atom.predicateName());
                                
                // Each side of the difference records its explicit stage only when that side is a
                // staged predicate name; an unstaged side leaves the new atom's setting for that
                // side untouched.
                if( lhsExpr instanceof StagedPredicateName ) {
                    diffAtom.setLeft(lhsExpr.getExplicitStage());
                }
                
                if( rhsExpr instanceof StagedPredicateName ) {
                    diffAtom.setRight(rhsExpr.getExplicitStage());
                }
                
                return diffAtom;
            }
            
            // This test comes before the DeltaAtom test, so an atom that is an instance of both
            // becomes the implicit form; the base name and delta are carried over.
            if( atom instanceof ImplicitDeltaAtom ) {
                ImplicitDeltaAtom implicitDeltaAtom = (ImplicitDeltaAtom) atom;
                SimpleImplicitDeltaAtom simpleImplicitDeltaAtom = 
                    new SimpleImplicitDeltaAtom(atom.getArgList(), atom.getKeys(), 
                                                atom.isOneToOne(),
                                                implicitDeltaAtom.baseName(),
                                                implicitDeltaAtom.getDelta());
                // The new node takes the source atom's level, which the constructor arguments do
                // not supply.
                simpleImplicitDeltaAtom.setLevelRecursive(implicitDeltaAtom.getLevel());
                return simpleImplicitDeltaAtom;
            }
            
            if( atom instanceof DeltaAtom ) {
                DeltaAtom deltaAtom = (DeltaAtom) atom;
                SimpleDeltaAtom simpleDeltaAtom = 
                    new SimpleDeltaAtom(atom.getArgList(), atom.getKeys(), 
                                        atom.isOneToOne(),
                                        deltaAtom.baseName(),
                                        deltaAtom.getDelta());
                simpleDeltaAtom.setLevelRecursive(deltaAtom.getLevel());
                return simpleDeltaAtom;
            }
            
            SimpleAtom simpleAtom = new SimpleAtom(atom.getArgList(), atom.getKeys(), atom.isOneToOne(), 
                                                   atom.predicateName());
            simpleAtom.setLevelRecursive(atom.getLevel());
            return simpleAtom;
        }
    }
    
    return node;
  }
}
