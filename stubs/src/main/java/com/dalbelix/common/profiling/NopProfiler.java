// Stand-in for the maker's support library (com.dalbelix.common.profiling).
package com.dalbelix.common.profiling;

import java.io.File;

/**
 * The profiler that measures nothing.
 */
public final class NopProfiler implements Profiler {
  public static final NopProfiler INSTANCE = new NopProfiler();

  private NopProfiler() {}

  @Override public void initialize(String category, String name) {}

  @Override public Object enter(String label) { return null; }

  @Override public void exit(Object token) {}

  @Override public void stop() {}

  @Override public void discard() {}

  @Deprecated
  @Override public String report(String category) { return ""; }

  @Override public void histograms(String category, File out) {}
}
