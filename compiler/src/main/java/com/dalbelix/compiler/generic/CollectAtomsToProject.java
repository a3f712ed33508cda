/*
 * Collects, by clause, the simple atoms that need projection, by delegating to the node with the
 * given nesting level.
 */
package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;
import datalog.ast.Clause;
import datalog.ast.SimpleAtom;

import java.util.Collection;
import java.util.Map;

public enum CollectAtomsToProject implements Collect<Clause, SimpleAtom>
{
    INSTANCE;

    @Override
    public void apply
        (ASTNode node,
         Map<Clause, Collection<SimpleAtom>> collection,
         int level)
    {
        // Node and map must be present, and the level must not be negative.
        assert(node != null);
        assert(collection != null);
        assert(level >= 0);

        node.collectAtomsForProjection(collection, level);
    }


}
