package com.dalbelix.datastructure;

import com.dalbelix.common.Function1;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides utility functions that manipulate Lists.  Currently, they're
 * focused on immutable Lists and Java 5 idioms.
 *
 */
public final class Lists {

  private Lists() {
    // Util class.
  }

  /**
   * Returns the first element of the List.
   *
   * @param list A non-empty List.
   * @return The first element of the input list.
   */
  public static<T> T head(List<T> list) {
    assert list != null;
    // An empty list throws IndexOutOfBoundsException.
    return list.get(0);
  }

  /**
   * Returns the List without its first element.
   *
   * @param list A non-empty List from which we drop the first element.
   * @return The input list without its first element.
   */
  public static<T> List<T> tail(List<T> list) {
    assert list != null;
    // Returns a read-only view backed by the input, not a copy, so later writes to the input show
    // through. An empty input throws.
    return Collections.unmodifiableList(list.subList(1, list.size()));
  }

  /**
   * Returns the last element of the List.
   *
   * @param list A non-empty List.
   * @return The last element of the input list.
   */
  public static<T> T last(List<T> list) {
    assert list != null;
    // An empty list makes the index -1, which throws IndexOutOfBoundsException.
    return list.get(list.size() - 1);
  }

  /**
   * Returns the List without its last element.
   *
   * @param list A non-empty List from which we drop the last element.
   * @return The input list without its last element.
   */
  public static<T> List<T> init(List<T> list) {
    assert list != null;
    // Also a view backed by the input; an empty input gives subList(0, -1), which throws.
    return Collections.unmodifiableList(list.subList(0, list.size() - 1));
   
  }

  /**
   * Returns the List of objects obtained by applying function fct to
   * the elements of the input Collection collection.
   * @param collection Collection whose elements _e_ are mapped.
   * @param fct An object whose apply method returns fct(_e_) if called
   *            on an element of collection
   * @return The constructed List.
   */
  public static<T,U>List<U> mapModifiableResult(Iterable<T> collection,
                                                Function1<T,U> fct) {
    assert collection != null;
    assert fct != null;
    // A fresh LinkedList, so callers may mutate the result.
    LinkedList<U> l = new LinkedList<U>();
    for(T t : collection) l.addLast(fct.apply(t));
    return l;
   
  }

  /**
   * Returns the List of objects obtained by applying function fct to
   * the elements of the input Collection collection.
   * @param collection Collection whose elements _e_ are mapped.
   * @param fct An object whose apply method returns fct(_e_) if called
   *            on an element of collection
   * @return The constructed, unmodifiable List.
   */
  public static<T,U>List<U> map(Iterable<T> collection, Function1<T,U> fct) {
    // Wraps the fresh list, so nobody else holds a writable reference to it.
    return Collections.unmodifiableList(mapModifiableResult(collection, fct));
  }

  /**
   * Concatenates a collection of lists.
   */
  public static <T> List<T> concatAll(
      Collection<? extends List<? extends T>> ls) {
    assert ls != null;
    List<T> accumulator = new LinkedList<T>();
    for (List<? extends T> l : ls) {
      if (l == null) {
        // A null inner list is rejected, because addAll cannot take it.
        throw new IllegalArgumentException("Lists must be non-null");
      }
      accumulator.addAll(l);
    }
    // The result is a modifiable LinkedList, unlike most helpers in this class.
    return accumulator;
  }

  /**
   * Concatenates the given lists.
   *
   * @param ls the list of lists to concatenate together
   */
  public static <T> List<T> concat(List<? extends T>... ls) {
    assert ls != null;
    return concatAll(Arrays.asList(ls));
  }

  /**
   * Returns list with new "head" x and tail xs.
   * @param x List element to be added to list xs
   * @param xs List onto which x is consed.
   */
  public static<T>List<T>cons(T x, List<? extends T> xs) {
    return Lists.concat(Collections.singletonList(x), xs);
  }

  public static <T> List<T> fromElements(T... xs) {
    // Copying into an ArrayList first means later writes to the varargs array do not affect the
    // result.
    return Collections.unmodifiableList(new ArrayList<T>(Arrays.asList(xs)));
  }

  public static <T> List<T> fromElements(Iterable<? extends T> xs) {
    assert xs != null;
    List<T> l = new LinkedList<T>();
    for(T x : xs)l.add(x);
    return Collections.unmodifiableList(l);
   
  }

  /**
   * Unzips a list of pairs into a pair of lists.
   */
  public static <S, T> Tuple2<List<S>, List<T>>
    unzipModifiable(Iterable<Tuple2<S, T>> xs) {
    assert xs != null;
    List<S> l = new ArrayList<S>();
    List<T> r = new ArrayList<T>();
    for (Tuple2<S, T> x : xs) {
      l.add(x.get1());
      r.add(x.get2());
    }
    // Both lists are fresh ArrayLists that callers may mutate.
    return Tuples.create(l, r);
  }

  /**
   * Unzips a list of pairs into a pair of lists.
   */
  public static <S, T> Tuple2<List<S>, List<T>>
    unzip(Iterable<Tuple2<S, T>> xs) {
    Tuple2<List<S>, List<T>> ll = unzipModifiable(xs);
    return Tuples.<List<S>, List<T>>create(
        Collections.unmodifiableList(ll.get1()), Collections.unmodifiableList(ll.get2()));
   
  }
}
