/*
 * Builds source Regions from AST nodes. fromASTNode maps a node's start and end symbols to line
 * and column positions and attaches the node's real file name, if any. union converts every node
 * and merges the results with Region.union.
 */
package com.dalbelix.compiler;

import beaver.Symbol;

import com.dalbelix.common.Position;
import com.dalbelix.common.Region;

import datalog.ast.ASTNode;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Functions for constructing Region instances.
 */
public class Regions {

    public static Region fromASTNode(ASTNode<?> node) {
        return Region.newInstance(
                Position.newInstance(Symbol.getLine(node.getStart()),
                                     Symbol.getColumn(node.getStart())),
                Position.newInstance(Symbol.getLine(node.getEnd()),
                                     Symbol.getColumn(node.getEnd())),
                node.getRealFileName().toOptional());
    }

    public static Region union(Collection<? extends ASTNode<?>> nodes) {
        assert nodes != null;
        // The collection must be non-empty; this is checked only when assertions are enabled.
        assert nodes.size() > 0;

        // The insertion-ordered set drops regions that are equal while keeping first-seen order
        // for Region.union.
        Collection<Region> regions = new LinkedHashSet<Region>();

        for (ASTNode<?> node : nodes) {
            regions.add(fromASTNode(node));
        }

        return Region.union(regions);
    }

}
