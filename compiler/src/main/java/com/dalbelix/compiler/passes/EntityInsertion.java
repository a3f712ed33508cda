package com.dalbelix.compiler.passes;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.generic.NormalizeQuantifierBottomUpRewrite;
import com.dalbelix.compiler.generic.Rewrite;

import datalog.ast.ASTNode;
import datalog.ast.Conjunction;
import datalog.ast.Exists;
import datalog.ast.Formula;
import datalog.ast.Rule;

/**
 * Inserts the necessary entity super types into the corresponding rule heads.
 */
public enum EntityInsertion implements Rewrite {
  INSTANCE;
  

  @Override
  public ASTNode<?> apply(ASTNode<?> node) {
    assert node != null;
    if (node instanceof Rule) {
      Rule r = (Rule) node;
      // Rules that already create their entity, or that insert the supertype themselves, are
      // returned unchanged.
      if (!r.entityCreated() && r.hasSubtypeInsertionWOSupertypeInsertion()) {
        Formula head = r.getHeadNoTransform();
        Conjunction newHead = new Conjunction();
        // we have to insert the supertypes first so that the newly created
        // entity atom appears first in the head
        for (VarDecl vd : r.getVarDecls()) {
          r.insertEntitySupertypes(vd, newHead);
        }
        // Variables declared by a head existential also get their supertype atoms, after the
        // rule-level ones.
        if (head instanceof Exists) {
          Exists existsHead = (Exists) head;
          for (VarDecl vd : existsHead.getVarDecls()) {
            r.insertEntitySupertypes(vd, newHead);
          }
        }
        // now add the original head
        if (head instanceof Conjunction) {
          Conjunction oldHead = (Conjunction) head;
          for (Formula headf : oldHead.conjunctiveChildren()) {
            assert !(headf instanceof Exists) : "Nested existential in rule head";
            newHead.addFormulaNoTransform(headf);
          }
        } else {
          // A non-conjunctive head, including an existential, is added as one conjunct; the
          // quantifier rewrite below then normalizes it.
          newHead.addFormulaNoTransform(head);
        }
        r.setHead(newHead);
        r.bottomupRewrite(NormalizeQuantifierBottomUpRewrite.INSTANCE);
        // Variable uses are collected again because the head was replaced.
        r.collectVarUses();
        return r;
      }
    }
    return node;
  }

}
