/*
 * Walk that asks each compilation unit that is not quoted, and the Program node, to initialize
 * default predicate properties; quoted compilation units are skipped.
 */
package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;
import datalog.ast.CompilationUnit;
import datalog.ast.Program;
import datalog.ast.QuotedCompilationUnit;

public enum InitializeDefaultPredicatePropertiesWalk implements Walk {
  REGULAR {
    @Override
    public <T extends ASTNode> void apply(ASTNode<T> node) {
      if (node instanceof CompilationUnit
          && !(node instanceof QuotedCompilationUnit)) {
        ((CompilationUnit) node).initializeDefaultPredicateProperties();
      } else if (node instanceof Program) {
        ((Program) node).initializeDefaultPredicateProperties();
      }
    }
  }
}
