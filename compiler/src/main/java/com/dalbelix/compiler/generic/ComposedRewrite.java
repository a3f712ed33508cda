/*
 * Chains rewrites in order, each one receiving the node the previous one returned.
 */
package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;

import java.util.Arrays;
import java.util.List;

public class ComposedRewrite implements Rewrite
{
    final List<Rewrite> _rewrites;

    public ComposedRewrite(Rewrite... rewrites)
    {
        assert(rewrites != null);
        assert(rewrites.length > 0);

        // A fixed-size list backed by the given array; at least one rewrite is required.
        _rewrites = Arrays.asList(rewrites);
    }

    @Override
    public ASTNode<?> apply(ASTNode<?> node)
    {
        assert(node != null);

        // The final result may be a node other than the input, so callers must use the returned
        // node.
        ASTNode<?> returnNode = node;

        for(Rewrite r: _rewrites)
            returnNode = r.apply(returnNode);

        return returnNode;
    }
}
