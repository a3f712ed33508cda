package com.dalbelix.datastructure;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ConcreteArity extends Arity {
    /**
     * One shared instance per value, filled on demand and safe for concurrent callers.
     */
    private static final ConcurrentMap<Integer, ConcreteArity> _cache =
            new ConcurrentHashMap<Integer, ConcreteArity>();

    private final int _arity;

    private ConcreteArity(int a) {
        assert a >= 0;
        _arity = a;
    }

    @Override
    public boolean isConcrete() { return true; }

    /**
     * Returns an instance of type ConcreteArity
     * with the value as inputed. All instances are
     * cached for future use.
     *
     * Requires:
     *  -- arity is a non-negative number.
     *
     * @param arity    Value of the arity.
     * @return Unique instance of ConcreteArity
     *         with the value of arity.
     */
    public static ConcreteArity getInstance(int arity) {
        assert arity >= 0;
        ConcreteArity newArity = new ConcreteArity(arity);
        // When threads race, putIfAbsent makes all callers receive the first stored instance, and
        // the losing allocation is dropped.
        ConcreteArity putArity = _cache.putIfAbsent(arity, newArity);
        if (putArity == null) {
            return newArity;
        }
        return putArity;
    }

    /**
     * Returns an instance of type ConcreteArity
     * with the value as inputed. All instances are
     * cached for future use.
     *
     * Requires:
     *  -- arity is a non-negative number <= Int.MaxValue.
     *
     * @param arity    Long value of the arity.
     * @return Unique instance of ConcreteArity
     *         with the value of arity.
     */
    public static ConcreteArity getInstance(long arity) {
        assert arity >= 0;
        // The range is checked before the narrowing cast.
        assert arity <= Integer.MAX_VALUE;
        return getInstance((int)arity);
    }

    @Override
    public int intValue() { return _arity; }

    @Override
    public String toString() {
        return "ConcreteArity{" + _arity + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ConcreteArity) {
            return _arity == ((ConcreteArity)o).intValue();
        }
        else return false;
    }

    @Override
    public int hashCode() {
        // The hash is the value itself, matching equals, which compares values only.
        return _arity;
    }

    /**
     * Compares by intValue, so bottom (-1) orders below every concrete arity, matching
     * BottomArity.compareTo.
     */
    public int compareTo(Arity a) {
        if (_arity < a.intValue()) {
            return -1;
        }
        else if (_arity > a.intValue()) {
            return 1;
        }
        return 0;
    }
}
