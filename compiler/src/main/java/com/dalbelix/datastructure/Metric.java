package com.dalbelix.datastructure;

/**
 * A metric on a set of type T is a function, which takes two
 * objects of type T and calculates a metric distance between them.  The
 * function is distance(x,y).  The distance function must obey the following properties:
 *   , distance(a,a) = 0
 *   , distance(a,b) = distance(b,a), with a,b in T
 *   , distance(a,c) <= distance(a, b) + distance(b, c), with a,b,c in T
 *
 */
public interface Metric<T> {
  /**
   * Calculates the metric distance between two objects of type T.
   *
   * @param a an object of type T to measure distance from
   * @param b an object of type T to measure distance to
   * @return  the metric distance between a and b
   */
  int distance(T a, T b);
}
