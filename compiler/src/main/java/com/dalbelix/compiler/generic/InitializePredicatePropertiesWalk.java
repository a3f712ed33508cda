/*
 * Walk that initializes predicate properties on compilation units that are not quoted; unlike the
 * default-properties walk, it does nothing for Program nodes.
 */
package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;
import datalog.ast.CompilationUnit;
import datalog.ast.QuotedCompilationUnit;

public enum InitializePredicatePropertiesWalk implements Walk {
  REGULAR {
    @Override
    public <T extends ASTNode> void apply(ASTNode<T> node) {
      if (node instanceof CompilationUnit
          && !(node instanceof QuotedCompilationUnit)) {
        ((CompilationUnit) node).initializePredicateProperties();
      }
    }
  }
}
