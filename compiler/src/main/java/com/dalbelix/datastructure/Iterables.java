package com.dalbelix.datastructure;

import com.dalbelix.common.Function2;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class Iterables {

  private Iterables() {
    // Util class.
  }

  /**
   * Returns an <code>Iterable</code> object without its "contravariant"
   * elements, i.e. those elements of <code>it</code> that are not instances
   * of the given class.  Null elements are kept.
   *
   * @param <T> Compile-time element type returned by the <code>Iterable</code>
   *        (provided by the user).
   * @param <S> Runtime element type returned by the <code>Iterable</code>
   *        (deduced from the input).
   * @param it <code>Iterable</code> object to preprocess.
   * @param clazz The <code>Class</code> whose instances will be returned
   *        in <code>it</code>.
   * @return The <code>Iterable</code> object without its contravariant
   *         elements smuggled in as objects of type <code>S</code>.
   */
  public static <T,S extends T> Iterable<S> filterByType(
      Iterable<T> it, Class<S> clazz) {
    assert it != null;
    assert clazz != null;
    List<S> l = new LinkedList<S>();
    for (T x : it) {
      // Null elements pass through, because clazz.cast(null) returns null.
      if ((x == null) || clazz.isInstance(x)) {
        l.add(clazz.cast(x));
      }
    }
    // The result is an eager, read-only snapshot; later changes to it are not reflected.
    return Collections.<S>unmodifiableList(l);
  }

  /**
   * Fold on an iterable; each element is combined with the fold of
   * the elements after it.
   *
   * @param f The binary function to use for folding.
   * @param acc The initial accumulator value.
   * @param xs The values which should be folded.
   */
  private static<A,B>B foldr(Function2<? super A,? super B,B> f, B acc,
                             Iterator<? extends A> xs)
  {
    // For [a, b, c] this yields f(a, f(b, f(c, acc))), so the last element is combined with acc
    // first.
    return xs.hasNext() ?
           f.apply(xs.next(), foldr(f, acc, xs)) :
           acc;
  }
  public static<A,B>B foldr(Function2<? super A,? super B,B> f, B acc,
                            Iterable<? extends A> xs)
  {
    assert f != null;
    assert xs != null;
    return foldr(f, acc, xs.iterator());
  }
}
