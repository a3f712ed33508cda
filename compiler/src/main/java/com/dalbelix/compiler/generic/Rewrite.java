package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;

/**
 * A tree rewrite.
 * <p>
 * 
 * Implementations of this interface describe a rewrite of an AST by
 * providing a function which rewrites a single AST node.
 */
public interface Rewrite {

  /**
   * Apply this rewrite to an AST node.
   * @param node node to be rewritten
   * @return the result of rewriting the node
   */
  ASTNode<?> apply(ASTNode<?> node);

}
