/*
 * Wraps a Set so that, when stats are enabled, each instance records how often it is queried, how
 * large it grows and what kind of elements it holds, grouped by a use-site id. wrap hands back
 * either the plain set or a StatsSet that delegates to it. Each StatsSet owns one Data record
 * stored in the static _globalData table. add, contains, remove, retainAll, removeAll and clear
 * update that record, and printStats aggregates the records per id and prints them to standard
 * error.
 */
package com.dalbelix.datastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatsSet<T> implements Set<T> {

  /**
   * Counters for one wrapped set; the booleans only ever go from false to true.
   */
  private static class Data {
    long maxElements = 0;
    long containsRequests = 0;
    long containsHits = 0;
    boolean elementComparable = false;
    boolean elementPrimitive = false;
    boolean elementsRemoved = false;
  }

  /**
   * Holds one list per id in first-use order; records are added per wrapped instance and never
   * dropped.
   */
  private final static Map<String, Collection<Data>> _globalData
      = new LinkedHashMap<>();

  /**
   * Appends a new record each time, so any id present here has at least one record.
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
   * An unknown id raises Error. Otherwise number is at least one. For example, three instances
   * with containsRequests 0, 0 and 3 give totalContains 3 and totalContainsSquared 9, so
   * averageContains is 1 and stdDevContains is sqrt(9/3 - 1), about 1.414.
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
    long totalContains = 0;
    long totalContainsSquared = 0;
    long totalContainsHit = 0;
    long totalContainsHitSquared = 0;
    long totalComparable = 0;
    long totalPrimitive = 0;
    long totalRemoved = 0;
    for(Data data : idData) {
      totalMax += data.maxElements;
      totalMaxSquared += data.maxElements * data.maxElements;
      totalContains += data.containsRequests;
      totalContainsSquared += data.containsRequests * data.containsRequests;
      totalContainsHit += data.containsHits;
      totalContainsHitSquared += data.containsHits * data.containsHits;
      absMax = Math.max(absMax, data.maxElements);
      if(data.elementsRemoved) {
        totalRemoved += 1;
      }
      if(data.elementComparable) {
        totalComparable += 1;
      }
      if(data.elementPrimitive) {
        totalPrimitive += 1;
      }
    }

    double averageMax = ((double)totalMax) / number;
    double stdDevMax = Math.sqrt((double)totalMaxSquared / number
        - averageMax * averageMax);
    double averageContains = ((double)totalContains) / number;
    double stdDevContains = Math.sqrt((double)totalContainsSquared / number
        - averageContains * averageContains);
    double averageContainsHit = ((double)totalContainsHit) / number;
    double stdDevContainsHit = Math.sqrt((double)totalContainsHitSquared
        / number
        - averageContainsHit * averageContainsHit);

    System.err.println("Report for use site ***" + id + "***");
    System.err.println("  Total instances allocated: " + number);
    System.err.println("  Absolute maximum elements " + absMax);
    System.err.println("  Average of maximum elements: " + averageMax);
    System.err
        .println("  Standard deviation of maximum elements: " + stdDevMax);
    System.err.println("  Average number of contains requests: "
        + averageContains);
    System.err.println("  Standard deviation of contains requests: "
        + stdDevContains);
    System.err.println("  Average number of contains request hits: "
        + averageContainsHit);
    System.err.println("  Standard deviation of contains request hits: "
        + stdDevContainsHit);
    System.err.println("  Instances using Comparable elements "
        + totalComparable);
    System.err.println("  Instances using Primitive elements "
        + totalPrimitive);
    System.err.println("  Instances where elements were removed "
        + totalRemoved);
  }

  /**
   * Orders ids by descending instance count; the stable sort keeps first-allocation order among
   * ties.
   */
  public static void printStats() {
    System.err
        .println("---------------------------------------------------------"
            + "-------------------------------------");
    System.err.println("StatsSet report");
    Comparator<Map.Entry<String, Collection<Data>>> dataComparator
        = new Comparator<Map.Entry<String, Collection<Data>>>() {
      @Override
      public int compare(Map.Entry<String, Collection<Data>> o1,
                         Map.Entry<String, Collection<Data>> o2) {
        return o2.getValue().size() - o1.getValue().size();
      }
    };
    List<Map.Entry<String, Collection<Data>>> list
        = new ArrayList<>(_globalData.entrySet());
    java.util.Collections.sort(list, dataComparator);

    for(Map.Entry<String, Collection<Data>> entry : list) {
      printStats(entry.getKey());
    }
    System.err
        .println("---------------------------------------------------------"
            + "-------------------------------------");
  }

  /**
   * Consulted only when wrap is called; sets wrapped earlier are unaffected by later changes.
   */
  private static boolean _enabled = false;

  public static void enableStats() {
    _enabled = true;
  }

  public static void diableStats() {
    _enabled = false;
  }

  private final Set<T> _set;
  private final Data _data;

  private StatsSet(String id, Set<T> set) {
    assert (id != null);
    assert (id.length() > 0);
    assert (set != null);
    _set = set;
    _data = allocateData(id);
  }

  /**
   * Returns the argument unchanged while disabled, so a StatsSet exists only for sets wrapped
   * after enableStats.
   */
  public static <T> Set<T> wrap(String id, Set<T> set) {
    assert (id != null);
    assert (id.length() > 0);
    assert (set != null);
    if(_enabled) {
      return new StatsSet<>(id, set);
    } else {
      return set;
    }
  }

  @Override
  public int size() {
    return _set.size();
  }

  @Override
  public boolean isEmpty() {
    return _set.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    // Each call is a request; only a true result also counts as a hit.
    _data.containsRequests += 1;
    if(_set.contains(o)) {
      _data.containsHits += 1;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public Iterator<T> iterator() {
    return _set.iterator();
  }

  @Override
  public Object[] toArray() {
    return _set.toArray();
  }

  @Override
  public <U> U[] toArray(U[] a) {
    return _set.toArray(a);
  }

  @Override
  public boolean add(T t) {
    boolean result = _set.add(t);
    // Size is taken after the add, so maxElements tracks the peak size even when the element was
    // already present.
    _data.maxElements = Math.max(_set.size(), _data.maxElements);
    // A null element matches no instanceof test, so it sets neither flag.
    if(t instanceof Comparable) {
      _data.elementComparable = true;
    }
    // Only boxed primitives set this flag; other Comparable types such as String set only
    // elementComparable.
    if(t instanceof Boolean || t instanceof Integer || t instanceof Short
       || t instanceof Long || t instanceof Byte || t instanceof Character
       || t instanceof Float || t instanceof Double) {
      _data.elementPrimitive = true;
    }
    return result;
  }

  @Override
  public boolean remove(Object o) {
    boolean result = _set.remove(o);
    // The flag is set even when nothing was removed.
    _data.elementsRemoved = true;
    return result;
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    // Checks the wrapped set directly rather than through contains, so these lookups are not
    // counted; an empty collection gives true.
    for(Object o : c) {
      if(!_set.contains(o)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean addAll(Collection<? extends T> c) {
    boolean changed = false;
    for(T t : c) {
      // Uses |= instead of || so add runs for every element even after one has succeeded, and each
      // element updates the stats.
      changed |= add(t);
    }
    return changed;
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    boolean result = _set.retainAll(c);
    // As with remove, the flag is set regardless of whether the set changed.
    _data.elementsRemoved = true;
    return result;
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    boolean result = _set.removeAll(c);
    _data.elementsRemoved = true;
    return result;
  }

  @Override
  public void clear() {
    _set.clear();
    _data.elementsRemoved = true;
  }

  @Override
  public boolean equals(Object o) {
    return o == this || _set.equals(o);
  }

  @Override
  public int hashCode() {
    return _set.hashCode();
  }

}
