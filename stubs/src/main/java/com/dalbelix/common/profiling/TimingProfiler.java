// Stand-in for the maker's support library (com.dalbelix.common.profiling).
package com.dalbelix.common.profiling;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profiler that measures the wall-clock time of every entered region.
 *
 * Each thread has its own current run, started by initialize. A region entered on a thread
 * without a run of its own (e.g. a worker thread) is counted in the most recently started run
 * that is still open; with no open run at all it is not counted. Runs ended by stop are kept per
 * category; report and histograms summarize the kept runs of a category.
 */
public class TimingProfiler implements Profiler {
  /** Histogram buckets: bucket 0 holds times under 2 microseconds, bucket i > 0 [2^i, 2^(i+1)). */
  private static final int BUCKETS = 40;

  private static final class Stat {
    long calls;
    long totalNanos;
    long maxNanos;
    final long[] buckets = new long[BUCKETS];

    synchronized void add(long nanos) {
      calls++;
      totalNanos += nanos;
      maxNanos = Math.max(maxNanos, nanos);
      long micros = nanos / 1000;
      int b = micros <= 1 ? 0 : 63 - Long.numberOfLeadingZeros(micros);
      buckets[Math.min(b, BUCKETS - 1)]++;
    }

    synchronized void addTo(Stat into) {
      into.calls += calls;
      into.totalNanos += totalNanos;
      into.maxNanos = Math.max(into.maxNanos, maxNanos);
      for (int i = 0; i < BUCKETS; i++) {
        into.buckets[i] += buckets[i];
      }
    }
  }

  private static final class Run {
    final String category;
    final Map<String, Stat> stats = new ConcurrentHashMap<String, Stat>();

    Run(String category) {
      this.category = category;
    }

    void record(String label, long nanos) {
      stats.computeIfAbsent(label, l -> new Stat()).add(nanos);
    }
  }

  private static final class Token {
    final Run run;
    final String label;
    final long start;

    Token(Run run, String label, long start) {
      this.run = run;
      this.label = label;
      this.start = start;
    }
  }

  private final ThreadLocal<Run> _current = new ThreadLocal<Run>();
  private volatile Run _latest = null;
  /** Kept runs by category; guarded by this. */
  private final Map<String, List<Run>> _kept = new HashMap<String, List<Run>>();

  public TimingProfiler() {}

  @Override
  public void initialize(String category, String name) {
    Run run = new Run(category);
    _current.set(run);
    _latest = run;
  }

  @Override
  public Object enter(String label) {
    Run run = _current.get();
    if (run == null) {
      run = _latest;
    }
    return new Token(run, label, System.nanoTime());
  }

  @Override
  public void exit(Object token) {
    long end = System.nanoTime();
    Token t = (Token) token;
    if (t.run != null) {
      t.run.record(t.label, end - t.start);
    }
  }

  @Override
  public void stop() {
    Run run = end();
    if (run != null) {
      synchronized (this) {
        _kept.computeIfAbsent(run.category, c -> new ArrayList<Run>()).add(run);
      }
    }
  }

  @Override
  public void discard() {
    end();
  }

  /** Ends this thread's current run and returns it (null if none). */
  private Run end() {
    Run run = _current.get();
    _current.remove();
    if (run != null && _latest == run) {
      _latest = null;
    }
    return run;
  }

  private synchronized List<Run> keptRuns(String category) {
    List<Run> runs = _kept.get(category);
    return runs == null ? Collections.<Run>emptyList() : new ArrayList<Run>(runs);
  }

  /** Sums the stats of the runs per label, sorted by label. */
  private static Map<String, Stat> merge(List<Run> runs) {
    Map<String, Stat> merged = new TreeMap<String, Stat>();
    for (Run run : runs) {
      for (Map.Entry<String, Stat> e : run.stats.entrySet()) {
        e.getValue().addTo(merged.computeIfAbsent(e.getKey(), l -> new Stat()));
      }
    }
    return merged;
  }

  private static String ms(long nanos) {
    return String.format("%.3f", nanos / 1e6);
  }

  @Deprecated
  @Override
  public String report(String category) {
    List<Run> runs = keptRuns(category);
    Map<String, Stat> merged = merge(runs);
    List<Map.Entry<String, Stat>> entries = new ArrayList<Map.Entry<String, Stat>>(merged.entrySet());
    entries.sort((a, b) -> Long.compare(b.getValue().totalNanos, a.getValue().totalNanos));

    StringWriter sw = new StringWriter();
    PrintWriter w = new PrintWriter(sw);
    w.printf("Profile %s: %d run(s)%n", category, runs.size());
    w.printf("%-60s %10s %14s %12s %12s%n", "region", "calls", "total ms", "avg ms", "max ms");
    for (Map.Entry<String, Stat> e : entries) {
      Stat s = e.getValue();
      w.printf("%-60s %10d %14s %12s %12s%n", e.getKey(), s.calls, ms(s.totalNanos),
               ms(s.totalNanos / s.calls), ms(s.maxNanos));
    }
    w.flush();
    return sw.toString();
  }

  @Override
  public void histograms(String category, File out) {
    Map<String, Stat> merged = merge(keptRuns(category));
    try (Writer w = new OutputStreamWriter(new FileOutputStream(out, true), StandardCharsets.UTF_8)) {
      w.write("Histograms " + category + " (time per call)\n");
      for (Map.Entry<String, Stat> e : merged.entrySet()) {
        Stat s = e.getValue();
        w.write(e.getKey() + " (" + s.calls + " calls, total " + ms(s.totalNanos) + " ms)\n");
        for (int i = 0; i < BUCKETS; i++) {
          if (s.buckets[i] == 0) {
            continue;
          }
          String range = i == 0 ? "< 2 us" : (1L << i) + " - " + ((1L << (i + 1)) - 1) + " us";
          w.write(String.format("  %-28s %10d%n", range, s.buckets[i]));
        }
      }
    } catch (IOException ex) {
      throw new UncheckedIOException("Could not write histograms to " + out, ex);
    }
  }
}
