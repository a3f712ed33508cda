package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;

/**
 * A passive tree traversal.
 * <p>
 * 
 * This interface can be used to make declarative traversals of an AST.
 */
public interface Walk {
    
    /**
     * Apply this walk to an AST node.
     * @param node node to be visited
     */
    <T extends ASTNode> void apply(ASTNode<T> node);
}
