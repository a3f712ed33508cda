/*
 * Wraps a formula that has implicitly quantified names in an explicit Exists unless its parent is
 * already an Exists, and unwraps an Exists whose body has no such names. A Branch with such names
 * is tested first, so it is returned unchanged even where the Formula rule would otherwise wrap
 * it.
 */
package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;
import datalog.ast.Branch;
import datalog.ast.Exists;
import datalog.ast.Formula;

public enum ImplicitExistentialRewrite implements Rewrite {
  INSTANCE;

  @Override
  public ASTNode apply(ASTNode original) {
    if (original instanceof Branch
        && !((Branch) original).implicitlyQuantifiedNames().isEmpty()) {
      return original;
    }
    if (original instanceof Formula
        && !((Formula) original).implicitlyQuantifiedNames().isEmpty()
        && !(original.getParent() instanceof Exists)) {
      Exists result = new Exists((Formula) original);
      result.setLevel(original.getLevel());
      return result;
    }
    if (original instanceof Exists
        && ((Exists) original).getFormula()
            .implicitlyQuantifiedNames().isEmpty()) {
      return ((Exists) original).getFormula();
    }
    return original;
  }
}
