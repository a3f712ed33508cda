/*
 * Singleton bottom of the arity ordering: every arity contains it, unifying with it yields it, it
 * equals only itself, and it compares below every other arity.
 */
package com.dalbelix.datastructure;

public final class BottomArity extends Arity {
    public static final BottomArity INSTANCE = new BottomArity();

    private BottomArity() { }

    @Override
    public boolean isBottom() { return true; }

    @Override
    public String toString() { return "BottomArity"; }

    @Override
    public int intValue() { return -1; }

    public boolean equals(Object o) { return (o == this); }

    public int compareTo(Arity a) { return (a == this ? 0 : -1); }
}
