/*
 * A resolved variable declaration that reports use in a rule head only. copyForNewScope keeps the
 * name and predicate, rebinds the scope, and returns the same subtype.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.Scope;

public class ResolvedHeadVarDecl extends ResolvedVarDecl {

    public ResolvedHeadVarDecl(String name, Scope scope, Predicate p) {
        super(name, scope, p);
    }

    @Override
    public ResolvedHeadVarDecl copyForNewScope(Scope scope) {
        return new ResolvedHeadVarDecl(getName(), scope, _predicate);
    }

    @Override
    public boolean hasHeadUse() {
        return true;
    }

    @Override
    public boolean hasBodyUse() {
        return false;
    }

}
