/*
 * Checks the set algebra in NameSets over finite name sets and the co-finite set of all names.
 * Where a result is empty or holds every name, the tests compare by reference and expect the
 * shared FiniteNameSet.EMPTY or CoFiniteNameSet.ALL_NAMES instance back, not merely an equal set.
 * Three small finite sets built once when the class loads are shared by every test.
 */
package com.dalbelix.compiler.passes;

import com.dalbelix.datastructure.CoFiniteNameSet;
import com.dalbelix.datastructure.FiniteNameSet;
import com.dalbelix.datastructure.NameSet;
import com.dalbelix.datastructure.NameSets;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of the {@link NameSet} implementations.
 */
public class TestNameSets {

    static final NameSet setX = FiniteNameSet.create(Collections.singleton("X"));
    static final NameSet setY = FiniteNameSet.create(Collections.singleton("Y"));
    /**
     * The two-element set {X, Y} is built through union, so the unions test also checks the
     * membership of union's result.
     */
    static final NameSet setXY = NameSets.union(setX, setY);

    // difference operations
    @Test public void differences() {
        Assert.assertTrue(FiniteNameSet.EMPTY == NameSets.difference(setX, setX));
        Assert.assertTrue(FiniteNameSet.EMPTY == NameSets.difference(setX, setXY));
        // Removing two names from all names still leaves infinitely many, so the result must not
        // be the empty instance.
        Assert.assertTrue(FiniteNameSet.EMPTY != NameSets.difference(CoFiniteNameSet.ALL_NAMES, setXY));
    }

    // union operations
    @Test public void unions() {
        Assert.assertTrue(CoFiniteNameSet.ALL_NAMES == NameSets.union(CoFiniteNameSet.ALL_NAMES, setX));
        Assert.assertTrue(setXY.contains("X"));
        Assert.assertTrue(setXY.contains("Y"));
        Assert.assertTrue(!setXY.contains("Z"));
        Assert.assertTrue(CoFiniteNameSet.ALL_NAMES == NameSets.union(FiniteNameSet.EMPTY, CoFiniteNameSet.ALL_NAMES));
    }

    // intersection operations
    @Test public void intersections() {
        Assert.assertTrue(NameSets.intersect(CoFiniteNameSet.ALL_NAMES, setX).contains("X"));
        Assert.assertTrue(!NameSets.intersect(CoFiniteNameSet.ALL_NAMES, setX).contains("Y"));
        Assert.assertTrue(FiniteNameSet.EMPTY == NameSets.intersect(setX, setY));
        Assert.assertTrue(FiniteNameSet.EMPTY == NameSets.intersect(FiniteNameSet.EMPTY, CoFiniteNameSet.ALL_NAMES));
    }
    
}
