/*
 * Wraps a Map so that, when stats are enabled, each instance counts how it is used under a named
 * use site and can report totals to standard error. wrap returns either the given map untouched or
 * a StatsMap that delegates every call to it. Each StatsMap adds one Data record to the static
 * _globalData table under its id. Its containsKey, containsValue, put, putAll, remove and clear
 * calls update that record, and printStats later folds all records of an id into averages and
 * standard deviations. enableStats must run before wrap for any counting to happen.
 */
package com.dalbelix.datastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StatsMap<K, V> implements Map<K, V> {

  /**
   * Per-instance counters: maxElements is the largest size seen, the request and hit fields only
   * grow, and each boolean turns true once and is never reset.
   */
  private static class Data {
    long maxElements = 0;
    long containsKeyRequests = 0;
    long containsKeyHits = 0;
    long containsValueRequests = 0;
    long containsValueHits = 0;
    boolean keyComparable = false;
    boolean keyPrimitive = false;
    boolean elementsRemoved = false;
  }

  /**
   * Keyed by use-site id in first-allocation order, with one Data per StatsMap created under that
   * id. Entries are never removed, so records of maps no longer in use still count in reports.
   */
  private final static Map<String, Collection<Data>> _globalData
      = new LinkedHashMap<>();

  /**
   * Creates the id's list on first use and always appends a fresh record, so no list stored here
   * is ever empty.
   */
  private static Data allocateData(String id) {
    if(!_globalData.containsKey(id)) {
      _globalData.put(id, new ArrayList<>());
    }
    Collection<Data> idData = _globalData.get(id);
    Data data = new Data();
    idData.add(data);
    return data;
  }

  /**
   * Throws Error for an id that was never wrapped. Since allocateData always adds a record, number
   * is at least one and the divisions below never divide by zero.
   */
  public static void printStats(String id) {
    if(!_globalData.containsKey(id)) {
      throw new Error("No data for use site " + id);
    }
    Collection<Data> idData = _globalData.get(id);
    int number = idData.size();
    long totalMax = 0;
    long totalMaxSquared = 0;
    long absMax = 0;
    long totalKey = 0;
    long totalKeyHit = 0;
    long totalKeyHitSquared = 0;
    long totalKeySquared = 0;
    long totalValue = 0;
    long totalValueSquared = 0;
    long totalValueHit = 0;
    long totalValueHitSquared = 0;
    long totalComparable = 0;
    long totalPrimitive = 0;
    long totalRemoved = 0;
    for(Data data : idData) {
      totalMax += data.maxElements;
      totalMaxSquared += data.maxElements * data.maxElements;
      absMax = Math.max(absMax, data.maxElements);
      totalKey += data.containsKeyRequests;
      totalKeySquared += data.containsKeyRequests * data.containsKeyRequests;
      totalKeyHit += data.containsKeyHits;
      totalKeyHitSquared += data.containsKeyHits * data.containsKeyHits;
      totalValue += data.containsValueRequests;
      totalValueSquared += data.containsValueRequests
          * data.containsValueRequests;
      totalValueHit += data.containsValueHits;
      totalValueHitSquared += data.containsValueHits * data.containsValueHits;
      // The flags are reported as counts of instances that ever set them, not as averages.
      if(data.elementsRemoved) {
        totalRemoved += 1;
      }
      if(data.keyComparable) {
        totalComparable += 1;
      }
      if(data.keyPrimitive) {
        totalPrimitive += 1;
      }
    }

    // Population standard deviation is the mean of squares minus the squared mean. For two
    // instances with maxElements 2 and 4, totalMax is 6 and totalMaxSquared is 20, so averageMax
    // is 3 and stdDevMax is sqrt(20/2 - 9) = 1.
    double averageMax = ((double)totalMax) / number;
    double stdDevMax = Math.sqrt((double)totalMaxSquared / number
        - averageMax * averageMax);
    double averageKey = ((double)totalKey) / number;
    double stdDevKey = Math.sqrt((double)totalKeySquared / number
        - averageKey * averageKey);
    double averageKeyHit = ((double)totalKeyHit) / number;
    double stdDevKeyHit = Math.sqrt((double)totalKeyHitSquared / number
        - averageKeyHit * averageKeyHit);
    double averageValue = ((double)totalValue) / number;
    double stdDevValue = Math.sqrt((double)totalValueSquared / number
        - averageValue * averageValue);
    double averageValueHit = ((double)totalValueHit) / number;
    double stdDevValueHit = Math.sqrt((double)totalValueHitSquared / number
        - averageValueHit * averageValueHit);

    System.err.println("Report for use site ***" + id + "***");
    System.err.println("  Total instances allocated: " + number);
    System.err.println("  Absolute maximum elements " + absMax);
    System.err.println("  Average of maximum elements: " + averageMax);
    System.err
        .println("  Standard deviation of maximum elements: " + stdDevMax);
    System.err.println("  Average containsKey requests: " + averageKey);
    System.err
        .println("  Standard deviation of containsKey requests: "
            + stdDevKey);
    System.err.println("  Average containsKey hits: " + averageKeyHit);
    System.err.println("  Standard deviation of containsKey hits: "
        + stdDevKeyHit);
    System.err.println("  Average containsValue requests: " + averageValue);
    System.err.println("  Standard deviation of containsValue requests: "
        + stdDevValue);
    System.err.println("  Average containsValue hits: " + averageValueHit);
    System.err.println("  Standard deviation of containsValue hits: "
        + stdDevValueHit);
    System.err.println("  Instances using Comparable keys " + totalComparable);
    System.err.println("  Instances using Primitive keys " + totalPrimitive);
    System.err.println("  Instances where elements were removed "
        + totalRemoved);
  }

  /**
   * Prints every use site, most instances first. Collections.sort is stable, so ids with equal
   * counts keep the order in which they were first allocated.
   */
  public static void printStats() {
    System.err
        .println("---------------------------------------------------------"
            + "-------------------------------------");
    System.err.println("StatsMap report");
    Comparator<Map.Entry<String, Collection<Data>>> dataComparator
        = new Comparator<Map.Entry<String, Collection<Data>>>() {
      @Override
      public int compare(Map.Entry<String, Collection<Data>> o1,
                         Map.Entry<String, Collection<Data>> o2) {
        return o2.getValue().size() - o1.getValue().size();
      }
    };
    List<Map.Entry<String, Collection<Data>>> list =
        new ArrayList<>
            (_globalData.entrySet());
    java.util.Collections.sort(list, dataComparator);

    for(Map.Entry<String, Collection<Data>> entry : list) {
      printStats(entry.getKey());
    }
    System.err
        .println("---------------------------------------------------------"
            + "-------------------------------------");
  }

  /**
   * Read only by wrap, so toggling it affects only maps wrapped afterwards: already wrapped maps
   * keep counting and plain maps stay plain.
   */
  private static boolean _enabled = false;

  public static void enableStats() {
    _enabled = true;
  }

  public static void diableStats() {
    _enabled = false;
  }

  private final Map<K, V> _map;
  private final Data _data;

  private StatsMap(String id, Map<K, V> map) {
    assert (id != null);
    assert (id.length() > 0);
    assert (map != null);
    _map = map;
    _data = allocateData(id);
  }

  /**
   * With stats disabled this returns the argument itself, so callers get a plain Map and no data
   * is recorded for id.
   */
  public static <K, V> Map<K, V> wrap(String id, Map<K, V> map) {
    assert (id != null);
    assert (id.length() > 0);
    assert (map != null);
    if(_enabled) {
      return new StatsMap<K, V>(id, map);
    } else {
      return map;
    }
  }

  @Override
  public int size() {
    return _map.size();
  }

  @Override
  public boolean isEmpty() {
    return _map.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    // Every call counts as a request and only true answers as hits; get is never counted.
    _data.containsKeyRequests += 1;
    if(_map.containsKey(key)) {
      _data.containsKeyHits += 1;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean containsValue(Object value) {
    _data.containsValueRequests += 1;
    if(_map.containsValue(value)) {
      _data.containsValueHits += 1;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public V get(Object key) {
    return _map.get(key);
  }

  @Override
  public V put(K key, V value) {
    V result = _map.put(key, value);
    // Size is read after the insert, so this keeps the largest size ever reached. For example, put
    // three distinct keys, remove one and put another, and maxElements stays 3.
    _data.maxElements = Math.max(_map.size(), _data.maxElements);
    // A null key fails every instanceof test, so it sets neither flag.
    if(key instanceof Comparable) {
      _data.keyComparable = true;
    }
    // Only the eight boxed primitive types count here; a String key is Comparable but not
    // primitive.
    if(key instanceof Boolean || key instanceof Integer || key instanceof Short
       || key instanceof Long || key instanceof Byte || key instanceof Character
       || key instanceof Float || key instanceof Double) {
      _data.keyPrimitive = true;
    }
    return result;
  }

  @Override
  public V remove(Object key) {
    V result = _map.remove(key);
    // Set whether or not the key was present, so the flag records an attempted removal.
    _data.elementsRemoved = true;
    return result;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m) {
    // Goes through put so each entry updates the size high-water mark and the key flags.
    for(Entry<? extends K, ? extends V> entry : m.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public void clear() {
    _map.clear();
    _data.elementsRemoved = true;
  }

  @Override
  public Set<K> keySet() {
    return _map.keySet();
  }

  @Override
  public Collection<V> values() {
    return _map.values();
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return _map.entrySet();
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hashing follow the wrapped map, so a StatsMap equals any map holding the same
    // entries.
    return o == this || _map.equals(o);
  }

  @Override
  public int hashCode() {
    return _map.hashCode();
  }

}
