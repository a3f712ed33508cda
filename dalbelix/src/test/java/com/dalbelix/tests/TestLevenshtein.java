/*
 * Spot-checks LevenshteinDistance on empty strings, single edits, one insertion against one
 * deletion, and a strict case of the triangle inequality.
 */
package com.dalbelix.tests;

import com.dalbelix.datastructure.LevenshteinDistance;

import org.junit.Assert;
import org.junit.Test;

public class TestLevenshtein {

    @Test
    public final void distances() {
        Assert.assertTrue(LevenshteinDistance.INSTANCE.distance("","a") == 1);
        Assert.assertTrue(LevenshteinDistance.INSTANCE.distance("a","b") == 1);
        Assert.assertTrue(LevenshteinDistance.INSTANCE.distance("abc","ab") == LevenshteinDistance.INSTANCE.distance("ac", "abc"));
        // The left side is 5, since the "a" is kept and five letters are inserted; the check is
        // strict, not merely less-or-equal.
        Assert.assertTrue(LevenshteinDistance.INSTANCE.distance("a", "babble") < LevenshteinDistance.INSTANCE.distance("a", "frob") + LevenshteinDistance.INSTANCE.distance("frob", "babble"));
        Assert.assertTrue(LevenshteinDistance.INSTANCE.distance("", "") == 0);
    }

}
