/*
 * Visits AST nodes and has each one resolve its predicate references against the NameTree given at
 * creation, which is asserted to be non-null.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.datastructure.NameTree;

import datalog.ast.ASTNode;

public class ResolverWalk implements Walk {
    private final NameTree _nameTree;

    private ResolverWalk(NameTree nameTree) {
        assert nameTree != null;
        this._nameTree = nameTree;
    }

    public static ResolverWalk newInstance(NameTree nameTree) {
        return new ResolverWalk(nameTree);
    }

    @Override
    public <T extends ASTNode> void apply(ASTNode<T> node) {
        assert node != null;
        node.resolvePredicates(_nameTree);
    }
}
