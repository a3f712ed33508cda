package com.dalbelix.datastructure;

import com.dalbelix.common.Either;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * Provides utility functions that manipulate Maps.
 *
 */
public final class Maps {

  //// Util static methods ////

  /**
   * Adds t to the collection stored under s, creating the collection
   * if it is missing.
   */
  public static <S, T> void collectionAdd(Map<S, Collection<T>> map, S s, T t) {
    assert map != null;
    if (!map.containsKey(s)) {
      // Creates a new AdaptiveSet on first use of a key.
      map.put(s, AdaptiveSet.<T>create());
    }
    map.get(s).add(t);
  }

  public static <S, T> void collectionAddAll(Map<S, Collection<T>> map,
                                             S s, Collection<? extends T> c) {
    assert map != null; assert c != null;
    if (!map.containsKey(s)) {
      map.put(s, AdaptiveSet.<T>create());
    }
    map.get(s).addAll(c);
  }


  /**
   * gets the value for key stored in the map parameter if it
   * is there, and returns default otherwise.
   */
  public static <S, T> T getWithDefault(Map<S, T> map, S key, T def) {
    // A key mapped to null returns null, not def, because the check is on key presence.
    return map.containsKey(key) ? map.get(key) : def;
   
  }

  /**
   * Gets the value for key stored in the map parameter if it
   * is there, and an empty Optional otherwise.
   */
  public static <S, T> Optional<T> getAsOption(Map<S, T> map, S key) {
    // A key mapped to null makes Optional.of throw NullPointerException.
    return map.containsKey(key)
      ? Optional.of(map.get(key))
      : Optional.<T>empty();
   
  }

  /**
   * Gets a boolean value from a map, where the values are given as
   * strings.  Return false if key is missing.
   */
  public static Either<Boolean,String>
    getAsBoolean(Map<String,String> map, String key) {
    assert map != null;
    assert key != null;
    return getAsBoolean(map, key, false);
   
  }

  /**
   * Gets a boolean value from a map, where the values are given as
   * strings.  Return the default value if key is missing.
   */
  public static Either<Boolean,String>
    getAsBoolean(Map<String,String> map, String key, boolean defaultBool) {
    assert map != null;
    assert key != null;
    Optional<String> opt = getAsOption(map, key);

    if (opt.isPresent()) {
      String val = opt.get();
      assert val != null;
     
      // The match is exact and case-sensitive: "true" and "false" give Left, while "TRUE" or "yes"
      // give Right with the raw string.
      if ("true".equals(val)) {
        return Either.left(true);
      } else if ("false".equals(val)) {
        return Either.left(false);
      } else {
        return Either.right(val);
      }
    } else {
      // A missing key is not an error; the default is returned as Left.
      return Either.left(defaultBool);
    }
  }

  /**
   * Computes the union of two Maps if their key sets are disjoint.
   * Otherwise, an IllegalArgumentException is thrown.
   *
   * @param m1 The first map to unite.
   * @param m2 The second map to unite.
   */
  public static <K,V> Map<K,V> disjointUnion(Map<K,V> m1, Map<K,V> m2) {
    Map <K,V>m3 = AdaptiveMap.<K,V>create(m1);
    for (Map.Entry<K,V>e: m2.entrySet()) {
      K key = e.getKey();
      // Any key present in both maps throws, even if both map it to the same value.
      if (m3.containsKey(key)) {
        throw new IllegalArgumentException(
            "disjointUnion requires disjoint key sets, but key " +
            key + " found twice.");
      } else {
        m3.put(key, e.getValue());
      }
    }
    // The result is read-only.
    return Collections.unmodifiableMap(m3);
  }

  /**
   * Creates an adaptive map of key-value pairs from a collection of
   * associations.
   *
   * @throws IllegalArgumentException If any of the keys is null or
   *         duplicated.
   * @param entries Collection of key-value pairs.
   * @return An adaptive map that contains the entries.
   */
  public static <K, V>Map<K, V>
    fromElementPairs(Collection<? extends Tuple2<? extends K, ? extends V>>
      entries) {
    Map<K, V> m = AdaptiveMap.<K, V>create();
    for (Tuple2<? extends K, ? extends V> e : entries) {
      K k = e.get1();
      // Null keys are rejected as well as duplicates.
      if (k == null || m.containsKey(k)) {
        throw new IllegalArgumentException(k + " null or duplicated in " +
            entries);
      } else {
        m.put(k, e.get2());
      }
    }
    // Unlike disjointUnion and project, the returned map is not wrapped as read-only.
    return m;
  }

  /**
   * Creates an adaptive map with a single binding.
   *
   * @param k The key of the entry.
   * @param v The value of the entry.
   * @return An adaptive map with a single entry k -> v.
   */
  public static <K, V>Map<K, V> fromElements(K k, V v) {
    // A null k throws IllegalArgumentException via fromElementPairs.
    return Maps.<K, V>fromElementPairs(
        Collections.singletonList(Tuples.create(k, v)));
  } 

  /**
   * Computes the projection of a map to a set of keys.
   *
   * @param m Input map.
   * @param s Set of keys that specifies the projection.
   * @return The map with the bindings in m but only for keys in s.
   */
  public static<K, V>Map<K, V> project(Map<K, V> m, Collection<K> s) {
    assert m != null; assert s != null;
    Map<K, V> result = AdaptiveMap.<K, V>create();
    for (K k : s) {
      // Keys in s that are absent from m are skipped; keys mapped to null are kept.
      if (m.containsKey(k)) {
        result.put(k, m.get(k));
      }
    }
    return Collections.unmodifiableMap(result);
   
  }
}
