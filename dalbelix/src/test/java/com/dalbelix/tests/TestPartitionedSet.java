/*
 * Drives PartitionedSet through a sequence of merges over four strings and checks, after each
 * step, which elements share an equivalence class. Adding the elements starts each one in its own
 * class. Each mergeClasses call joins the whole classes of its two arguments, so later merges
 * build on earlier ones.
 */
package com.dalbelix.tests;

import com.dalbelix.datastructure.PartitionedSet;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class TestPartitionedSet {

    @Test
    public void testMerging() {
        Collection<String> elements = Arrays.asList("foo", "bar", "baz", "qux");
        PartitionedSet<String> set = new PartitionedSet<String>();
        set.addAll(elements);
        for (String e1 : elements) {
            for (String e2 : elements) {
                if (!e1.equals(e2)) {
                    Assert.assertFalse(set.equivClass(e1).contains(e2));
                } else {
                    Assert.assertTrue(set.equivClass(e1).contains(e2));
                }
            }
        }

        // assertSame compares boxed Integer objects; 4 and 1 lie in the range Java caches, so
        // equal sizes box to the same object.
        Assert.assertSame(set.equivClasses().size(), elements.size());

        // The classes are now {foo, bar}, {baz} and {qux}; the checks below confirm that the merge
        // changed no other class.
        set.mergeClasses("foo", "bar");

        Assert.assertTrue(set.equivClass("foo").contains("bar"));
        Assert.assertTrue(set.equivClass("bar").contains("foo"));
        Assert.assertFalse(set.equivClass("foo").contains("qux"));
        Assert.assertFalse(set.equivClass("foo").contains("baz"));
        Assert.assertFalse(set.equivClass("bar").contains("qux"));
        Assert.assertFalse(set.equivClass("bar").contains("baz"));
        Assert.assertFalse(set.equivClass("baz").contains("foo"));
        Assert.assertFalse(set.equivClass("baz").contains("bar"));
        Assert.assertFalse(set.equivClass("baz").contains("qux"));
        Assert.assertFalse(set.equivClass("qux").contains("foo"));
        Assert.assertFalse(set.equivClass("qux").contains("bar"));
        Assert.assertFalse(set.equivClass("qux").contains("baz"));

        set.mergeClasses("qux", "baz");

        Assert.assertTrue(set.equivClass("qux").contains("baz"));
        Assert.assertTrue(set.equivClass("baz").contains("qux"));
        Assert.assertFalse(set.equivClass("qux").contains("foo"));
        Assert.assertFalse(set.equivClass("qux").contains("bar"));
        Assert.assertFalse(set.equivClass("baz").contains("foo"));
        Assert.assertFalse(set.equivClass("baz").contains("bar"));

        // bar and baz sit in different two-element classes, so this merge joins all four names,
        // including foo and qux, which were never passed together.
        set.mergeClasses("bar", "baz");

        for (String e1 : elements) {
            for (String e2 : elements) {
                Assert.assertTrue(set.equivClass(e1).contains(e2));
            }
        }

        Assert.assertSame(set.equivClasses().size(), 1);
    }
}
