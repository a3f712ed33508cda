package com.dalbelix.datastructure;

import com.google.common.collect.Iterators;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import scala.collection.JavaConversions;
import scala.collection.Map$;

/**
 * A BK-tree map.
 * <p>
 * This is an immutable data structure.
 *
 * @param <K> Type used as Key for indexing.
 * @param <T> Type of contents of the TreeMap {@link #iterator()}.
 */
public abstract class BKTreeMap<K, T> implements Iterable<Map.Entry<K, T>> {
    protected final Metric<K> _metric;

    public Metric<K> getMetric() {
        return _metric;
    }

    protected BKTreeMap(Metric<K> metric) {
        assert metric != null;
        this._metric = metric;
    }

    /**
     * Utility method to return whether a given key exists
     * on the map.
     *
     * @param key Key to be tested for existence.
     * @return True if the key exists on the map.
     */
    public boolean containsKey(K key) {
        // Relies on distance 0 meaning "same key". A metric that puts distinct keys at distance 0
        // makes them share one entry.
        Map<Integer, Map<K, T>> results = get(key, 0);
        return results.containsKey(0);
    }

    /**
     * Utility method to get the value of the key's entry.
     *
     * @param key Key to get value from.
     * @return Optional of the value if the key exists,
     *         empty otherwise.
     */
    public Optional<T> get(K key) {
        Map<Integer, Map<K, T>> results = get(key, 0);
        // The key stored at distance 0 is the first one added. If the metric puts distinct keys at
        // distance 0, containsKey can be true while this returns empty.
        if (results.containsKey(0)) {
            Map<K, T> inner = results.get(0);
            if (inner.containsKey(key)) {
                return Optional.of(inner.get(key));
            }
        }
        return Optional.empty();
    }

    /**
     * Get the entries within a certain distance from a Key.
     * <p>
     * Children whose distance from a node cannot lie within the query distance
     * are skipped.
     * <p>
     * If queryDist is zero, it'll just return a single entry for the key, if it exists.
     *
     * @param key       Key to look up.
     * @param queryDist Maximum distance from the key to the desired results.
     * @return Map of the results. The keys of this map should contain integers that represent
     * how close the results are to the desired distance, from 0 to queryDist. The
     * value for each distance should be a map from key to values itself.
     */
    public Map<Integer, Map<K, T>> get(K key, int queryDist) {
        // The LinkedHashMap keeps distances in the order they were found, not sorted.
        Map<Integer, Map<K, T>> results = new LinkedHashMap<>();
        get(key, queryDist, results);
        return results;
    }

    /**
     * Get the entries within a certain distance from a Key. Collect them into the given results map.
     * <p>
     * {@link #get(Object, int)}
     *
     * @param key       Key to look up.
     * @param queryDist Maximum distance from the key to the desired results.
     * @param results   Map into which to collect. The keys of this map should contain integers
     *                  that represent how close the results are to the desired distance, from 0 to
     *                  queryDist. The value for each distance should be a map from key to values itself.
     */
    abstract public void get(K key, int queryDist, Map<Integer, Map<K, T>> results);

    /**
     * Returns a new BKTreeMap that is a copy of this one in all aspects but
     * that now has the given key-value pair in it.
     * <p>
     * This is a purely immutable structure, so this method is used to add or modify a value.
     * If the key is already present, its value is replaced in the copy.
     *
     * @param key       New key to be added to the map
     * @param value     New value to be added
     * @return New BKTreeMap that represents the copy of the old one but with this new added entry.
     */
    abstract public BKTreeMap<K, T> add(K key, T value);

    /**
     * Returns true if this map contains no key-value mappings.
     *
     * @return True if this map contains no key-value mappings.
     */
    abstract public boolean isEmpty();


    /**
     * Implementation of iterator interface for collections.
     *
     * @return Iterator for elements of this collection, in no specific order.
     */
    @Override
    abstract public Iterator<Map.Entry<K, T>> iterator();


    /**
     * This is an empty tree. As such, its iterator is also empty, containsKey always
     * return false, and isEmpty is always true. The add method simply return a new
     * node based on the added value.
     *
     * @param <U> Type of key.
     * @param <V> Type of value.
     */
    private static final class EmptyTreeMap<U, V> extends BKTreeMap<U, V> {
        protected EmptyTreeMap(Metric<U> metric) {
            super(metric);
        }

        @Override
        public boolean containsKey(U key) {
            return false;
        }

        @Override
        public Optional<V> get(U key) {
            return Optional.empty();
        }

        @Override
        public void get(U key, int queryDist, Map<Integer, Map<U, V>> results) {
        }

        @Override
        public BKTreeMap<U, V> add(U key, V value) {
            return new NodeTreeMap<>(_metric, key, value);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public Iterator<Map.Entry<U, V>> iterator() {
            return java.util.Collections.<Map.Entry<U, V>>emptyList().iterator();
        }
    }

    /**
     * A node holding one entry and its children keyed by distance.
     *
     * @param <U> Type of key.
     * @param <V> Type of value.
     */
    private static final class NodeTreeMap<U, V> extends BKTreeMap<U, V> {
        private final U _key;
        private final V _value;
        private scala.collection.Map<Integer, BKTreeMap<U, V>> _children;

        /**
         * Constructor for a TreeMap.
         *
         * @param key   Key for entry.
         * @param value Value for entry.
         */
        protected NodeTreeMap(Metric<U> metric, U key, V value) {
            // The raw cast is needed because Scala's empty map reaches Java without its type
            // parameters.
            this(metric, key, value, (scala.collection.Map) Map$.MODULE$.empty());
        }

        /**
         * Constructor for a TreeMap.
         *
         * @param key   Key for entry.
         * @param value Value for entry.
         */
        protected NodeTreeMap(Metric<U> metric,
                              U key,
                              V value,
                              scala.collection.Map<Integer, BKTreeMap<U, V>> children) {
            super(metric);
            assert key != null;
            assert value != null;
            // Values are never null, so Optional.of in get(key) cannot receive null.
            assert children != null;
            this._key = key;
            this._value = value;
            this._children = children;
        }

        private void addToResultMap(Map<Integer, Map<U, V>> results,
                                    U key,
                                    V value,
                                    int distance) {
            if (!results.containsKey(distance)) {
                results.put(distance, new LinkedHashMap<U, V>());
            }
            results.get(distance).put(key, value);
        }

        @Override
        public void get(U key, int queryDist, Map<Integer, Map<U, V>> results) {
            // Any key within queryDist of the query can only sit in child buckets
            // nodeDist-queryDist through nodeDist+queryDist; for example, d=5 and q=2 search
            // buckets 3 to 7. The lower bound is clamped to 1 because no child is kept at distance
            // 0.
            int nodeDist = _metric.distance(_key, key);

            if (nodeDist <= queryDist) {
                addToResultMap(results, _key, _value, nodeDist);
            }

            int startDist = Math.max(nodeDist - queryDist, 1);
            int endDist = nodeDist + queryDist;
            for (int i = startDist; i <= endDist; ++i) {
                if (_children.contains(i)) {
                    _children.apply(i).get(key, queryDist, results);
                }
            }
        }

        @Override
        public BKTreeMap<U, V> add(U key, V value) {
            int distance = _metric.distance(_key, key);

            // An equal key replaces only the value. The original key and all children are kept.
            if (distance == 0) {
                return new NodeTreeMap<U, V>(_metric, _key, value, _children);
            }

            // Only nodes on the path to the new key are copied. Sibling subtrees are shared
            // between the old and new maps.
            BKTreeMap<U, V> newChild;
            if (_children.contains(distance)) {
                newChild = _children.apply(distance).add(key, value);
            } else {
                newChild = new NodeTreeMap<U, V>(_metric, key, value);
            }

            // $plus replaces any existing child at this distance with the updated subtree.
            return new NodeTreeMap<U, V>(
                    _metric,
                    _key,
                    _value,
                    _children.$plus(new scala.Tuple2<>(distance, newChild))
            );
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Iterator<Map.Entry<U, V>> iterator() {
            // Order is this node first, then each child subtree in the Scala map's iteration
            // order.
            List<Iterator<Map.Entry<U, V>>> iterators = new LinkedList<>();
            iterators.add(
                    java.util.Collections.singleton(
                            (Map.Entry<U, V>) new AbstractMap.SimpleImmutableEntry<>(_key, _value)).iterator());
            for (scala.Tuple2<Integer, BKTreeMap<U, V>> entry : JavaConversions.asJavaCollection(_children)) {
                iterators.add(entry._2.iterator());
            }
            return Iterators.concat(iterators.iterator());
        }
    }

    /**
     * Creates a new instance of an empty BKTreeMap.
     *
     * @param metric The metric used to internally compare Keys. All keys
     *               in the TreeMap used for comparison must be compatible
     *               with the Metric. This call applies to all copies made
     *               of this map.
     * @param <U>    Key type.
     * @param <V>    Value type.
     * @return Empty BKTreeMap.
     */
    public static <U, V> BKTreeMap<U, V> empty(Metric<U> metric) {
        return new EmptyTreeMap<>(metric);
    }
}
