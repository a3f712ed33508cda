package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Maps;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Constraint;

import java.util.Collection;
import java.util.Map;

/**
 * This collect produces a map from all the single (unary) atoms that are used
 * in type declarations to their corresponding atom occurrences. These atoms
 * indicate that certain predicates are intended as types and not just unary
 * predicates.
 * <p>
 * 
 * An example of a type declaration:
 * 
 * <pre>
 * Number(a) -> float32(a).
 * </pre>
 * 
 */
public enum TypeDeclarationUsesCollect implements
                                      Collect<Predicate, AbstractAtom> {

  INSTANCE;

  @Override
  public void apply(ASTNode node,
                    Map<Predicate, Collection<AbstractAtom>> map,
                    int level) {
    assert map != null;
    assert level >= 0;

    if (node instanceof AbstractAtom) {
      AbstractAtom atom = (AbstractAtom) node;

      // Only unary atoms with one key, not the head of a type constraint, and inside a Constraint
      // qualify.
      if (atom.arity() == 1 && atom.getKeys() == 1 && !atom.typeConstraintHead()
              && atom.enclosingClause() instanceof Constraint){
          Constraint cons = atom.enclosingConstraint();
      	  // Atoms without a declaration are skipped, since there is no Predicate to key them by.
      	  if (cons.typeDeclaration() && atom.hasDecl()) {
            // Found a single atom t(a) in a type declaration
            // of the form t(a) -> t1(a), t2(a), ..., tn(a).
            Predicate predicate = atom.decl();
            // Every occurrence is added, so one predicate can map to several atoms.
            Maps.collectionAdd(map, predicate, atom);
      
          }
        }
    }
  }
}
