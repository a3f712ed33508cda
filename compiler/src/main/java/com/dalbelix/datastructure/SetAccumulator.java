/*
 * Builds a set through a chain of union, intersect and subtract calls. Each call replaces the held
 * state object with the one that state returns, so a small or untouched result never needs its own
 * hash set. Empty, singleton, by-reference, copied and universal states hand off to one another as
 * the size changes, and MutableState.normalized collapses sizes zero and one back to the compact
 * states. The immutableArgs flag is fixed at creation and passed to every later state; it decides
 * whether an argument set of two or more elements is held by reference or copied. asSet ends the
 * chain, and every update after it throws IllegalStateException.
 */
package com.dalbelix.datastructure;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An accumulator is used once: updates first, then asSet. Because each update returns this, a
 * chain such as empty().union(a).intersect(s).asSet() reads left to right.
 */
public class SetAccumulator<T> {

    /**
     * immutableArgs is false here, so any argument set of two or more elements is copied into a
     * LinkedHashSet rather than kept.
     */
    public static <T> SetAccumulator<T> empty() {
        return new SetAccumulator<T>(new EmptyState<T>(false));
    }

    /**
     * With immutableArgs true, an argument set of two or more elements may be kept by reference in
     * ImmutableState. Changes the caller later makes to that set then show in this accumulator
     * until an update forces a copy.
     */
    public static <T> SetAccumulator<T> empty(boolean immutableArgs) {
        return new SetAccumulator<T>(new EmptyState<T>(immutableArgs));
    }

    /**
     * The Set overload goes through State.union(Set), which takes the whole set in one step. For
     * example, a three-element set becomes a copied MutableState here, since immutableArgs is
     * false.
     */
    public static <T> SetAccumulator<T> make(Set<? extends T> elements) {
        return new SetAccumulator<T>(new EmptyState<T>(false)).union(elements);
    }

    /**
     * The Iterable overload adds elements one at a time, so the state moves from Empty to
     * Singleton to Mutable. Duplicates are absorbed by the singleton match or by the
     * LinkedHashSet.
     */
    public static <T> SetAccumulator<T> make(Iterable<? extends T> elements) {
        return new SetAccumulator<T>(new EmptyState<T>(false)).union(elements);
    }

    public static <T> SetAccumulator<T> make(Set<? extends T> elements, boolean immutableArgs) {
        return new SetAccumulator<T>(new EmptyState<T>(immutableArgs)).union(elements);
    }

    public static <T> SetAccumulator<T> make(Iterable<? extends T> elements, boolean immutableArgs) {
        return new SetAccumulator<T>(new EmptyState<T>(immutableArgs)).union(elements);
    }

    /**
     * Starts as the set of everything. Only intersect narrows it, union leaves it unchanged, and
     * asSet or subtract throw IllegalStateException while it is still universal.
     */
    public static <T> SetAccumulator<T> universal() {
        return new SetAccumulator<T>(new UniversalState<T>(false));
    }

    public static <T> SetAccumulator<T> universal(boolean immutableArgs) {
        return new SetAccumulator<T>(new UniversalState<T>(immutableArgs));
    }

    private SetAccumulator(State<T> state) {
        _state = state;
    }

    /**
     * The state's set is computed before the switch to FinishedState, so if the state throws (the
     * universal case) the accumulator keeps its state. Later calls return the same object. Only a
     * MutableState result is the modifiable LinkedHashSet itself; empty, singleton and
     * by-reference results are read-only.
     */
    public Set<T> asSet() {
        final Set<T> result = _state.asSet();
        _state = new FinishedState<T>(result);
        return result;
    }

    /**
     * Every update reassigns _state. The returned state may be a new object (Empty to Singleton)
     * or the same object changed in place (MutableState).
     */
    public SetAccumulator<T> union(T element) {
        _state = _state.union(element);
        return this;
    }

    public SetAccumulator<T> union(Set<? extends T> elements) {
        _state = _state.union(elements);
        return this;
    }

    /**
     * Elements are added one by one instead of through union(Set), so this overload never reaches
     * the by-reference ImmutableState, even with immutableArgs true.
     */
    public SetAccumulator<T> union(Iterable<? extends T> elements) {
        for (T elt : elements) {
            _state = _state.union(elt);
        }
        return this;
    }

    public SetAccumulator<T> intersect(T element) {
        _state = _state.intersect(element);
        return this;
    }

    public SetAccumulator<T> intersect(Set<? extends T> elements) {
        _state = _state.intersect(elements);
        return this;
    }

    /**
     * Intersection needs membership tests on the argument, so the Iterable is first gathered into
     * a set through a fresh accumulator with immutableArgs false. An empty Iterable yields an
     * empty set and so empties an unfinished accumulator.
     */
    public SetAccumulator<T> intersect(Iterable<? extends T> elements) {
        final Set<T> elementsSet = SetAccumulator.<T>make(elements).asSet();
        _state = _state.intersect(elementsSet);
        return this;
    }

    public SetAccumulator<T> subtract(T element) {
        _state = _state.subtract(element);
        return this;
    }

    public SetAccumulator<T> subtract(Set<? extends T> elements) {
        _state = _state.subtract(elements);
        return this;
    }

    /**
     * Subtracts element by element. On a universal accumulator the first element throws, while an
     * empty Iterable makes no call at all.
     */
    public SetAccumulator<T> subtract(Iterable<? extends T> elements) {
        for (T elt : elements) {
            _state = _state.subtract(elt);
        }
        return this;
    }

    @Override
    public String toString() {
        return _state.toString();
    }

    // This class's implementation is based on a typestate pattern, where at any given time, the set is in one of a
    // finite set of possible states.  The set's current state is encoded in the `_state' member variable. Every method
    // on the set has an implementation for every state, which returns the state to continue in; each update operation
    // *!MUST!* replace the `_state' member variable with it.

    // Until asSet() is called, the set is empty, a singleton, an immutable wrapper of an argument set, a mutable copy,
    // or universal.  asSet() switches to FinishedState, which rejects any further update.

    private static abstract class State<T> {
        public abstract Set<T> asSet();
        public abstract State<T> union(T element);
        public abstract State<T> union(Set<? extends T> elements);
        public abstract State<T> intersect(T element);
        public abstract State<T> intersect(Set<? extends T> elements);
        public abstract State<T> subtract(T element);
        public abstract State<T> subtract(Set<? extends T> elements);
        @Override
        public abstract String toString();
    }

    private static class EmptyState<T> extends State<T> {
        public EmptyState(boolean immutableArgs) {
            _immutableArgs = immutableArgs;
        }
        @Override
        public Set<T> asSet() {
            return Collections.emptySet();
        }
        @Override
        public State<T> union(T element) {
            // Adding to empty always gives a singleton, null included, since SingletonState
            // compares through matches.
            return new SingletonState<T>(element, _immutableArgs);
        }
        @Override
        public State<T> union(Set<? extends T> elements) {
            // The size picks the cheapest state. Zero keeps this state, one takes the lone
            // element, and two or more are held by reference or copied depending on
            // _immutableArgs.
            switch (elements.size()){
            case 0:
                return this;
            case 1:
                return new SingletonState<T>(elements.iterator().next(),
                                             _immutableArgs);
            default:
                if (_immutableArgs) {
                    return new ImmutableState<T>(elements);
                } else {
                    return new MutableState<T>(elements, _immutableArgs);
                }
            }
        }
        /**
         * Intersecting or subtracting can only remove elements, so all four narrowing operations
         * keep the empty state.
         */
        @Override
        public State<T> intersect(T element) {
            return this;
        }
        @Override
        public State<T> intersect(Set<? extends T> elements) {
            return this;
        }
        @Override
        public State<T> subtract(T element) {
            return this;
        }
        @Override
        public State<T> subtract(Set<? extends T> elements) {
            return this;
        }
        @Override
        public String toString() {
            return "{}";
        }
        private final boolean _immutableArgs;
    }

    private static class SingletonState<T> extends State<T> {
        public SingletonState(T e, boolean immutableArgs) {
            _e = e;
            _immutableArgs = immutableArgs;
        }
        @Override
        public Set<T> asSet() {
            return Collections.singleton(_e);
        }
        @Override
        public State<T> union(T element) {
            // A new element gives a two-element MutableState ordered as the new element, then _e.
            // For example, {a}.union(b) iterates as [b, a].
            return matches(element)
                ? this
                : new MutableState<T>(element, _immutableArgs).union(_e);
        }
        @Override
        public State<T> union(Set<? extends T> elements) {
            // An empty set, or a set that is just {_e}, changes nothing. If elements already holds
            // _e, it is the whole union and can be adopted; otherwise it is copied and _e
            // appended.
            if (elements.isEmpty() || (elements.size() == 1 && elements.contains(_e))) {
                return this;
            } else if (elements.contains(_e)) {
                if (_immutableArgs) {
                    return new ImmutableState<T>(elements);
                } else {
                    return new MutableState<T>(elements, _immutableArgs);
                }
            } else {
                return new MutableState<T>(elements, _immutableArgs).union(_e);
            }
        }
        @Override
        public State<T> intersect(T element) {
            return matches(element)
                ? this
                : new EmptyState<T>(_immutableArgs);
        }
        /**
         * Set arguments use contains, so the argument set's own equality decides. Single elements
         * use matches instead.
         */
        @Override
        public State<T> intersect(Set<? extends T> elements) {
            return elements.contains(_e)
                ? this
                : new EmptyState<T>(_immutableArgs);
        }
        @Override
        public State<T> subtract(T element) {
            return matches(element)
                ? new EmptyState<T>(_immutableArgs)
                : this;
        }
        @Override
        public State<T> subtract(Set<? extends T> elements) {
            return elements.contains(_e)
                ? new EmptyState<T>(_immutableArgs)
                : this;
        }
        @Override
        public String toString() {
            return "{ " + _e + " }";
        }
        /**
         * Equality that tolerates null, so a singleton holding null behaves like one holding any
         * other element.
         */
        private boolean matches(T element) {
            return (_e == null)
                ? (element == null)
                : _e.equals(element);
        }
        private final T _e;
        private final boolean _immutableArgs;
    }

    private static class ImmutableState<T> extends State<T> {
        public ImmutableState(Set<? extends T> set) {
            _set = set;
        }
        @Override
        public Set<T> asSet() {
            // A read-only view over the argument set itself, so outside changes to that set still
            // show through.
            return Collections.unmodifiableSet(_set);
        }
        @Override
        public State<T> union(T element) {
            // The first real change copies the held set into a MutableState, keeping immutableArgs
            // true, and applies the change to that copy. The argument set is left as it was.
            return _set.contains(element)
                ? this
                : new MutableState<T>(_set, true).union(element);
        }
        @Override
        public State<T> union(Set<? extends T> elements) {
            if (elements.isEmpty()) {
                return this;
            } else {
                return new MutableState<T>(_set, true).union(elements);
            }
        }
        @Override
        public State<T> intersect(T element) {
            // One element narrows the set to a singleton of that element or to empty, with no
            // copy.
            return _set.contains(element)
                ? new SingletonState<T>(element, true)
                : new EmptyState<T>(true);
        }
        @Override
        public State<T> intersect(Set<? extends T> elements) {
            // An empty argument gives empty at once. Otherwise the copy keeps only shared
            // elements, and normalized may shrink it to a singleton or to empty.
            if (elements.isEmpty()) {
                return new EmptyState<T>(true);
            } else {
                return new MutableState<T>(_set, true).intersect(elements);
            }
        }
        @Override public State<T> subtract(T element) {
            // A copy is made only when the element is actually present; removing an absent element
            // keeps the held set.
            return _set.contains(element)
                ? new MutableState<T>(_set, true).subtract(element)
                : this;
        }
        @Override
        public State<T> subtract(Set<? extends T> elements) {
            if (elements.isEmpty()) {
                return this;
            } else {
                return new MutableState<T>(_set, true).subtract(elements);
            }
        }
        @Override public String toString() {
            return _set.toString();
        }
        private final Set<? extends T> _set;
    }

    private static class MutableState<T> extends State<T> {
        /**
         * Both constructors fill a fresh LinkedHashSet, so iteration follows insertion order and
         * later updates leave the caller's set unchanged.
         */
        public MutableState(T initial, boolean immutableArgs) {
            _set = new LinkedHashSet<T>();
            _set.add(initial);
            _immutableArgs = immutableArgs;
        }
        public MutableState(Set<? extends T> initial,
                            boolean immutableArgs) {
            _set = new LinkedHashSet<T>(initial);
            _immutableArgs = immutableArgs;
        }
        @Override
        public Set<T> asSet() {
            // Returns the live internal set. Once asSet has switched the accumulator to
            // FinishedState, this object receives no more updates.
            return _set;
        }
        @Override
        public State<T> union(T element) {
            _set.add(element);
            return normalized();
        }
        @Override
        public State<T> union(Set<? extends T> elements) {
            _set.addAll(elements);
            return normalized();
        }
        @Override
        public State<T> intersect(T element) {
            // Answers without touching _set: the result is a singleton of element, or empty.
            if (_set.contains(element)) {
                return new SingletonState<T>(element, _immutableArgs);
            } else {
                return new EmptyState<T>(_immutableArgs);
            }
        }
        @Override
        public State<T> intersect(Set<? extends T> elements) {
            // retainAll, remove and removeAll change _set in place, and normalized then decides
            // whether this object stays the state.
            _set.retainAll(elements);
            return normalized();
        }
        @Override
        public State<T> subtract(T element) {
            _set.remove(element);
            return normalized();
        }
        @Override
        public State<T> subtract(Set<? extends T> elements) {
            _set.removeAll(elements);
            return normalized();
        }
        @Override
        public String toString() {
            return _set.toString();
        }
        /**
         * Keeps MutableState at two or more elements. For example, {a, b} minus b gives
         * SingletonState(a), and minus a after that gives EmptyState.
         */
        private State<T> normalized() {
            switch (_set.size()){
            case 0:
                return new EmptyState<T>(_immutableArgs);
            case 1:
                return new SingletonState<T>(_set.iterator().next(),
                                             _immutableArgs);
            default:
                return this;
            }
        }
        private final Set<T> _set;
        private final boolean _immutableArgs;
    }

    private static class UniversalState<T> extends State<T> {
        public UniversalState(boolean immutableArgs) {
            _immutableArgs = immutableArgs;
        }
        @Override
        public Set<T> asSet() {
            // The universal set cannot be listed, so reading it throws.
            throw new IllegalStateException();
        }
        @Override
        public State<T> union(T element) {
            return this;
        }
        @Override
        public State<T> union(Set<? extends T> elements) {
            return this;
        }
        @Override
        public State<T> intersect(T element) {
            return new SingletonState<T>(element, _immutableArgs);
        }
        @Override
        public State<T> intersect(Set<? extends T> elements) {
            // Intersecting with a set yields that set. It is sized into empty, singleton,
            // by-reference or copied states the same way EmptyState.union does it.
            switch (elements.size()) {
            case 0:
                return new EmptyState<T>(_immutableArgs);
            case 1:
                return new SingletonState<T>(elements.iterator().next(),
                                             _immutableArgs);
            default:
                if (_immutableArgs) {
                    return new ImmutableState<T>(elements);
                } else {
                    return new MutableState<T>(elements, _immutableArgs);
                }
            }
        }
        @Override
        public State<T> subtract(T element) {
            // These states cannot represent a complement, so subtracting from the universal set
            // throws.
            throw new IllegalStateException();
        }
        @Override
        public State<T> subtract(Set<? extends T> elements) {
            throw new IllegalStateException();
        }
        @Override
        public String toString() {
            return "<universal set>";
        }
        private final boolean _immutableArgs;
    }

    private static class FinishedState<T> extends State<T> {
        /**
         * Holds the set already handed out by asSet. Repeated asSet calls return this same object,
         * and every update throws.
         */
        public FinishedState(Set<T> result) {
            _result = result;
        }
        @Override
        public Set<T> asSet() {
            return _result;
        }
        @Override
        public State<T> union(T element) {
            throw new IllegalStateException();
        }
        @Override
        public State<T> union(Set<? extends T> elements) {
            throw new IllegalStateException();
        }
        @Override
        public State<T> intersect(T element) {
            throw new IllegalStateException();
        }
        @Override
        public State<T> intersect(Set<? extends T> elements) {
            throw new IllegalStateException();
        }
        @Override
        public State<T> subtract(T element) {
            throw new IllegalStateException();
        }
        @Override
        public State<T> subtract(Set<? extends T> elements) {
            throw new IllegalStateException();
        }
        @Override
        public String toString() {
            return _result.toString();
        }
        private final Set<T> _result;
    }

    /**
     * The current state, replaced by every update and by asSet. Every factory and every state
     * method supplies a non-null state.
     */
    private State<T> _state;

}
