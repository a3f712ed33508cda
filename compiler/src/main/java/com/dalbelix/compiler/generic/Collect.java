/*
 * Gathers items from an AST node into collections keyed by K, at a nesting level.
 */
package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;

import java.util.Collection;
import java.util.Map;

public interface Collect<K,V>
{
    public void apply
        (ASTNode node,
         Map<K, Collection<V>> collection,
         int level);
}
