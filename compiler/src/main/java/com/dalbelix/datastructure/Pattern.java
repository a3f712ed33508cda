package com.dalbelix.datastructure;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@code Pattern} determines what data is considered input data and what
 * data is considered output data, encoding finiteness characteristics.
 * <br><br>
 * Internally, the {@code Pattern} is represented as an array of modes.
 * {@code BOUND} means input data, while {@code FINITE} and {@code UNIQUE}
 * both mean output data with different finiteness properties.  In a way,
 * {@code Pattern} contains {@code Mode} objects in the same way that a
 * {@code List<T>} contains {@code T} objects.
 * <br><br>
 * For instance, one might want to declare the concept:
 *   <pre>parent(x, y) -&gt; string(x), string(y).</pre>
 * as having the pattern:
 *   <pre>create(Mode.BOUND, Mode.FINITE)</pre>
 * Here values for x are chosen, the domain of x is computed by the
 * string(x) function, and the parents of x are found using this pattern.
 * Conversely, the following would be a bad pattern:
 *   <pre>create(Mode.FINITE, Mode.BOUND)</pre>
 * Here values for y are chosen, the domain of y is computed by the
 * string(y) function, and the possible values of x are determined by
 * looking for matching y values in the parent population.  This is bad
 * because the `x` axis has an unbounded domain, so an unbounded number of
 * results would have to be considered.
 * <br><br>
 * On the other hand, note that some functions have a multitude of possible
 * usable patterns.  For instance, the following are both valid:
 *   <pre>create(Mode.BOUND, Mode.BOUND, Mode.UNIQUE);
 *        create(Mode.BOUND, Mode.UNIQUE, Mode.BOUND);</pre>
 */
public class Pattern implements Iterable<Pattern.Mode> {

    /**
     * The mode of a single axis; a {@code Pattern} is a sequence of these.
     */
    public enum Mode {

        /**
         * Input data.
         */
        BOUND,

        /**
         * Output data.  There are a finite number of values attached to the
         * other values bound.
         */
        FINITE,

        /**
         * Output data.  There is at most one value attached to the other
         * values bound.
         */
        UNIQUE,
    }

    /**
     * Stores the array without copying, so every caller must pass an array that nothing else keeps
     * or changes. create copies its argument; allMode and functional build their own.
     */
    private Pattern(Mode... modes) {
        assert modes != null;
        _modes = modes;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (!(o instanceof Pattern)) {
            return false;
        } else {
            Pattern that = (Pattern) o;
            // Patterns are equal only if they have the same length and the same mode at each
            // position. This matches hashCode, which hashes the same array.
            if (_modes.length != that._modes.length) {
                return false;
            } else {
                for (int i = 0; i < _modes.length; i++) {
                    if (_modes[i] != that._modes[i]) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(_modes);
    }

    /**
     * Copies the varargs array, so a caller who later writes into the array it passed cannot
     * change this pattern.
     */
    public static Pattern create(Mode... modes) {
        assert modes != null;
        return new Pattern(Arrays.copyOf(modes, modes.length));
    }

    public static Pattern allMode(int arity, Mode m) {
        assert m != null;
        // An arity of 0 is allowed and gives an empty pattern.
        if (arity < 0) {
            throw new IllegalArgumentException();
        }
        Mode[] modes = new Mode[arity];
        Arrays.fill(modes, m);
        return new Pattern(modes);
    }

    public static Pattern allFinite(int arity) {
        return allMode(arity, Mode.FINITE);
    }

    public static Pattern allBound(int arity) {
        return allMode(arity, Mode.BOUND);
    }

    /**
     * Key positions come first as BOUND, then value positions as UNIQUE. For example,
     * functional(2, 1) gives [BOUND, BOUND, UNIQUE]. If keys + values overflows int, the array
     * allocation throws NegativeArraySizeException.
     */
    public static Pattern functional(int keys, int values) {
        if (keys < 0 || values < 0) {
            throw new IllegalArgumentException();
        }
        Mode[] modes = new Mode[keys + values];
        Arrays.fill(modes, 0, keys, Mode.BOUND);
        Arrays.fill(modes, keys, keys + values, Mode.UNIQUE);
        return new Pattern(modes);
    }

    /**
     * Iteration order is the functional pattern first, then the all-finite one. For example, (1,
     * 1) gives {[BOUND, UNIQUE], [FINITE, FINITE]}. With (0, 0) both patterns are empty and equal,
     * so the set holds one element.
     */
    public static Set<Pattern> finiteFunctional(int keys, int values) {
        return new LinkedHashSet<Pattern>(
            Arrays.asList(functional(keys, values), allFinite(keys + values)));
    }

    /**
     * Both directions of a binary relation: each side determines at most one value of the other.
     */
    public static Set<Pattern> oneToOne() {
        return new LinkedHashSet<Pattern>(Arrays.asList((create(Mode.BOUND,
                    Mode.UNIQUE)), create((Mode.UNIQUE), Mode.BOUND)));
    }

    public static Set<Pattern> finiteOneToOne() {
        // Sized for the two one-to-one patterns plus the all-finite one.
        Set<Pattern> ps = new LinkedHashSet<Pattern>(3);
        ps.addAll(oneToOne());
        ps.add(allFinite(2));
        return ps;
    }

    /**
     * Exactly one UNIQUE position, placed in turn at the last, middle and first axis.
     */
    public static Set<Pattern> ternaryFunctional() {
        return new LinkedHashSet<Pattern>
            (Arrays.asList((create(Mode.BOUND, Mode.BOUND,
                                   Mode.UNIQUE)),
                           (create(Mode.BOUND,
                                   (Mode.UNIQUE), Mode.BOUND)),
                           (create((Mode.UNIQUE), Mode.BOUND,
                                   Mode.BOUND))));
    }

    /**
     * Get the finiteness mode of the argument i, the value of which
      * starts at 0.
     */
    public Mode get(int index) {
        // A negative index throws IllegalArgumentException, but an index past the end throws
        // IndexOutOfBoundsException. Code that catches one of these does not catch the other.
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        if (index >= _modes.length) {
            throw new IndexOutOfBoundsException();
        }
        return _modes[index];
    }

    /**
     * Convenience method to verify that {@code get} returns
     * {@code Mode.BOUND}.  The value of {@code index} space starts at 0.
     */
    public boolean bound(int index) {
        return get(index) == Mode.BOUND;
    }

    /**
     * Returns the number of axis that this {@code Pattern} describes.  Note
     * that this is the same as the number of modes given by {@code iterator()}.
     */
    public int arity() {
        return _modes.length;
    }

    /**
     * Gives an iteration over the modes registered by this {@code Pattern}.  The
     * iteration starts at the first axis (axis 0) and goes up from there.
      * Calling the {@code iterator()} method always causes a fresh array to
      * be allocated.
     */
    @Override
    public Iterator<Mode> iterator() {
        // Iterates over a copy, so _modes cannot be changed through the iterator. The list is
        // fixed-size, so remove() throws UnsupportedOperationException.
        return Arrays.asList(Arrays.copyOf(_modes, _modes.length)).iterator();
    }

    /**
     * Filled by the first call to boundSet(). Later calls return that same set object.
     */
    private Option<Set<Integer>> _boundSetOpt = Option.none();

    /**
     * Returns a set of all axis positions that are {@code BOUND} in this
     * pattern.
     */
    public Set<Integer> boundSet() {
        if (_boundSetOpt.isNone()) {
            // Positions are added in ascending order, and LinkedHashSet keeps that order. For
            // example, [BOUND, FINITE, BOUND] gives {0, 2}. The same set is handed to every later
            // caller, so callers must not modify it.
            Set<Integer> boundSet = new LinkedHashSet<Integer>(_modes.length);
            for (int index = 0; index < _modes.length; index++) {
                if (_modes[index] == Mode.BOUND) {
                    boundSet.add(index);
                }
            }
            _boundSetOpt = Option.some(boundSet);
            return boundSet;
        } else {
            return _boundSetOpt.unwrap();
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(_modes);
    }

    /**
     * Get the finiteness mode set of the argument i, the value of which
     * starts at 0, and for the collection of patterns.
     */
    public static Set<Mode> get(Iterable<Pattern> patterns, int index) {
        // Collects the distinct modes at one position across all patterns. For example,
        // ternaryFunctional() at index 0 gives {BOUND, UNIQUE}. An empty iterable gives an empty
        // set. A pattern with arity <= index makes get(int) throw IndexOutOfBoundsException.
        assert patterns != null;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        Set<Mode> modes = EnumSet.noneOf(Mode.class);
        for (Pattern p: patterns) {
            modes.add(p.get(index));
        }
        return modes;
    }

    private final Mode[] _modes;

}
