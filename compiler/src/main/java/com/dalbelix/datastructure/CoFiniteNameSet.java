/*
 * Represents a name set by its complement: _set holds the excluded names, and contains is true for
 * every name not in it. ALL_NAMES excludes nothing, and create returns that shared instance
 * whenever the exclusion set is empty. Set algebra works on the exclusions: union intersects them,
 * intersection unites them, and mixing with a FiniteNameSet uses differences. Results that can
 * only hold listed names come back as a FiniteNameSet. equals and hashCode throw, so these sets
 * can't be compared with equals or used as hash keys.
 */
package com.dalbelix.datastructure;

import java.util.Set;

public class CoFiniteNameSet implements NameSet {

    final Set<String> _set;
    public static final CoFiniteNameSet ALL_NAMES = new CoFiniteNameSet(java.util.Collections.<String>emptySet());

    private CoFiniteNameSet(Set<String> s) {
        assert s != null;
        _set = java.util.Collections.unmodifiableSet(AdaptiveSet.create(s));
    }

    public static CoFiniteNameSet create(Set<String> s) {
        assert s != null;
        return s.isEmpty() ? ALL_NAMES : new CoFiniteNameSet(s);
    }

    @Override
    public boolean equals(Object o) {
        throw new RuntimeException("Don't compare NameSets with ./equals");
    }

    @Override
    public int hashCode() {
        throw new RuntimeException("Don't call NameSets.hashCode()");
    }

    @Override
    public boolean contains(String n) {
        assert n != null;
        return !_set.contains(n);
    }

    @Override
    public String toString() {
        return "( VARS \\ " + Sets.prettyPrint(_set) + ")";
    }

    public CoFiniteNameSet union(CoFiniteNameSet s) {
        assert s != null;
        // For example, all-but-{a,b} united with all-but-{b,c} is all-but-{b}.
        return CoFiniteNameSet.create(Sets.intersect(_set, s._set));
    }

    public CoFiniteNameSet union(FiniteNameSet s) {
        assert s != null;
        return CoFiniteNameSet.create(Sets.difference(_set, s.asSet()));
    }

    public CoFiniteNameSet union(NameSet s) {
        assert s != null;
        if (s instanceof CoFiniteNameSet) {
            return this.union((CoFiniteNameSet) s);
        } else if (s instanceof FiniteNameSet) {
            return this.union((FiniteNameSet) s);
        } else {
            throw new RuntimeException("Impossible");
        }
    }

    public CoFiniteNameSet intersect(CoFiniteNameSet s) {
        assert s != null;
        return CoFiniteNameSet.create(Sets.union(_set, s._set));
    }

    public FiniteNameSet intersect(FiniteNameSet s) {
        assert s != null;
        // Only listed names survive, so {a,b} intersected with all-but-{b} gives the finite set
        // {a}.
        return FiniteNameSet.create(Sets.difference(s.asSet(), _set));
    }

    public NameSet intersect(NameSet s) {
        assert s != null;
        if (s instanceof CoFiniteNameSet) {
            return this.intersect((CoFiniteNameSet) s);
        } else if (s instanceof FiniteNameSet) {
            return this.intersect((FiniteNameSet) s);
        } else {
            throw new RuntimeException("Impossible");
        }
    }

    public FiniteNameSet difference(CoFiniteNameSet s) {
        assert s != null;
        // Names excluded by s but not by this, so all-but-{a} minus all-but-{a,b} gives {b}.
        return FiniteNameSet.create(Sets.difference(s._set, _set));
    }

    public CoFiniteNameSet difference(FiniteNameSet s) {
        assert s != null;
        // Removing finite names just adds them to the exclusions: all-but-{a} minus {b} is
        // all-but-{a,b}.
        return CoFiniteNameSet.create(Sets.union(s._set, _set));
    }
}
