package com.dalbelix.compiler.constraints;

/**
 * A variable declaration for the constraint tests that is nothing but a name. It is never a head
 * existential, and two instances are equal only when they are the same instance.
 */
public class MockVarDecl implements AbstractVarDecl<MockVarDecl> {

    private final String name;

    public MockVarDecl(String name) {
        assert name != null;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isHeadExistential() {
        return false;
    }

    public String toString() {
        return name;
    }
}
