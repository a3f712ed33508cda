/*
 * A resolved variable declaration that reports use in a rule body only. copyForNewScope keeps the
 * name and predicate, rebinds the scope, and returns the same subtype.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.Scope;

public class ResolvedBodyVarDecl extends ResolvedVarDecl {

    public ResolvedBodyVarDecl(String name, Scope scope, Predicate p) {
        super(name, scope, p);
    }

    @Override
    public ResolvedBodyVarDecl copyForNewScope(Scope scope) {
        return new ResolvedBodyVarDecl(getName(), scope, _predicate);
    }

    @Override
    public boolean hasHeadUse() {
        return false;
    }

    @Override
    public boolean hasBodyUse() {
        return true;
    }

}
