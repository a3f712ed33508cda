/*
 * Exercises exact and approximate lookup in a BKTreeMap keyed by strings under Levenshtein
 * distance, with each map built by chaining add calls onto an empty map.
 */
package com.dalbelix.tests;

import com.dalbelix.datastructure.BKTreeMap;
import com.dalbelix.datastructure.LevenshteinDistance;

import java.util.Map;
import java.util.Optional;

import org.junit.Assert;
import org.junit.Test;

public class TestBKTreeMap {

    @Test
    public void testExact() {
        BKTreeMap<String, Boolean> map = 
            BKTreeMap.<String, Boolean>empty(LevenshteinDistance.INSTANCE)
            .add("bar", true)
            .add("foo", true);
        
        Optional<Boolean> findFoo = map.get("foo");
        Optional<Boolean> findBar = map.get("bar");
        Optional<Boolean> findBaz = map.get("baz");

        Assert.assertTrue(findFoo.isPresent());
        Assert.assertTrue(findBar.isPresent());
        Assert.assertTrue(!findBaz.isPresent());
    }

    @Test
    public void testNear() {
        BKTreeMap<String, Boolean> map = 
            BKTreeMap.<String, Boolean>empty(LevenshteinDistance.INSTANCE)
            .add("bar", true)
            .add("foo", true);

        // The radius-1 query returns inner maps grouped under integer keys; "bar" is one
        // substitution away from "baz" and is expected under key 1, while "foo" is three edits
        // away.
        Map<Integer, Map<String, Boolean>> result = map.get("baz", 1);

        Assert.assertTrue(
            result.get(1).containsKey("bar")
        );
    }

}
