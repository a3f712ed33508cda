/*
 * Static helpers that build sets from collections by union, removal, difference, intersection and
 * mapping, plus brace-wrapped printing. Most set results are read-only Collections.unmodifiableSet
 * wrappers over sets built by HashSet, LinkedHashSet or AdaptiveSet.create. The Modifiable
 * variants return the unwrapped set.
 */
package com.dalbelix.datastructure;

import com.google.common.base.Joiner;
import com.dalbelix.common.Function1;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Collects useful functions on sets.
 */
public final class Sets {

    /**
     * Collects into a HashSet, so duplicates across collections collapse and iteration order is
     * unspecified. An empty cs gives an empty set.
     */
    public static <T> Set<T> unionAllModifiable(Collection<? extends Collection<? extends T>> cs) {
        Set out = new HashSet<T>();
        for (Collection<? extends T> s : cs) {
            out.addAll(s);
        }
        return out;
    }

    /**
     * Called with no arguments, this gives an empty read-only set.
     */
    public static <T> Set<T> union(Collection<? extends T> ... cs) {
        return unionAll(Arrays.asList(cs));
    }

    public static <T> Set<T> unionAll(Collection<? extends Collection<? extends T>> cs) {
        return Collections.unmodifiableSet(unionAllModifiable(cs));
    }

    /**
     * Returns a new set with the elements of {@code xs},
     * with the {@code x} element removed.
     */
    public static <T> Set<T> remove(Collection<? extends T> xs, T x) {
        assert xs != null;
        assert x != null;
        Set<T> tmp = AdaptiveSet.create(xs);
        // Removing an absent x does nothing, so the result then holds the same elements as xs.
        tmp.remove(x);
        return Collections.unmodifiableSet(tmp);
    }

    /**
     * Returns a new set with the elements of {@code xs},
     * with the {@code x} element added.
     */
    public static <T> Set<T> add(Set<? extends T> xs, T x) {
        assert xs != null;
        assert x != null;
        // Goes through the HashSet-based union, so the result's order does not follow xs.
        return union(xs, Collections.singleton(x));
    }

    public static <T> Set<T> difference(Set<T> xs, Set<T> ys) {
        assert xs != null;
        assert ys != null;
        Set<T> tmp = AdaptiveSet.create(xs);
        tmp.removeAll(ys);
        return Collections.unmodifiableSet(tmp);
    }

    /**
     * Returns a new set with the given elements.  Equivalent to, but more
     * convenient than, {@code new HashSet<T>(Arrays.asList(elements))}.
     */
    public static <T> Set<T> fromElements(T... xs) {
        return new HashSet<T>(Arrays.asList(xs));
    }

    public static <T> Set<T> intersectModifiable(Set<T> set1, Set<T> set2) {
        assert set1 != null;
        assert set2 != null;
        // If either set is empty, the result is empty without any iteration.
        if (set1.size()==0||set2.size()==0) {
            return new LinkedHashSet<T>();
        } else {
            // Scanning the smaller set and probing the larger keeps the cost near the smaller
            // size. With equal sizes, say 3 and 3, set2 is scanned. The result follows the scanned
            // set's order.
            boolean set1Smaller = set1.size() < set2.size();
            Set<T> smaller = set1Smaller?set1:set2;
            Set<T> larger = set1Smaller?set2:set1;
            Set<T> result = new LinkedHashSet<T>();
            for (T t:smaller) if (larger.contains(t)) result.add(t);
            return result;
        }
    }

    public static <T> Set<T> intersect(Set<T> s1, Set<T> s2) {
        return Collections.unmodifiableSet(intersectModifiable(s1, s2));
    }

    public static <T> Optional<Set<T>> intersect(Collection<Set<T>> c) {
        assert c != null;
        // An empty collection gives an empty Optional rather than an empty set.
        if (c.isEmpty()) {
            return Optional.empty();
        } else {
            Set<T> result = null;
            for (Set<T> s : c) {
                // The first set seeds the result, and each later set narrows it through intersect.
                // For example, {1,2,3}, {2,3} and {3,4} give {3}. With one set, the result is
                // AdaptiveSet.create's set without the read-only wrapper.
                if (result == null) {
                    result = AdaptiveSet.create(s);
                } else {
                    result = intersect(result, s);
                }
            }
            assert result != null;
            return Optional.of(result);
        }
    }

    public static <T, U> Set<U> mapModifiableResult(Iterable<T> collection, Function1<T, U> fct) {
        assert collection != null;
        assert fct != null;
        Set<U> s = AdaptiveSet.create();
        for (T t : collection) {
            // Equal results from fct collapse, so the output can be smaller than the input.
            s.add(fct.apply(t));
        }
        return s;
    }

    public static <T, U> Set<U> map(Iterable<T> collection, Function1<T, U> fct) {
        return Collections.unmodifiableSet(mapModifiableResult(collection, fct));
    }

    public static <T> String prettyPrint(Set<T> s) {
        StringBuilder sb = new StringBuilder("{");
        // Elements are appended with ", " between them after the opening brace. For example, 1 and
        // 2 print as {1, 2}, and an empty set prints as {}.
        return Joiner.on(", ").appendTo(sb, s)
            .append("}")
            .toString();
    }
}
