// Stand-in for the maker's support library (com.dalbelix.common.profiling).
package com.dalbelix.common.profiling;

import java.io.File;

/**
 * Times labelled regions of code. Measurements are grouped in runs: a run starts with
 * initialize and ends with stop (kept) or discard (dropped). One profiler may serve many threads.
 */
public interface Profiler {
  /**
   * Starts a run in the given category ("COMPILER", "LINKER").
   */
  void initialize(String category, String name);

  /**
   * Enters the region with the given label.
   *
   * @return the token to pass to exit.
   */
  Object enter(String label);

  /**
   * Leaves the region entered with token.
   */
  void exit(Object token);

  /**
   * Ends the current run and keeps its measurements. Does nothing without a current run.
   */
  void stop();

  /**
   * Ends the current run and drops its measurements. Does nothing without a current run.
   */
  void discard();

  /**
   * @return a summary of the kept runs of the category; never null.
   */
  @Deprecated
  String report(String category);

  /**
   * Appends histograms of the region times of the kept runs of the category to out.
   */
  void histograms(String category, File out);
}
