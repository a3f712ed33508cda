package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;

/**
 * Pulse delta insertion rewrite<p>
 * 
 * See {@link ASTNode#insertPulseDelta}
 */
public enum PulseDeltaInsertionRewrite implements Rewrite {
    INSTANCE;

    @Override
    public ASTNode apply(ASTNode node) {
        // The node does all the work; this enum only fits it to the Rewrite interface.
        return node.insertPulseDelta();
    }
}
