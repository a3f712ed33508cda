/*
 * Collects type constraints that come from rules, keyed by predicate, by delegating to the node's
 * collectRuleConstraints at the given level.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.ASTNode;
import datalog.ast.TypeConstraint;

import java.util.Collection;
import java.util.Map;

public enum CollectRuleConstraints
    implements Collect<Predicate, TypeConstraint>
{
    INSTANCE;

    @Override
    public void apply
        (ASTNode node,
         Map<Predicate, Collection<TypeConstraint>> collection,
         int level)
    {
        // The map must be present and the level must not be negative.
        assert(collection != null);
        assert(level >= 0);

        node.collectRuleConstraints(collection, level);
    }


}
