/*
 * Runs external commands and builds their command lines. runToCompletion returns the exit code,
 * stdout and stderr, while CommandBuilder assembles argument lists by returning a new builder for
 * each addition.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.Streams;
import com.dalbelix.common.Tuple3;
import com.dalbelix.common.Tuples;
import com.dalbelix.datastructure.Lists;
import com.dalbelix.datastructure.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Processes {
  /**
   * Starts a process defined by the given ProcessBuilder, reads the entire
   * output of the process, and waits for the process to complete.
   */
  public static Tuple3<Integer, String, String> runToCompletion(ProcessBuilder pb)
      throws IOException {
    assert pb != null;

    final ExecutorService executor = Executors.newFixedThreadPool(3);
    final Process p = pb.start();
    // Closing stdin right away tells the child process it will get no input, so it cannot block
    // waiting to read.
    p.getOutputStream().close();
    final InputStream stdOut = p.getInputStream();
    final InputStream stdErr = p.getErrorStream();

    // Both output streams are drained on separate threads, so a child that fills one pipe's buffer
    // cannot stall while the other is being read.
    final Future<String> stdOutAsString = executor.submit(new Callable<String>() {
      @Override
      public String call() throws IOException {
        return Streams.readAll(stdOut);
      }
    });

    final Future<String> stdErrAsString = executor.submit(new Callable<String>() {
      @Override
      public String call() throws IOException {
        return Streams.readAll(stdErr);
      }
    });

    final Tuple3<Integer, String, String> result;
    try {
      result = Tuples.create(p.waitFor(),
                             stdOutAsString.get(),
                             stdErrAsString.get());
    } catch (InterruptedException e) {
      // Interruption and reader failures are rethrown unchecked, wrapping the original cause.
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      throw new RuntimeException(e);
    } finally {
      p.getOutputStream().close();
      executor.shutdown();
    }

    return result;
  }

  /**
   * Every add returns a new builder built from Lists.concat, and newInstance copies the initial
   * parts into its own list.
   */
  public static final class CommandBuilder {
    final List<String> _cmdParts;

    private CommandBuilder(List<String> l) {
      _cmdParts = l;
    }

    public static CommandBuilder newInstance(String... parts) {
      return new CommandBuilder(new ArrayList<String>(Arrays.asList(parts)));
    }

    public CommandBuilder add(String... parts) {
      return add(Arrays.asList(parts));
    }

    public CommandBuilder add(List<String> parts) {
      return new CommandBuilder(Lists.concat(_cmdParts, parts));
    }

    public CommandBuilder maybeAdd(boolean shouldAdd, String... parts) {
      return shouldAdd ? add(parts) : this;
    }

    public String[] asArray() {
      return _cmdParts.toArray(new String[_cmdParts.size()]);
    }

    /**
     * Joins the parts with single spaces and applies no quoting, so parts that contain spaces are
     * not distinguishable in the result.
     */
    public String asString() {
      return Strings.join(_cmdParts, " ");
    }
  }
}
