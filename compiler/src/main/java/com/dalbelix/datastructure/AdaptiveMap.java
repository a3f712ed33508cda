/*
 * Implements Map by handing every call to one of three interchangeable backing stores, and
 * switches between them as the entry count changes. The three stores are a stateless shared empty
 * store, a list scanned linearly for up to THRESHOLD entries, and a LinkedHashMap above that. Each
 * mutating Store call returns the store to use afterwards, and the outer map assigns that result
 * to _store. So any caller of a store's put, putAll or remove must adopt the returned store.
 * Entries move upward from list to hash map; removing from a list store can hand back the empty
 * singleton, but a MapStore is kept even when emptied. Insertion order is kept in every store.
 */
package com.dalbelix.datastructure;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class AdaptiveMap<K,V> implements Map<K, V> {

	/**
	 * Mutating operations return a pair: the store to use from now on, and the previous value,
	 * absent when there was none. The pair is needed because a put or remove may move the entries
	 * into a different store class.
	 */
	private interface Store<K,V> {
		public int size();
		
		public Set<K> keySet();
		
		public boolean containsKey(Object key);
		
		public boolean containsValue(Object value);

		public Collection<V> values();
		
		public Set<Entry<K, V>> entrySet();
		
		public V get(Object key);

		public Tuple2<Store<K,V>, Optional<V>> put(K key, V value);
		
		public Store<K,V> putAll(Map<? extends K, ? extends V> map);
		
		public Tuple2<Store<K,V>, Optional<V>> remove(Object key);
	}

	/**
	 * Holds no state, so one raw INSTANCE is shared by every map whatever its type arguments. put
	 * and putAll build a fresh ArrayListStore, so the singleton itself is never modified.
	 */
	private static class EmptyStore<K,V> implements Store<K,V> {
		@SuppressWarnings("rawtypes")
		private static final EmptyStore INSTANCE = new EmptyStore();
		
		private EmptyStore() {
		}
		
		@Override
		public int size() {
			return 0;
		}
		
		@Override
		public Set<K> keySet() {
			return Collections.emptySet();
		}

		@Override
		public boolean containsKey(Object key) {
			return false;
		}

		@Override
		public boolean containsValue(Object value) {
			return false;
		}

		@Override
		public Collection<V> values() {
			return Collections.emptySet();
		}

		@Override
		public Set<Entry<K, V>> entrySet() {
			return Collections.emptySet();
		}

		@Override
		public V get(Object key) {
			return null;
		}

		@Override
		public Tuple2<Store<K,V>, Optional<V>> remove(Object key) {
			return Tuples.create(this, Optional.empty());
		}

		@Override
		public Tuple2<Store<K,V>, Optional<V>> put(K key, V value) {
			Store<K,V> store;
			store = new ArrayListStore<K,V>();
			return store.put(key, value);
		}

		@Override
		public Store<K,V> putAll(Map<? extends K, ? extends V> map) {
			Store<K,V> store;
			store = new ArrayListStore<K,V>();
			return store.putAll(map);
		}
	}
	
	/**
	 * Keeps entries in insertion order in a list and finds a key by calling equals on each stored
	 * key, so lookups cost time linear in size. put migrates before growing past THRESHOLD, so the
	 * list stays at THRESHOLD entries or fewer.
	 */
	private static class ArrayListStore<K,V> implements Store<K,V> {
		private final ArrayList<Entry<K,V>> _array;
		
		private ArrayListStore() {
			_array = new ArrayList<>(1);
		}
		
		@Override
		public int size() {
			return _array.size();
		}
		
		@Override
		public Set<K> keySet() {
			// Builds a new set from the current keys, so later changes to the map are not
			// reflected in it, unlike MapStore, whose key set is a live view.
			Set<K> result = AdaptiveSet.create();
			for (Entry<K,V> e : _array) {
				result.add(e.getKey());
			}
			return result;
		}

		@Override
		public boolean containsKey(Object key) {
			for (Entry<K,V> e : _array) {
				if (e.getKey().equals(key))
					return true;
			}
			return false;
		}

		@Override
		public boolean containsValue(Object key) {
			for (Entry<K,V> e : _array) {
				if (e.getValue().equals(key))
					return true;
			}
			return false;
		}

		@Override
		public Collection<V> values() {
			// Also a copy: edits to this list do not reach the map.
			ArrayList<V> result = new ArrayList<>(_array.size());
			for (Entry<K,V> e : _array) {
				result.add(e.getValue());
			}
			return result;
		}
		
		@Override
		public V get(Object key) {
			for (Entry<K,V> e : _array) {
				if (e.getKey().equals(key))
					return e.getValue();
			}
			return null;
		}

		@Override
		public Set<Entry<K,V>> entrySet() {
			// The new set holds the same ArrayEntry objects as the list, so setValue through an
			// entry changes the map. Adding or removing entries in the set does not change the
			// map.
			return AdaptiveSet.create(_array);
		}

		@Override
		public Tuple2<Store<K,V>, Optional<V>> put(K key, V value) {
			// The size check runs before the search for an existing key, so a put into a full list
			// of 6 entries moves to a MapStore even when it only replaces a value. MapStore.put
			// then keeps the same replace behaviour. Example: six entries plus a new key gives a
			// MapStore of seven.
			if (_array.size() == THRESHOLD) {
				Store<K,V> store = new MapStore<K,V>(this);
				return store.put(key, value);
			} else {
				for (Entry<K,V> e : _array) {
					if (e.getKey().equals(key)) {
						// For an existing key, the entry is updated in place and its old value
						// becomes the Optional result; a null old value reads as absent.
						return Tuples.create(this, Optional.ofNullable(e.setValue(value)));
					}
				}
			}
			_array.add(new ArrayEntry<K,V>(key, value));
			return Tuples.create(this, Optional.empty());
		}
		
		@Override
		public Store<K,V> putAll(Map<? extends K, ? extends V> map) {
			@SuppressWarnings("unchecked")
			Store<K,V> store = this;
			@SuppressWarnings("unchecked")
			Map.Entry<K,V>[] entries = map.entrySet().toArray(new Map.Entry[0]);
			for (Map.Entry<K,V> e : entries) {
				// keep inserting into whichever store the previous put produced
				Tuple2<Store<K,V>, Optional<V>> t =  store.put(e.getKey(), e.getValue());
				store = t.get1();
			}
			return store;
		}
		
		@Override
		public Tuple2<Store<K,V>, Optional<V>> remove(Object key) {
			V value = null;
			Iterator<Entry<K, V>> it = _array.iterator();
			while (it.hasNext()) {
				Entry<K, V> e = it.next();
				if (e.getKey().equals(key)) {
					value = e.getValue();
					it.remove();
					break;
				}
			}
			// When the removal leaves the list empty, the shared empty store takes over and this
			// list object can be dropped.
			if (value != null) {
				Store<K,V> newStore;
				if (_array.isEmpty()) {
					newStore = EmptyStore.INSTANCE;
				} else {
					newStore = this;
				}
				return Tuples.create(newStore, Optional.of(value));
			} else {
				return Tuples.create(this, Optional.empty());
			}
		}

		/**
		 * Mutable entry used by the list store. It does not override equals, so two entries are
		 * equal only when they are the same object, and copying them into an AdaptiveSet never
		 * merges any.
		 */
		private static class ArrayEntry<K,V> implements Map.Entry<K,V> {
			private final K _key;
			private V _value;
			
			private ArrayEntry(K key, V value) {
				_key = key;
				_value = value;
			}
			
			@Override
			public K getKey() {
				return _key;
			}

			@Override
			public V getValue() {
				return _value;
			}

			@Override
			public V setValue(V value) {
				V oldValue = _value;
				_value = value;
				return oldValue;
			}
		}
	}

	/**
	 * Backs maps above THRESHOLD entries with a LinkedHashMap, so lookups are hashed and iteration
	 * stays in insertion order. keySet, values and entrySet return live views of that map.
	 */
	private static class MapStore<K,V> implements Store<K,V> {
		private final Map<K,V> _map;
		
		private MapStore() {
			_map = new LinkedHashMap<>();
		}

		/**
		 * Copies a smaller store's entries in that store's iteration order, so the list's
		 * insertion order survives the migration.
		 */
		private MapStore(Store<K,V> store) {
			assert store != null;
			_map = new LinkedHashMap<>();
			for (Map.Entry<K,V> e : store.entrySet()) {
				_map.put(e.getKey(), e.getValue());
			}
		}

		@Override
		public int size() {
			return _map.size();
		}
		
		@Override
		public Set<K> keySet() {
			return _map.keySet();
		}

		@Override
		public boolean containsKey(Object key) {
			return _map.containsKey(key);
		}

		@Override
		public boolean containsValue(Object value) {
			return _map.containsValue(value);
		}

		@Override
		public Collection<V> values() {
			return _map.values();
		}

		@Override
		public Tuple2<Store<K,V>, Optional<V>> put(K key, V value) {
			return Tuples.create(this, Optional.ofNullable(_map.put(key, value)));
		}

		@Override
		public Store<K,V> putAll(Map<? extends K, ? extends V> map) {
			_map.putAll(map);
			return this;
		}

		@Override
		public Tuple2<Store<K,V>, Optional<V>> remove(Object key) {
			// Always returns this store: a MapStore emptied by removals stays a MapStore rather
			// than going back to the empty singleton.
			return Tuples.create(this, Optional.ofNullable(_map.remove(key)));
		}

		@Override
		public V get(Object key) {
			return _map.get(key);
		}

		@Override
		public Set<Entry<K, V>> entrySet() {
			return _map.entrySet();
		}
	}

	/**
	 * Current backing store, reassigned after every mutating call.
	 */
	private Store<K,V> _store;
	/**
	 * Largest entry count held by a list store; any put on a six-entry list store first migrates
	 * to a MapStore.
	 */
	private static final int THRESHOLD = 6;
	
	protected AdaptiveMap(Store<K,V> store) {
		assert store != null;
		_store = store;
	}
	
	public static <K,V> AdaptiveMap<K,V> create() {
		return new AdaptiveMap<K,V>(EmptyStore.INSTANCE);
	}
	
	/**
	 * Picks the starting store from the source's size, so a source above THRESHOLD goes straight
	 * into a MapStore without passing through the list. putAll then fills it. Example: 4 entries
	 * start in a list, 10 start in a MapStore, and an empty source keeps the singleton.
	 */
	public static <K,V> AdaptiveMap<K,V> create(Map<? extends K, ? extends V> map) {
		AdaptiveMap<K,V> adaptiveMap;
		if (map.isEmpty()) {
			adaptiveMap = new AdaptiveMap<K,V>(EmptyStore.INSTANCE);
		} else {
			if (map.size() > THRESHOLD) {
				adaptiveMap = new AdaptiveMap<K,V>(new MapStore<K,V>());
			} else {
				adaptiveMap = new AdaptiveMap<K,V>(new ArrayListStore<K,V>());
			}
		}
		adaptiveMap.putAll(map);
		return adaptiveMap;
	}

	@Override
	public int size() {
		return _store.size();
	}

	@Override
	public void clear() {
		// Swaps in the empty singleton instead of clearing the old store, so a view obtained
		// earlier from a MapStore no longer reflects this map.
		_store = EmptyStore.INSTANCE;
	}

	@Override
	public boolean isEmpty() {
		return _store.size() == 0;
	}

	@Override
	public Set<K> keySet() {
		return _store.keySet();
	}

	@Override
	public boolean containsKey(Object key) {
		return _store.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return _store.containsValue(value);
	}

	@Override
	public Collection<V> values() {
		return _store.values();
	}
	
	@Override
	public V put(K key, V value) {
		Tuple2<Store<K,V>, Optional<V>> result;
		result = _store.put(key, value);
		// Must adopt the returned store, since the put may have migrated the entries and left the
		// old store out of date.
		_store = result.get1();
		Optional<V> optValue = result.get2();
		return optValue.isPresent() ? optValue.get() : null;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		// Adopts the returned store for the same reason as put: the empty and list stores may hand
		// back a different store.
		_store = _store.putAll(map);
	}

	@Override
	public V remove(Object key) {
		Tuple2<Store<K,V>, Optional<V>> result;
		result = _store.remove(key);
		_store = result.get1();
		Optional<V> optValue = result.get2();
		return optValue.isPresent() ? optValue.get() : null;
	}

	@Override
	public V get(Object key) {
		return _store.get(key);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return _store.entrySet();
	}

}
