package com.dalbelix.compiler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A compilation result that is composed of sub-results.
 *
 */
public class MultiResult<R extends Result> extends Result {

  /** The list of results. */
  private final List<R> _results;

  /** The list of errors. */
  private final List<Problem> _errors;

  /** The list of warnings. */
  private final List<Problem> _warnings;

  private MultiResult(List<R> results, List<Problem> errors, List<Problem> warnings) {
    assert(results != null);
    assert(errors != null);
    assert(warnings != null);
    // Results are held as an unmodifiable view. Nothing can change them through getResults, but
    // later changes to the caller's list still show.
    _results = Collections.unmodifiableList(results);
    _errors = errors;
    _warnings = warnings;
  }

  /**
   * Factory method.
   *
   * @param results a <code>List</code> value
   * @return a <code>MultiResult</code> value
   */
  public static <R extends Result> MultiResult newInstance(List<R> results,
                                                           List<Problem> errors,
                                                           List<Problem> warnings) {
    return new MultiResult<R>(results, errors, warnings);
  }

  /**
   * Factory method.
   *
   * @param results a <code>List</code> value
   * @return a <code>MultiResult</code> value
   */
  public static <R extends Result> MultiResult newInstance(List<R> results) {
    return new MultiResult<R>(results, Collections.<Problem>emptyList(),
                              Collections.<Problem>emptyList());
  }

  /**
   * Factory method.
   *
   * @param result an <code>R</code> value that can be a subtype of <code>Result</code>
   * @return a <code>MultiResult</code> value
   */
  public static <R extends Result> MultiResult newInstance(R result) {
    // Wraps a single result in a one-element list with no errors or warnings of its own.
    List<R> results = new LinkedList<R>();
    results.add(result);
    return newInstance(results);
  }

  /**
   * Returns false if any of its sub-results fail. It does not look at errors contained
   * in this result only.
   *
   * @return a <code>boolean</code> value
   */
  @Override
  public boolean success() {
    // Only sub-results decide success, so an empty result list succeeds even when this object's
    // own error list is non-empty.
    for (R r : _results) {
      if (!r.success()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public List<Problem> getErrors() {
    // Builds a fresh list on each call, with this object's own errors first and then each
    // sub-result's errors in list order.
    List<Problem> problems = new LinkedList<Problem>();
    problems.addAll(_errors);
    for (R r : _results) {
      problems.addAll(r.getErrors());
    }
    return problems;
  }

  @Override
  public List<Problem> getWarnings() {
    // Same order as getErrors.
    List<Problem> problems = new LinkedList<Problem>();
    problems.addAll(_warnings);
    for (R r : _results) {
      problems.addAll(r.getWarnings());
    }
    return problems;
  }

  /**
   * Returns a list of all the results in this object.
   *
   * @return a <code>List</code> value
   */
  public List<R> getResults() {
    return _results;
  }

  /**
   * Returns the number of results contained in this object.
   *
   * @return an <code>int</code> value
   */
  public int resultCount() {
    return _results.size();
  }

}
