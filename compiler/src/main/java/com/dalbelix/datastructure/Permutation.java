package com.dalbelix.datastructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An encoding of permutations on finite sets.  Objects of this class
 * do not keep track of what set of object they act on: they represent pure
 * reshuffling recipes.  Internally, a {@code Permutation} object is
 * represented by a list of integers with specific invariants.  List positions
 * are zero-indexed.  Each value must be smaller than the size of the list and
 * greater than or equal to zero.  Because they're all different from each
 * other, every value in the range from zero to size-1 must occur in the list
 * exactly once.  The value {@code mapping[9] = 3}, for example, means "the item
 * number 9 ends up at position 3 after applying the permutation".
 */
public final class Permutation {

    /**
     * Validity is only asserted here; the public factories run validate first and return empty on
     * failure. The array is copied so later writes by the caller do not reach _mapping.
     */
    private Permutation(int[] mapping) {
        assert mapping != null;
        assert validate(mapping);
        int size = mapping.length;
        _mapping = new int[size];
        System.arraycopy(mapping, 0, _mapping, 0, size);
    }

    private static boolean validate(int[] mapping) {
        assert mapping != null;
        int size = mapping.length;
        // There are as many values as slots and each value is in range, so all slots are marked
        // only if no value repeats. For example, [0, 0, 2] leaves seen[1] false.
        boolean[] seen = new boolean[size];
        for (int m : mapping) {
            if (m < 0 || m >= size) {
                return false;
            }
            seen[m] = true;
        }
        for (boolean b : seen) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    public static Permutation identity(int size) {
        assert size >= 0;
        int[] mapping = new int[size];
        for (int m = 0; m < size; m++) {
            mapping[m] = m;
        }
        return new Permutation(mapping);
    }

    public static Optional<Permutation> fromList(List<Integer> mapping) {
        assert mapping != null;
        int size = mapping.size();
        // With assertions off, a null entry makes the unboxing in fromArray(Integer[]) throw
        // NullPointerException.
        return fromArray(mapping.toArray(new Integer[size]));
    }

    public static Optional<Permutation> fromList(int... args) {
        assert args != null;
        return fromArray(args);
    }

    public static Optional<Permutation> fromArray(Integer[] mapping) {
        assert mapping != null;
        int size = mapping.length;
        int[] realMapping = new int[size];
        for (int m = 0; m < size; m++) {
            assert mapping[m] != null;
            realMapping[m] = mapping[m];
        }
        return fromArray(realMapping);
    }

    public static Optional<Permutation> fromArray(int[] mapping) {
        assert mapping != null;
        if (validate(mapping)) {
            return Optional.of(new Permutation(mapping));
        }
        return Optional.empty();
    }

    /**
     * Computes the permutation that moves every element of {@code elements1}
     * to its position in {@code elements2}.  Duplicate elements are rejected.
     *
     * @return The permutation if there is one, {@code Optional.empty()} otherwise.
     */
    public static <T> Optional<Permutation> compute(List<T> elements1,
                                              List<T> elements2) {
        assert elements1 != null;
        assert elements2 != null;
        // Example: elements1 = [a, b, c] and elements2 = [c, a, b] give targetMap {c=0, a=1, b=2}
        // and mapping [1, 2, 0]. Sizes that differ give empty, and so does a duplicate in
        // elements2.
        int size = elements2.size();
        if (elements1.size() != size) {
            return Optional.empty();
        }
        Map<T, Integer> targetMap = new LinkedHashMap<T, Integer>();
        int position = 0;
        for (T element : elements2) {
            assert element != null;
            if (targetMap.containsKey(element)) {
                return Optional.empty();
            }
            targetMap.put(element, position);
            position++;
        }
        int[] mapping = new int[size];
        int position1 = 0;
        for (T element : elements1) {
            assert element != null;
            if (!targetMap.containsKey(element)) {
                return Optional.empty();
            }
            mapping[position1] = targetMap.get(element);
            // Removing the matched entry makes a second occurrence of the same element in
            // elements1 fail the containsKey check, so duplicates in elements1 also give empty.
            targetMap.remove(element);
            position1++;
        }
        return Optional.of(new Permutation(mapping));
    }

    public boolean isIdentity() {
        for (int m = 0; m < _mapping.length; m++) {
            if (_mapping[m] != m) {
                return false;
            }
        }
        return true;
    }

    /**
     * Composes two permutations: the returned permutation has the semantics of
     * applying the first permutation and then the second permutation to
     * a sequence of elements.
     *
     * @return The composed permutation if the sizes of the permutations are
     * the same, {@code Optional.empty()} otherwise.
     */
    public Optional<Permutation> compose(Permutation p) {
        assert p != null;
        int size = p.size();
        if (size() == size) {
            int[] mapping = new int[size];
            for (int m = 0; m < size; m++) {
                // Item m first moves to _mapping[m], then p moves it on. For example, this = [1,
                // 0, 2] and p = [0, 2, 1] give [2, 0, 1].
                mapping[m] = p._mapping[_mapping[m]];
            }
            return Optional.of(new Permutation(mapping));
        }
        return Optional.empty();
    }

    public Permutation inverse() {
        int size = size();
        int[] mapping = new int[size];
        for (int m = 0; m < size; m++) {
            // If item m goes to _mapping[m], the inverse sends _mapping[m] back to m. For example,
            // [1, 2, 0] inverts to [2, 0, 1].
            mapping[_mapping[m]] = m;
        }
        return new Permutation(mapping);
    }

    public int size() {
          return _mapping.length;
      }

    @Override
    public int hashCode() {
        return Arrays.hashCode(_mapping);
    }

    @Override
    public boolean equals(Object o) {
        // Also covers null, because instanceof is false for null.
        if (!(o instanceof Permutation)) {
            return false;
        }
        Permutation p = (Permutation)o;
        if (_mapping.length != p._mapping.length) {
            return false;
        }
        for (int m = 0; m < _mapping.length; m++) {
            if (_mapping[m] != p._mapping[m]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return Arrays.toString(_mapping);
    }

    public List<Integer> asList() {
        List<Integer> list = new ArrayList<Integer>();
        for (int m : _mapping) {
            list.add(m);
        }
        // The list is a fresh copy wrapped read-only, so it cannot be used to change _mapping.
        return Collections.unmodifiableList(list);
    }

    private final int[] _mapping;

}
