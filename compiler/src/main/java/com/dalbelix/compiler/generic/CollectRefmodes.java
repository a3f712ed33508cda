/*
 * Collects refmode predicates keyed by predicate by delegating to the node's collectRefmodes at
 * the given level.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.ASTNode;

import java.util.Collection;
import java.util.Map;

public enum CollectRefmodes
    implements Collect<Predicate, Predicate>
{
    INSTANCE;

    @Override
    public void apply
        (ASTNode node,
         Map<Predicate, Collection<Predicate>> collection,
         int level)
    {
        // The map must be present and the level must not be negative.
        assert(collection != null);
        assert(level >= 0);

        node.collectRefmodes(collection, level);
    }


}
