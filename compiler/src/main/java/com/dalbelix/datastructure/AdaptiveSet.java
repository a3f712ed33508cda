/*
 * Implements Set over three swappable stores chosen by size: a stateless shared empty store, a
 * list with linear contains checks for up to THRESHOLD elements, and a LinkedHashSet above that.
 * Each mutating Store call returns an Optional that is empty when nothing changed and otherwise
 * holds the store to use next. When it is present, the outer set assigns it to _store and returns
 * true. Growth past THRESHOLD moves the elements to the hashed store, and removals that empty
 * either store fall back to the empty singleton. A hashed store never shrinks back to a list, and
 * iteration follows insertion order in every store.
 */
package com.dalbelix.datastructure;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public class AdaptiveSet<T> implements Set<T> {

	/**
	 * An empty Optional means the set is unchanged. A present one means it changed, and it may
	 * name a different store that must replace the current one.
	 */
	private interface Store<T> {
		public int size();
		
		public boolean contains(Object o);

		public Optional<Store<T>> add(Object o);

		public Optional<Store<T>> addAll(Collection<? extends T> c);
		
		public Optional<Store<T>> remove(Object o);
		
		public Optional<Store<T>> removeAll(Collection<?> c);

		public Optional<Store<T>> retainAll(Collection<?> c);
		
		public boolean containsAll(Collection<?> c);
		
		public Iterator<T> iterator();

		public <T> T[] toArray(T[] array);
		
		public Object[] toArray();
	}

	/**
	 * Shared singleton with no state. Adding hands off to a fresh ArrayListStore, and every
	 * removal-type call reports no change because there is nothing to remove.
	 */
	private static class EmptyStore<T> implements Store<T> {
		@SuppressWarnings("rawtypes")
		private static final EmptyStore INSTANCE = new EmptyStore();
		
		private EmptyStore() {
		}
		
		@Override
		public int size() {
			return 0;
		}
		
		@Override
		public boolean contains(Object o) {
			return false;
		}

		@Override
		public Optional<Store<T>> add(Object o) {
			Store<T> store;
			store = new ArrayListStore<T>();
			return store.add(o);
		}

		@Override
		public Optional<Store<T>> addAll(Collection<? extends T> c) {
			assert c != null;
			Store<T> store;
			store = new ArrayListStore<T>();
			return store.addAll(c);
		}

		@Override
		public Optional<Store<T>> retainAll(Collection<?> c) {
			assert c != null;
			return Optional.empty();
		}

		@Override
		public Optional<Store<T>> remove(Object o) {
			return Optional.empty();
		}

		@Override
		public Optional<Store<T>> removeAll(Collection<?> c) {
			assert c != null;
			return Optional.empty();
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			assert c != null;
			// An empty set contains only the elements of an empty collection, so this is true
			// exactly when c is empty.
			return c.isEmpty();
		}

		@Override
		public Iterator<T> iterator() {
			return java.util.Collections.<T>emptyIterator();
		}

		@Override
		public <T> T[] toArray(T[] array) {
			assert array != null;
			// Nulls the first slot, which marks the end of the empty content as Set.toArray
			// requires. The caller's array is returned, never a new one.
			if (array.length > 0) {
				array[0] = null;
			}
			return array;
		}

		@Override
		public Object[] toArray() {
			return new Object[0];
		}
		
	}
	
	/**
	 * Holds at most THRESHOLD elements between calls. Duplicates are kept out by a contains check
	 * on each add, which costs time linear in size.
	 */
	private static class ArrayListStore<T> implements Store<T> {
		private final ArrayList<T> _array;
		
		private ArrayListStore() {
			_array = new ArrayList<>(1);
		}
		
		@Override
		public int size() {
			return _array.size();
		}
		
		@Override
		public boolean contains(Object o) {
			return _array.contains(o);
		}

		@Override
		public Optional<Store<T>> add(Object o) {
			// A duplicate returns empty before anything is appended, so the size and the store
			// stay as they were.
			if (!_array.contains(o)) {
				_array.add((T) o);
			} else {
				return Optional.empty();
			}
			// Appending a seventh element (7 > 6) copies all elements, in list order, into a new
			// SetStore, which becomes the store to use; this list is then abandoned.
			if (_array.size() > THRESHOLD) {
				Store<T> setStore = new SetStore<T>();
				setStore.addAll(_array);
				return Optional.of(setStore);
			} else {
				return Optional.of(this);
			}
		}

		@Override
		public Optional<Store<T>> addAll(Collection<? extends T> c) {
			assert c != null;
			// Each add may return a different store, so later elements go into whatever store the
			// previous add produced. changed records whether any element was new.
			Store<T> newStore = this;
			boolean changed = false;
			for (T v : c) {
				Optional<Store<T>> optStore = newStore.add(v);
				if (optStore.isPresent()) {
					changed = true;
					newStore = optStore.get();
				}
			}
			// Example: adding [a, a] to an empty list store appends a once and reports a change;
			// adding only elements already present returns empty.
			return changed ? Optional.of(newStore) : Optional.<Store<T>>empty();
		}

		@Override
		public Optional<Store<T>> retainAll(Collection<?> c) {
			assert c != null;
			boolean changed = _array.retainAll(c);
			if (changed) {
				// An emptied list is replaced by the shared empty store, so the list object can be
				// dropped.
				if (_array.isEmpty()) {
					return Optional.of(EmptyStore.INSTANCE);
				} else {
					return Optional.of(this);
				}
			} else {
				return Optional.empty();
			}
		}

		@Override
		public Optional<Store<T>> remove(Object o) {
			boolean changed = _array.remove(o);
			if (changed) {
				if (_array.isEmpty()) {
					return Optional.of(EmptyStore.INSTANCE);
				} else {
					return Optional.of(this);
				}
			} else {
				return Optional.empty();
			}
		}

		@Override
		public Optional<Store<T>> removeAll(Collection<?> c) {
			assert c != null;
			boolean changed = _array.removeAll(c);
			if (changed) {
				if (_array.isEmpty()) {
					return Optional.of(EmptyStore.INSTANCE);
				} else {
					return Optional.of(this);
				}
			} else {
				return Optional.empty();
			}
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			assert c != null;
			return _array.containsAll(c);
		}

		@Override
		public Iterator<T> iterator() {
			// Guava's unmodifiableIterator makes Iterator.remove throw. All removals must
			// therefore go through remove, which handles the switch to the empty store.
			return Iterators.unmodifiableIterator(_array.iterator());
		}

		@Override
		public <T> T[] toArray(T[] array) {
			assert array != null;
			return _array.toArray(array);
		}

		@Override
		public Object[] toArray() {
			return _array.toArray();
		}
		
	}

	/**
	 * Holds sets above THRESHOLD in a LinkedHashSet, keeping insertion order. It stays in use
	 * until removals empty it, even if the count drops back below THRESHOLD.
	 */
	private static class SetStore<T> implements Store<T> {
		private final Set<T> _set;
		
		private SetStore() {
			_set = new LinkedHashSet<>();
		}

		@Override
		public int size() {
			return _set.size();
		}
		
		@Override
		public boolean contains(Object o) {
			return _set.contains(o);
		}

		@Override
		public Optional<Store<T>> add(Object o) {
			// LinkedHashSet.add reports whether the element was new, which maps straight onto the
			// present or empty result.
			boolean changed = _set.add((T) o);
			return changed ? Optional.<Store<T>>of(this) : Optional.empty();
		}

		@Override
		public Optional<Store<T>> addAll(Collection<? extends T> c) {
			assert c != null;
			boolean changed = _set.addAll(c);
			return changed ? Optional.<Store<T>>of(this) : Optional.empty();
		}

		@Override
		public Optional<Store<T>> retainAll(Collection<?> c) {
			assert c != null;
			boolean changed = _set.retainAll(c);
			if (changed) {
				if (_set.isEmpty()) {
					return Optional.of(EmptyStore.INSTANCE);
				} else {
					return Optional.of(this);
				}
			} else {
				return Optional.empty();
			}
		}

		@Override
		public Optional<Store<T>> remove(Object o) {
			boolean changed = _set.remove(o);
			if (changed) {
				if (_set.isEmpty()) {
					return Optional.of(EmptyStore.INSTANCE);
				} else {
					return Optional.of(this);
				}
			} else {
				return Optional.empty();
			}
		}

		@Override
		public Optional<Store<T>> removeAll(Collection<?> c) {
			assert c != null;
			boolean changed = _set.removeAll(c);
			if (changed) {
				if (_set.isEmpty()) {
					return Optional.of(EmptyStore.INSTANCE);
				} else {
					return Optional.of(this);
				}
			} else {
				return Optional.empty();
			}
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			assert c != null;
			return _set.containsAll(c);
		}

		@Override
		public Iterator<T> iterator() {
			return Iterators.unmodifiableIterator(_set.iterator());
		}

		@Override
		public <T> T[] toArray(T[] array) {
			assert array != null;
			return _set.toArray(array);
		}

		@Override
		public Object[] toArray() {
			return _set.toArray();
		}
		
	}

	private Store<T> _store;
	/**
	 * Largest element count kept in a list store; adding a seventh distinct element moves the set
	 * to a SetStore.
	 */
	protected static final int THRESHOLD = 6;
	
	protected AdaptiveSet(Store<T> store) {
		assert store != null;
		_store = store;
	}
	
	public static <T> AdaptiveSet<T> create() {
		return new AdaptiveSet<T>(EmptyStore.INSTANCE);
	}
	
	/**
	 * Picks the starting store from the source's size, which may count duplicates. A source of 10
	 * elements starts in a SetStore even if only 3 are distinct, one of 4 starts in a list, and an
	 * empty one keeps the singleton.
	 */
	public static <T> AdaptiveSet<T> create(Collection<? extends T> set) {
		AdaptiveSet<T> adaptiveSet;
		if (set.isEmpty()) {
			adaptiveSet = new AdaptiveSet<T>(EmptyStore.INSTANCE);
		} else {
			if (set.size() > THRESHOLD) {
				adaptiveSet = new AdaptiveSet<T>(new SetStore<T>());
			} else {
				adaptiveSet = new AdaptiveSet<T>(new ArrayListStore<T>());
			}
		}
		adaptiveSet.addAll(set);
		return adaptiveSet;
	}

	@Override
	public int size() {
		return _store.size();
	}

	@Override
	public boolean isEmpty() {
		return _store.size() == 0;
	}

	@Override
	public boolean contains(Object o) {
		return _store.contains(o);
	}

	@Override
	public boolean add(Object o) {
		// Adopting the present store is what makes migration and the fall back to the empty
		// singleton take effect. An empty result leaves _store untouched and returns false.
		Optional<Store<T>> optStore = _store.add(o);
		if (optStore.isPresent()) {
			_store = optStore.get();
			return true;
		}
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		Optional<Store<T>> optStore = _store.addAll(c);
		if (optStore.isPresent()) {
			_store = optStore.get();
			return true;
		}
		return false;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		Optional<Store<T>> optStore = _store.retainAll(c);
		if (optStore.isPresent()) {
			_store = optStore.get();
			return true;
		}
		return false;
	}

	@Override
	public boolean remove(Object o) {
		Optional<Store<T>> optStore = _store.remove(o);
		if (optStore.isPresent()) {
			_store = optStore.get();
			return true;
		}
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		Optional<Store<T>> optStore = _store.removeAll(c);
		if (optStore.isPresent()) {
			_store = optStore.get();
			return true;
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return _store.containsAll(c);
	}
	
	@Override
	public void clear() {
		// Replaces the store instead of emptying it; an iterator taken earlier keeps reading the
		// old store.
		_store = EmptyStore.INSTANCE;
	}

	@Override
	public Iterator<T> iterator() {
		return _store.iterator();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return _store.toArray(array);
	}

	@Override
	public Object[] toArray() {
		return _store.toArray();
	}
	
	@Override
	public String toString() {
		return Sets.prettyPrint(this);
	}

}
