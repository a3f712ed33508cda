/*
 * Collects variable uses keyed by their declarations by delegating to the node's collectVarUses at
 * the given level.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.VarDecl;

import datalog.ast.ASTNode;
import datalog.ast.VarName;

import java.util.Collection;
import java.util.Map;

public enum CollectVarUses
    implements Collect<VarDecl, VarName>
{
    INSTANCE;

    @Override
    public void apply
        (ASTNode node,
         Map<VarDecl, Collection<VarName>> collection,
         int level)
    {
        // The map must be present and the level must not be negative.
        assert(collection != null);
        assert(level >= 0);

        node.collectVarUses(collection, level);
    }


}
