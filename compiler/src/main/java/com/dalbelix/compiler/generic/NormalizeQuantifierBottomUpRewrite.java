package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.Clause;
import datalog.ast.CompositeFormula;
import datalog.ast.Conjunction;
import datalog.ast.Exists;
import datalog.ast.Formula;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Simplifies quantifiers Merges nested quantifiers of the same type and move
 * existentials to the top (i.e. into the conjunction)
 */
public enum NormalizeQuantifierBottomUpRewrite implements Rewrite {
  INSTANCE;

  // >>> Rewrite Interface
  @Override
  public ASTNode apply(ASTNode node) {
    if (node instanceof Conjunction) {
      return applyConjunction((Conjunction) node);
    } else if (node instanceof Exists) {
      return applyExists((Exists) node);
    } else if (node instanceof Clause) {
      ((Clause) node).collectVarUses();
    }
    return node;
  }
  // <<< END Rewrite Interface

  public Formula applyConjunction(Conjunction conj) {
    // Only a conjunction with a direct Exists child is normalized. Any other conjunction is
    // returned as is.
    if (this.hasExists(conj)) {
      Formula existsNrml = normalizeExists(conj);
      return existsNrml;
    } else {
      return conj;
    }
  }

  /**
   * Normalizing existentials on compositions by swapping embedded existentials
   * with conjunctions ex. \exists x|y.(x \and y) = (\exists x.x) \and (\exists
   * y.y)
   */
  public Formula normalizeExists(CompositeFormula compform) {
    Collection<VarDecl> existsVars = new LinkedList<VarDecl>();
    // Each pass swaps the first Exists child with its body and collects its declarations. The loop
    // ends only when no direct child is an Exists.
    for (Option<Exists> optExists = findFirstExists(compform); optExists
        .isSome(); optExists = findFirstExists(compform)) {
      Exists exists = optExists.unwrap();
      Formula eform = exists.getFormula();

      // Swap exists and formula
      exists.swap(eform);
      existsVars.addAll(exists.getVarDecls());
      // Reset traversal
      compform.resetState();
    }
    // New Exists node on outside
    Exists newExists = new Exists(compform);
    // The collected declarations are moved into the scope of the single new outer Exists.
    newExists
        .setVarDecls(VarDecl.modifyVarDeclsForNewScope(existsVars, newExists));
    return newExists;
  }

  protected boolean hasExists(CompositeFormula compform) {
    for (Formula form : compform.getFormulas()) {
      if (form instanceof Exists) {
        return true;
      }
    }
    return false;
  }

  protected Option<Exists> findFirstExists(CompositeFormula compform) {
    for (Formula form : compform.getFormulas()) {
      if (form instanceof Exists) {
        return Option.some((Exists) form);
      }
    }
    return Option.none();
  }

  public Formula applyExists(Exists node) {
    // Only one level of nesting is merged here, and each moved declaration is rescoped to this
    // node.
    if (node.getFormula() instanceof Exists) {
      Exists existsForm = (Exists) node.getFormula();
      node.setFormula(existsForm.getFormula());
      for (VarDecl nestedVar : existsForm.getVarDecls()) {
        nestedVar.setScope(node);
        node.addVarDecl(nestedVar);
      }
    }

    // An Exists with no declarations is replaced by its body.
    if (node.getVarDecls().isEmpty()) {
      return node.getFormula();
    } else {
      return node;
    }
  }

}
