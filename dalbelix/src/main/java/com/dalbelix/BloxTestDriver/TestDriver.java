/*
 * Runs compiler frontend tests and reports how many passed. It reads command-line flags into
 * static settings, then either takes one test file or walks the test directory to build tasks. The
 * tasks run one at a time on a single-thread executor, and a summary is printed whose exit code is
 * 2 when any test failed. Each task pulls annotations such as @Stage, @Version, @ExpectedErrors
 * and @LB0ContainsClause out of source comments into a TestSpecification, hands it to
 * FrontendTestCase, and reports mismatches on the shared outputStream. Because every task reads
 * the static flags and counters, parseArgs must run before runTests.
 */
package com.dalbelix.BloxTestDriver;

import com.dalbelix.common.VersionNumber;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Files;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.Main;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.standalone.SeparateCompilationDriver;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.compiler.util.Libraries;
import com.dalbelix.datastructure.Option;

import datalog.ast.DatalogParser;
import datalog.ast.DatalogScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Driver for frontend test cases. */
public class TestDriver {

  ////////////////////////////////////////////////////////////////////////////
  // Arguments
  ////////////////////////////////////////////////////////////////////////////

  protected static void usage() {
    // Printed when argv is empty, and when an option that needs a value is last or is followed by
    // another dash token.
    System.out.println(
        "Usage: java com.dalbelix.junit.TestDriver"
            + " [-testDir directory] [-testFile file]"
            + " [-resultFile file] [-verbose] [-import] [-testImport] [-compilerAPI] [-testCompilerAPI] \n\n"
            + "If no test directory or file is specified, "
            + "all tests under current directory will be executed. \n\n"
            + "If a resultFile is specified, output is sent to the specified file. "
            + "Otherwise, test results are printed to stdout.\n\n"
            + "If verbose is specified, failure messages are printed. "
            + "Otherwise, only results are."
            + "If testImport is specified, imported compiler output is exported to protobuf and compared with initial compiler protobuf,"
            + " for testing of program analysis tool.\n\n"
            + "If exportOnly is specified, imported compiler output is exported to protobuf but not compared with initial compiler"
            + " protobuf.\n\n");
  }

  /**
   * Name given by -testDir; a relative name resolves against the working directory when parseArgs
   * turns it into testDir.
   */
  protected static String testDirName = ".";
  /**
   * runDirectory starts its walk here.
   */
  protected static File testDir = null;
  /**
   * When non-null, runTests builds a single FileTask for testFile and skips the directory walk.
   */
  protected static String testFileName = null;
  protected static File testFile = null;

  /**
   * runTests updates these after each future completes, so numTests always equals passedTests plus
   * failedTests once it returns normally.
   */
  protected static int numTests = 0;
  protected static int passedTests = 0;
  protected static int failedTests = 0;

  /**
   * With -verbose, the single-file summary echoes the full compiler output between BEGIN and END
   * markers, whether or not the test passed.
   */
  protected static boolean verbose = false;
  /**
   * With -progress, each task prints the file or project directory it is about to test.
   */
  protected static boolean progress = false;
  protected static boolean analysis = false;
  protected static boolean protobufImportOnly = false;
  protected static boolean testImport = false;
  protected static boolean exportOnly = false;
  /**
   * Passed to both FrontendTestCase entry points for every task.
   */
  protected static boolean cleanUpAfterTest = true;
  protected static boolean disableAnalysisLibraries = false;
  protected static boolean declOnly = true;

  /**
   * Replaced by a PrintStream on the -resultFile path; cleanUp closes it only when it is no longer
   * System.out.
   */
  protected static PrintStream outputStream = System.out; // the default

  /**
   * Holds canonical paths, so relative and absolute spellings of the same directory both match in
   * ignoreFile.
   */
  protected static Set<String> excludeDirs = new HashSet<>();

  /**
   * Only printed by runTests; the executor there is single-threaded regardless.
   */
  private static final boolean _sequential = true;

  /**
   * Scans argv once. Each recognised flag sets a static field, and flags that take a value advance
   * i past it, so "-testDir a -verbose" sets testDirName to "a" and verbose to true. Tokens
   * without a leading '-' and unknown flags are passed over silently. An empty argv prints usage
   * and exits with status 0.
   */
  protected static void parseArgs(String[] argv) {
    if (argv.length == 0) {
      usage();
      System.exit(0);
    }
    for (int i = 0; i < argv.length; i++) {
      if (argv[i].startsWith("-")) {
        // If optArgOk fails, usage is printed and the flag is dropped, leaving the default
        // directory in place.
        if (argv[i].equals("-testDir")) {
          if (optArgOk(argv, i)) {
            testDirName = argv[++i];
          }
        }

        if (argv[i].equals("-testFile")) {
          if (optArgOk(argv, i)) {
            testFileName = argv[++i];
            testFile = new File(testFileName);
          }
        }

        // If canonicalisation throws, the stack trace is printed and that directory is simply not
        // excluded.
        if (argv[i].equals("-excludeDir")) {
          if (optArgOk(argv, i)) {
            try {
              String dir = argv[++i];
              excludeDirs.add(new File(dir).getCanonicalPath());
            } catch (IOException exc) {
              exc.printStackTrace();
            }
          }
        }

        if (argv[i].equals("-verbose")) {
          verbose = true;
        }

        if (argv[i].equals("-progress")) {
          progress = true;
        }

        // A result file that cannot be opened ends the run with status 0 before any test runs.
        if (argv[i].equals("-resultFile")) {
          if (optArgOk(argv, i)) {
            try {
              outputStream = new PrintStream(new File(argv[++i]));
            } catch (FileNotFoundException fnf) {
              System.err.println("Result file: " + argv[i] + " is not found.");
              System.exit(0);
            } catch (SecurityException se) {
              System.err.println("Write permission denied for result file: " + argv[i] + ".");
              System.exit(0);
            }
          }
        }
      }
    }
    // testDir is only assigned here, so the last -testDir given decides the directory. A missing
    // or non-directory path ends the run. The path is normalized so that "." (the default) is not
    // taken for a dot-name that ignoreFile skips.
    if (testDir == null) {
      testDir = new File(testDirName).toPath().toAbsolutePath().normalize().toFile();
      if (!testDir.isDirectory()) {
        System.err.println(testDirName + " is not a directory.");
        System.exit(1);
      }
    }
  }

  /**
   * True only when argv[i + 1] exists and does not start with '-'. For argv = {"-testDir"} and i =
   * 0, the check 1 >= 1 fails and usage is printed.
   */
  private static boolean optArgOk(String[] argv, int i) {
    if (i + 1 >= argv.length) {
      usage();
      return false;
    }
    return optArgOk(argv[i + 1]);
  }

  /**
   * Any value starting with '-' is taken for the next flag, so a path whose name starts with a
   * dash cannot be passed as a value.
   */
  protected static boolean optArgOk(String arg) {
    if (arg.startsWith("-")) {
      usage();
      return false;
    } else {
      return true;
    }
  }

  /**
   * Applied to directories in runDirectory and to each file found; matching any one rule excludes
   * the entry. For example, "a.results", "#tmp", "notes~" and "run.sh" are all skipped. If the
   * canonical path cannot be computed, the stack trace is printed and the entry is kept.
   */
  protected static boolean ignoreFile(File f) {
    try {
      return f.getName().startsWith(".")
          || // dot-name
          f.getName().startsWith("#")
          || f.getName().endsWith(".results")
          || // files with results
          f.getName().endsWith(".options")
          || // opt files
          f.getName().endsWith("~")
          || f.getName().endsWith(".ignore")
          || // .ignore files
          f.getName().endsWith(".sh")
          || excludeDirs.contains(f.getCanonicalPath()); // explicitly excluded dirs
    } catch (IOException exc) {
      exc.printStackTrace();
      return false;
    }
  }

  /**
   * Runs parseArgs, then runTests, then prints the summary to stderr while per-test failure
   * details go to outputStream. Exits with 0 when no test failed and with 2 otherwise.
   */
  public static void main(String[] argv) {
    parseArgs(argv);
    runTests();
    String summary =
        "************* SUMMARY ******************** "
            + "\n  Total Tests: "
            + numTests
            + "\n"
            + "       Passed: "
            + passedTests
            + "\n"
            + "       Failed: "
            + failedTests
            + "\n";
    System.err.print(summary);
    int exitCode = (failedTests == 0 ? 0 : 2);
    System.exit(exitCode);
  }

  /**
   * Builds the whole task collection before any task runs, then counts results in submission
   * order. CompilerOptions.initialize comes before the tasks and erase after all of them. One
   * Libraries instance is shared by every FileTask.
   */
  protected static void runTests() {
    // LinkedHashSet keeps the order in which tasks were discovered, which is the order they run
    // and are counted in.
    Collection<TestTask> tasks = new LinkedHashSet<>();
    CompilerOptions.initialize();
    Libraries libraries = Libraries.newInstance();

    // -testFile takes precedence over -testDir. The named file is tested even if ignoreFile would
    // have skipped it in a directory walk.
    if (testFileName != null) {
      tasks.add(FileTask.newInstance(libraries, testFile));
    } else {
      tasks.addAll(runDirectory(libraries, testDir));
    }

    System.err.println("Sequential: " + _sequential);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    System.err.println("Total tasks: " + tasks.size());
    try {
      // invokeAll blocks until every task has finished. FileTask and ProjectTask catch Exception
      // and AssertionError themselves, so a test normally yields false rather than an
      // ExecutionException.
      Collection<Future<Boolean>> testFutures = executor.invokeAll(tasks);
      for (Future<Boolean> future : testFutures) {
        if (future.get()) {
          passedTests++;
        } else {
          failedTests++;
        }
        numTests++;
      }
    } catch (ExecutionException ee) {
      System.err.println("ExecutionException");
      ee.printStackTrace();
      throw new RuntimeException(ee.getCause());
    } catch (InterruptedException ie) {
      System.err.println("Interrupted");
      throw new RuntimeException(ie.getCause());
    } finally {
      // Runs on every path, so the worker thread is released even when an exception leaves
      // runTests.
      executor.shutdown();
    }

    // When LB_BLOXCOMPILER_PROFILE names a file, the compiler profiler report is printed and
    // histograms are written to that file after all tasks finish.
    if (System.getenv("LB_BLOXCOMPILER_PROFILE") != null) {
      System.err.println(CompilerOptions.getProfiler().report("COMPILER"));
      CompilerOptions.getProfiler()
          .histograms("COMPILER", new File(System.getenv("LB_BLOXCOMPILER_PROFILE")));
    }

    // erase pairs with the initialize call above; cleanUp then closes a -resultFile stream.
    CompilerOptions.erase();
    cleanUp();
  }

  /**
   * Shared type so file and project tasks can be submitted together to invokeAll; a true result
   * means the test passed.
   */
  private interface TestTask extends Callable<Boolean> {}

  /**
   * Tests one source file. The file's comments supply both the compiler flags and the
   * expectations, and FrontendTestCase compiles it with the shared Libraries.
   */
  private static class FileTask implements TestTask {

    private final File _testFile;
    private final Libraries _libraries;

    private FileTask(Libraries libraries, File testFile) {
      assert libraries != null;
      assert testFile != null;

      _libraries = libraries;
      _testFile = testFile;
    }

    public static FileTask newInstance(Libraries libraries, File testFile) {
      return new FileTask(libraries, testFile);
    }

    /**
     * Any exception counts as a failure of this test alone, with its stack trace written to
     * outputStream. That includes an unreadable file or a malformed annotation
     * (ErrorSpecFormatException). Assertion errors are caught the same way, so one bad test does
     * not stop the others.
     */
    @Override
    public Boolean call() {
      if (progress) {
        outputStream.println("Testing file: " + _testFile.getAbsolutePath());
      }
      FrontendTestCase testCase = new FrontendTestCase();

      try {
        TestSpecification testSpec = parseCompilerSpecification(_testFile);

        TestResult result =
            testCase.executeTest(_libraries, testSpec.opts, testSpec, cleanUpAfterTest);
        return summarizeTestResult(result, _testFile);
      } catch (Exception e) {
        outputStream.println("FAILED: " + _testFile.getAbsolutePath());
        e.printStackTrace(outputStream);
        return false;
      } catch (AssertionError e) {
        outputStream.println("FAILED: " + _testFile.getAbsolutePath());
        e.printStackTrace(outputStream);
        return false;
      }
    }
  }

  /**
   * Tests a whole directory as one separate-compilation project described by its .project file.
   * Compiled output goes to a temporary directory that is deleted on both the success path and the
   * exception path.
   */
  private static class ProjectTask implements TestTask {

    private final File _projectFile;
    private final File _projectDir;

    private ProjectTask(File projectFile, File projectDir) {
      assert projectFile != null;
      assert projectDir != null;

      _projectFile = projectFile;
      _projectDir = projectDir;
    }

    public static ProjectTask newInstance(File projectFile, File projectDir) {
      return new ProjectTask(projectFile, projectDir);
    }

    @Override
    public Boolean call() {
      boolean debug = false;
      if (progress) {
        outputStream.println("Testing project: " + _projectDir.getAbsolutePath());
      }
      FrontendTestCase testCase = new FrontendTestCase();

      // Declared outside the try so the catch block can delete the output directory only when it
      // was actually created.
      Option<File> outputDir = Option.none();

      try {
        // The directory is named after the project directory plus "-out", under java.io.tmpdir.
        outputDir =
            Option.some(Files.mkTempDirs(System.getProperty("java.io.tmpdir")
                + File.separator
                + _projectDir.getName()
                + "-out"));
        VersionNumber version = Main.getVersion();

        SeparateCompilationDriver scd =
            SeparateCompilationDriver.newInstance(
                _projectFile.getAbsolutePath(), Option.some(outputDir.unwrap().getAbsolutePath()), version, debug);
        // The build is configured as a clean build that keeps its protobuf output before any test
        // compile runs.
        scd.setPrintProgress(true);
        scd.setCleanBuild();
        scd.keepProtoBuf();

        Map<String, TestSpecification> testSpecMap = new LinkedHashMap<>();

        // The spec comes from the comments the driver collected across the project sources.
        // Projects use parseProjectOptions, so @Stage and @Lifetime are not read, unlike
        // single-file tests.
        TestSpecification projectSpec = parseProjectSpecification(scd.getCommentList());

        // With @ContinueOnError in any comment, the driver is told not to stop at the first
        // failing source.
        if (Arrays.asList(projectSpec.opts).contains("-continueOnError")) {
          scd.setStopOnError(false);
        }

        // The map holds the single project spec, keyed by the project file's absolute path.
        testSpecMap.put(_projectFile.getAbsolutePath(), projectSpec);

        Map<String, TestResult> resultMap =
            testCase.executeSeparateCompilationTest(
                scd, testSpecMap, projectSpec, cleanUpAfterTest, outputDir.unwrap().toString());

        // Done before summarising so output directories do not pile up between runs; the catch
        // below does the same on failure.
        removeByteCodeFiles(outputDir.unwrap());

        return summarizeTestResult(resultMap, _projectDir);
      } catch (Exception | AssertionError e) {
        if (outputDir.isSome()) {
          removeByteCodeFiles(outputDir.unwrap());
        }
        outputStream.println("FAILED: " + _projectDir.getAbsolutePath());
        e.printStackTrace(outputStream);
        return false;
      }
    }
  }

  /**
   * Recursively collects tasks under dir. A directory that ignoreFile rejects yields nothing, and
   * so does one containing a file named exactly ".ignore". If any entry ends in ".project", the
   * whole directory becomes one ProjectTask and its subdirectories are not visited. Otherwise each
   * subdirectory is walked and each non-ignored file becomes a FileTask.
   */
  protected static Collection<TestTask> runDirectory(Libraries libraries, File dir) {
    if (ignoreFile(dir)) return Collections.emptySet();
    // This runs before the project scan, so an ".ignore" marker also disables a project directory.
    for (File f : dir.listFiles()) {
      if (f.getName().equals(".ignore")) return Collections.emptySet();
    }

    // First check to see if there is a project file.
    for (File f : dir.listFiles()) {
      String name = f.getName();
      // With several .project files present, the first one returned by listFiles wins, and File
      // does not define that order.
      if (name.endsWith(".project")) {
        return Collections.singleton((TestTask) ProjectTask.newInstance(f, dir));
      }
    }

    Collection<TestTask> tasks = new LinkedHashSet<>();
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        tasks.addAll(runDirectory(libraries, f));
      } else if (!ignoreFile(f)) {
        tasks.add((TestTask) FileTask.newInstance(libraries, f));
      }
    }
    return tasks;
  }

  protected static void removeByteCodeFiles(File dir) {
    FileUtils.deleteFile(dir);
  }

  /**
   * Project variant: every file's result is checked, and every failure is reported rather than
   * only the first. The project passes only if all results succeed, and compiler output is not
   * echoed even with -verbose.
   */
  private static boolean summarizeTestResult(Map<String, TestResult> resultMap, File projectDir) {
    boolean pass = true;
    for (String fname : resultMap.keySet()) {
      TestResult result = resultMap.get(fname);
      if (!result.success()) {
        pass = false;
        // Summarize results
        outputStream.println("FAILED: " + fname);
        summarizeProblems(result);
      }
    }
    return pass;
  }

  /**
   * Single-file variant: on failure it prints the absolute path and then the breakdown of
   * problems.
   */
  private static boolean summarizeTestResult(TestResult result, File testFile) {
    if (verbose) {
      outputStream.println("BEGIN COMPILER OUTPUT (" + testFile + ")");
      outputStream.println(result.output());
      outputStream.println("END COMPILER OUTPUT (" + testFile + ")");
    }

    if (result.success()) {
      return true;
    } else {
      // Summarize results
      outputStream.println("FAILED: " + testFile.getAbsolutePath());
      summarizeProblems(result);
      return false;
    }
  }

  /**
   * Prints each non-empty category in a fixed order: errors, warnings, missing and unexpected
   * clauses, failed paths, then constraint violations. Empty categories print nothing, so a failed
   * result whose lists are all empty shows only the FAILED line.
   */
  private static void summarizeProblems(TestResult result) {
    List<CompilerError> notThrown = result.getErrorsExpectedNotThrown();
    List<CompilerError> unExpected = result.getErrorsThrownNotExpected();
    if (notThrown.size() > 0) {
      outputStream.println("    Error expected but not thrown:");
      printErrorList(notThrown);
    }
    if (unExpected.size() > 0) {
      outputStream.println("    Error thrown but not expected:");
      printErrorList(unExpected);
    }

    notThrown = result.getWarningsExpectedNotThrown();
    unExpected = result.getWarningsThrownNotExpected();
    if (notThrown.size() > 0) {
      outputStream.println("    Warnings expected but not thrown:");
      printErrorList(notThrown);
    }
    if (unExpected.size() > 0) {
      outputStream.println("    Warnings thrown but not expected:");
      printErrorList(unExpected);
    }

    if (result.getMissingExpectedClauses().size() > 0) {
      outputStream.println("    Expected clauses not found:");
      printClauses(result.getMissingExpectedClauses());
    }

    if (result.getUnexpectedClauses().size() > 0) {
      outputStream.println("    Unexpected clauses found:");
      printClauses(result.getUnexpectedClauses());
    }

    if (result.getFailedPaths().size() > 0) {
      outputStream.println("    Path expressions failed:");
      for (String s : result.getFailedPaths()) {
        outputStream.println("        " + s);
      }
    }

    if (result.getConstraintViolations().size() > 0) {
      outputStream.println("    Constraint violations:");
      // Each entry pairs a constraint's text with the text reported as violating it.
      for (Map.Entry<String, String> entry : result.getConstraintViolations().entrySet()) {
        outputStream.println("Constraint:\n" + entry.getKey());
        outputStream.println("Violation:\n" + entry.getValue());
      }
    }
  }

  private static void printClauses(List<String> clauses) {
    for (String s : clauses) {
      outputStream.println("        " + s);
    }
  }

  /**
   * Prints all errors on one indented line separated by two spaces, using CompilerError.toString.
   */
  private static void printErrorList(List<CompilerError> errors) {
    outputStream.print("       ");
    for (CompilerError s : errors) {
      outputStream.print(s.toString() + "  ");
    }
    outputStream.print("\n");
  }

  protected static void parseProjectOptions(Collection<String> comments, TestSpecification ts)
      throws ErrorSpecFormatException {
    ArrayList<String> opts = new ArrayList<>();
    Map<String, String> m = new LinkedHashMap<>();
    for (String s : comments) {
      int index;
      index = s.indexOf("@ContinueOnError");
      if (index >= 0) {
        if (!opts.contains("-continueOnError")) opts.add("-continueOnError");
      }

      index = s.indexOf("@Link");
      if (index >= 0) {
        if (!opts.contains("-link")) opts.add("-link");
      }

      index = s.indexOf("@NoClean");
      if (index >= 0) {
        if (!opts.contains("-noClean")) opts.add("-noClean");
      }

      index = s.indexOf("@CheckDefaultValue");
      if (index >= 0) {
        if (!opts.contains("-checkDefaultValue")) opts.add("-checkDefaultValue");
      }

      Option<VersionNumber> versionOpt = parseCompilerVersion(s);

      if (versionOpt.isSome()) {
        opts.add("-version");
        opts.add(versionOpt.unwrap().toString());
      }
    }

    String[] optsArr = new String[opts.size()];
    optsArr = opts.toArray(optsArr);
    ts.addOpts(optsArr);
  }

  protected static Option<VersionNumber> parseCompilerVersion(String s) throws ErrorSpecFormatException {
    int index = s.indexOf("@Version");
    if (index >= 0) {
      // Starting at index + 8 skips the eight characters of "@Version". The brace need not be
      // adjacent: the first later '{' in the comment is used.
      int lb = s.indexOf("{", index + 8);
      int rb = s.indexOf("}", lb + 1);
      if (lb > index && rb > lb) {
        String versionString = s.substring(lb + 1, rb).trim();
        Optional<VersionNumber> optVersion = VersionNumber.newInstance(versionString);
        if (optVersion.isPresent()) {
          return Option.fromOptional(optVersion);
        } else {
          throw new ErrorSpecFormatException(
              "@Version must be of the format {MajorVersion}.{MinorVersion}");
        }
      }
    }
    return Option.none();
  }

  protected static void parseCompilerOptions(
      Collection<String> comments, TestSpecification ts, File testFile)
      throws ErrorSpecFormatException {
    ArrayList<String> opts = new ArrayList<>();
    Stage stage = Stage.FINAL;
    Lifetime lifetime = Lifetime.DATABASE;
    boolean link = false;
    VersionNumber version = null;

    for (String s : comments) {
      int si = s.indexOf("@Stage");

      if (si >= 0) {
        // si + 6 skips "@Stage". If the braces are missing or out of order, the stage is left
        // unchanged instead of failing.
        int lb = s.indexOf("{", si + 6);
        int rb = s.indexOf("}", lb + 1);
        if (lb > si && rb > lb) {
          String stageStr = s.substring(lb + 1, rb).trim();
          Option<Stage> optStage = Stage.fromString(stageStr);
          if (optStage.isNone()) {
            throw new ErrorSpecFormatException(
                "@Stage must be followed by either {inital}, {final}, or {override}.");
          } else {
            stage = optStage.unwrap();
          }
        }
      }

      si = s.indexOf("@Lifetime");

      if (si >= 0) {
        // si + 9 skips "@Lifetime". The braced text must be recognised by
        // Lifetime.fromSourceString, or the whole spec is rejected.
        int lb = s.indexOf("{", si + 9);
        int rb = s.indexOf("}", lb + 1);
        if (lb > si && rb > lb) {
          String lifetimeStr = s.substring(lb + 1, rb).trim();
          Option<Lifetime> optLifetime = Lifetime.fromSourceString(lifetimeStr);
          if (optLifetime.isSome()) {
            lifetime = optLifetime.unwrap();
          } else {
            throw new ErrorSpecFormatException(
                "@Lifetime must be followed by either {DatabaseLifetime} or {TransactionLifetime}.");
          }
        }
      }

      // Any occurrence of @Link turns linking on, with or without braces.
      si = s.indexOf("@Link");
      if (si >= 0) {
        link = true;
      }

      Option<VersionNumber> versionOpt = parseCompilerVersion(s);

      if (versionOpt.isSome()) {
        version = versionOpt.unwrap();
      }
    }

    if (stage == Stage.FINAL) opts.add("-block");

    if (stage == Stage.INITIAL) opts.add("-query");

    if (lifetime == Lifetime.TRANSACTION) opts.add("-transaction");

    if (link) opts.add("-link");

    if (version != null) {
      opts.add("-version");
      opts.add(version.toString());
    }

    // -file and the absolute path always come last, after all annotation flags.
    opts.add("-file");
    opts.add(testFile.getAbsolutePath());
    String[] optsArr = new String[opts.size()];
    optsArr = opts.toArray(optsArr);
    ts.addOpts(optsArr);
  }

  /**
   * Reads the whole file and runs the Datalog scanner and parser over it to gather the comments
   * the scanner registers. Those comment texts then feed both the option parser and the
   * expectation parsers. A null read is turned into an IOException so that FileTask reports it as
   * a failed test.
   */
  protected static TestSpecification parseCompilerSpecification(File testFile)
      throws FileNotFoundException, IOException, ErrorSpecFormatException {
    String program = FileUtils.read(testFile);
    if (program == null) {
      throw new IOException("Could not read file: " + testFile.getAbsolutePath());
    }
    StringReader reader = new StringReader(program);
    DatalogScanner scanner = new DatalogScanner(reader);
    scanner.setBlockName("scanner");
    // Enabled before parse so comments are recorded during scanning; the annotations exist only
    // inside comments.
    scanner.setRegisterCommentsOption(true);
    DatalogParser parser = new DatalogParser();

    parser.parse(scanner, "scanner", Option.none());
    Map<Integer, String> commentLines = scanner.comments();
    Collection<String> comments = commentLines.values();
    reader.close();

    TestSpecification spec = new TestSpecification();

    parseCompilerOptions(comments, spec, testFile);

    parseTestSpecification(comments, spec);

    return spec;
  }

  /**
   * Projects take their flags from parseProjectOptions, so no -file flag is added. Expectations
   * are parsed exactly as for single files.
   */
  protected static TestSpecification parseProjectSpecification(Collection<String> comments)
      throws ErrorSpecFormatException {
    TestSpecification spec = new TestSpecification();

    parseProjectOptions(comments, spec);

    parseTestSpecification(comments, spec);

    return spec;
  }

  /**
   * Each parser appends to its own lists in spec, so the order only decides which malformed
   * annotation is reported first.
   */
  protected static void parseTestSpecification(Collection<String> comments, TestSpecification spec)
      throws ErrorSpecFormatException {
    parsePaths(comments, spec);

    parseExpectedErrors(comments, spec);

    parseExpectedOutputs(comments, spec);

    parseUnexpectedOutputs(comments, spec);

    parseProtoConstraints(comments, spec);

    parseConstraints(comments, spec);
  }

  static void parseConstraints(Collection<String> comments, TestSpecification spec)
      throws ErrorSpecFormatException {

    for (String s : comments) {
      int si = 0;
      while ((si = s.indexOf("@Constraint", si)) >= 0) {
        int lb = s.indexOf("{", si + 4);

        if (lb < 0) {
          throw new ErrorSpecFormatException("@Constraint must be followed by { ... }.");
        }
        int rb = s.indexOf("}", lb + 1);
        if (rb < 0) {
          throw new ErrorSpecFormatException("@Constraint must be followed by matching { ... }.");
        }
        String constraint = s.substring(lb + 1, rb);
        spec.constraints.add(constraint);

        // Advancing 4 past the '@' keeps indexOf from finding the same occurrence again.
        si += 4;
      }
    }
  }

  static void parseProtoConstraints(Collection<String> comments, TestSpecification spec)
      throws ErrorSpecFormatException {

    for (String s : comments) {
      int si = 0;
      while ((si = s.indexOf("@ProtoConstraint", si)) >= 0) {
        int lb = s.indexOf("{", si + 4);

        if (lb < 0) {
          throw new ErrorSpecFormatException("@ProtoConstraint must be followed by { ... }.");
        }
        int rb = s.indexOf("}", lb + 1);
        if (rb < 0) {
          throw new ErrorSpecFormatException("@ProtoConstraint must be followed by matching { ... }.");
        }

        String constraint = s.substring(lb + 1, rb);
        spec.protoConstraints.add(constraint);

        si += 4;
      }
    }
  }

  static void parsePaths(Collection<String> comments, TestSpecification spec)
      throws ErrorSpecFormatException {

    for (String s : comments) {
      int si = 0;
      while ((si = s.indexOf("@Path", si)) >= 0) {
        int lb = s.indexOf("{", si + 4);

        if (lb < 0) {
          throw new ErrorSpecFormatException("@Path must be followed by { ... }.");
        }
        int rb = s.indexOf("}", lb + 1);
        if (rb < 0) {
          throw new ErrorSpecFormatException("@Path must be followed by matching { ... }.");
        }

        String path = s.substring(lb + 1, rb);
        spec.paths.add(path);

        si += 4;
      }
    }
  }

  static void parseExpectedOutputs(Collection<String> comments, TestSpecification spec)
      throws ErrorSpecFormatException {

    for (String s : comments) {
      int si = 0;
      while ((si = s.indexOf("@LB0ContainsClause", si)) >= 0) {
        int lb = s.indexOf("{", si + 18);

        if (lb < 0) {
          throw new ErrorSpecFormatException("@LB0ContainsClause must be followed by { ... }.");
        }
        int rb = s.indexOf("}", lb + 1);
        if (rb < 0) {
          throw new ErrorSpecFormatException(
              "@LB0ContainsClause must be followed by matching { ... }.");
        }

        String clause = s.substring(lb + 1, rb);
        spec.expectedClauses.add(clause);

        si += 18;
      }
    }
  }

  /**
   * Bodies here are clauses that must not appear in the output. The token is 21 characters long,
   * and the scan resumes 21 past each match.
   */
  static void parseUnexpectedOutputs(Collection<String> comments, TestSpecification spec)
      throws ErrorSpecFormatException {
    for (String s : comments) {
      int si = 0;
      while ((si = s.indexOf("@LB0NotContainsClause", si)) >= 0) {
        int lb = s.indexOf("{", si + 18);

        if (lb < 0) {
          throw new ErrorSpecFormatException("@LB0NotContainsClause must be followed by { ... }.");
        }
        int rb = s.indexOf("}", lb + 1);
        if (rb < 0) {
          throw new ErrorSpecFormatException(
              "@LB0NotContainsClause must be followed by matching { ... }.");
        }

        String clause = s.substring(lb + 1, rb);
        spec.unexpectedClauses.add(clause);

        si += 21;
      }
    }
  }

  /**
   * Uses a fresh ErrorSpecParser per comment. Expected errors accumulate across comments, and each
   * ignore flag becomes true if any comment sets it; nothing here sets it back.
   */
  static void parseExpectedErrors(Collection<String> comments, TestSpecification spec)
      throws ErrorSpecFormatException {
    for (String s : comments) {

      ErrorSpecParser specParser = new ErrorSpecParser(s);
      specParser.parse();
      spec.expectedErrors.addAll(specParser.expectedErrors);
      if (specParser.ignoreUnspecifiedErrors) {
        spec.ignoreUnspecifiedErrors = true;
      }

      if (specParser.ignoreUnspecifiedWarnings) {
        spec.ignoreUnspecifiedWarnings = true;
      }
    }
  }

  /**
   * Holds everything a test expects, plus its compiler flags. It is filled by the parse methods
   * and read by FrontendTestCase. opts stays null until addOpts, which replaces the array rather
   * than appending to it.
   */
  static class TestSpecification {
    boolean ignoreUnspecifiedErrors = false;
    boolean ignoreUnspecifiedWarnings = false;
    List<CompilerError> expectedErrors = new ArrayList<>();
    String[] opts = null;
    List<String> paths = new ArrayList<>();
    List<String> protoConstraints = new ArrayList<>();
    List<String> constraints = new ArrayList<>();
    List<String> expectedClauses = new ArrayList<>();
    List<String> unexpectedClauses = new ArrayList<>();

    public void addOpts(String[] opts) {
      this.opts = opts;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("ExpectedErrors: " + expectedErrors);
      sb.append("Paths: " + paths);
      sb.append("Constraints: " + constraints);
      return sb.toString();
    }
  } // class TestSpecification

  /**
   * ErrorSpecParser states: INIT looks for the next marker, ERRORSPEC requires '{', ERRORS accepts
   * '}' or the start of a code, and ERROR reads one code with its options.
   */
  enum State {
    INIT,
    ERRORSPEC,
    ERRORS,
    ERROR
  }

  static class ErrorSpecParser {
    /**
     * Position in input shared by every eat method; each one leaves it just after what it
     * consumed.
     */
    int pos = 0;
    String input = null;

    State state = State.INIT;

    /**
     * Loaded once in the static initializer below. If the class cannot be found, the whole JVM
     * exits with status 0.
     */
    @SuppressWarnings("rawtypes")
    static Class errorMsgClazz = null;

    /**
     * Filled in spec order; each entry carries the severity of the marker that opened its block.
     */
    List<CompilerError> expectedErrors = new ArrayList<>();

    boolean ignoreUnspecifiedErrors = false;
    boolean ignoreUnspecifiedWarnings = false;

    static {
      try {
        errorMsgClazz = Class.forName("com.dalbelix.compiler.ErrorMessages");
      } catch (ClassNotFoundException e) {
        System.err.println("Class not found: " + e.getMessage());
        System.exit(0);
      }
    }

    public ErrorSpecParser(String input) {
      this.input = input;
    }

    boolean eatExpectedError() {
      int eIndex = input.indexOf("@ExpectedErrors", pos);
      if (eIndex >= 0) {
        state = State.ERRORSPEC;
        pos = eIndex + 15;
        return true;
      } else {
        return false;
      }
    }

    boolean eatExpectedWarning() {
      int eIndex = input.indexOf("@ExpectedWarnings", pos);
      if (eIndex >= 0) {
        state = State.ERRORSPEC;
        pos = eIndex + 17;
        return true;
      } else {
        return false;
      }
    }

    boolean eatIgnoreUnspecifiedErrors() {
      int eIndex = input.indexOf("@IgnoreUnspecifiedErrors", pos);
      if (eIndex >= 0) {
        pos = eIndex + 24;
        return true;
      } else {
        return false;
      }
    }

    private int nextMarker() {
      int next = -1;
      for (String m :
          new String[] {"@ExpectedErrors", "@ExpectedWarnings", "@IgnoreUnspecifiedErrors"}) {
        int i = input.indexOf(m, pos);
        if (i >= 0 && (next < 0 || i < next)) next = i;
      }
      return next;
    }

    String eatArg() throws ErrorSpecFormatException {
      StringBuilder errorId = new StringBuilder();
      boolean quoted = false;
      for (; pos < input.length(); pos++) {
        char c = input.charAt(pos);
        if (c == '{') {
          quoted = true;
          continue;
        } else if (c == ',' && !quoted) { // end of a arg
          break;
        } else if (c == '}') {
          if (!quoted) break;
          else quoted = false;
          continue;
        }
        errorId.append(c);
      }
      String result = errorId.toString().trim();
      if (result.length() <= 0) {
        throw new ErrorSpecFormatException("No argument found.");
      }
      return result;
    }

    /**
     * Skips spaces, then takes Java identifier characters plus ? : ` [ ] < > -, and stops at the
     * first other character, leaving pos on it. Throws if no character was taken.
     */
    String eatIdentifier() throws ErrorSpecFormatException {
      StringBuilder errorId = new StringBuilder();
      eatSpaces();
      for (; pos < input.length(); pos++) {
        char c = input.charAt(pos);
        if (Character.isJavaIdentifierPart(c)
            || c == '?'
            || c == ':'
            || c == '`'
            || c == '['
            || c == ']'
            || c == '<'
            || c == '>'
            || c == '-') errorId.append(c);
        else break;
      }
      if (errorId.length() <= 0) {
        throw new ErrorSpecFormatException("No Identifier found.");
      }

      return errorId.toString();
    }

    /**
     * Reads the identifier as a public field of ErrorMessages through reflection with a null
     * receiver. An unknown name becomes an ErrorSpecFormatException naming the code.
     */
    ErrorMessages eatErrorCode() throws ErrorSpecFormatException {
      String errorCode = eatIdentifier();
      try {
        return (ErrorMessages) errorMsgClazz.getField(errorCode).get(null);
      } catch (NoSuchFieldException e) {
        throw new ErrorSpecFormatException(
            "Error code " + errorCode + " is not found in com.dalbelix.compiler.ErrorMessages.");
      } catch (IllegalAccessException e) {
        throw new ErrorSpecFormatException(
            "Cannot access class com.dalbelix.compiler.ErrorMessages");
      }
    }

    int eatNumeric() throws ErrorSpecFormatException {
      StringBuilder n = new StringBuilder();
      for (; pos < input.length(); pos++) {
        char c = input.charAt(pos);
        if (c >= '0' && c <= '9') n.append(c);
        else break;
      }
      try {
        return Integer.parseInt(n.toString());
      } catch (NumberFormatException e) {
        throw new ErrorSpecFormatException(e.getMessage());
      }
    }

    /** Returns the next non-whitespace character */
    protected char eat() {
      // Only peeks: pos is left on the returned character and callers advance it. At end of input
      // the ' ' sentinel is returned, which matches none of the punctuation the callers look for.
      eatSpaces();
      if (pos < input.length()) {
        char c = input.charAt(pos);
        return c;
      } else {
        return ' '; // sentinel
      }
    }

    /** Advance pos until the character at pos is not a whitespace character */
    protected void eatSpaces() {
      for (; pos < input.length(); pos++) {
        char c = input.charAt(pos);
        // Only space, newline and tab are skipped; a carriage return stops the skip and is treated
        // as content.
        if (c == ' ' || c == '\n' || c == '\t') {

        } else {
          break;
        }
      }
    }

    /**
     * Consumes c only on a match. Even on a mismatch, pos has already moved past any leading
     * whitespace.
     */
    protected boolean eat(char c) {
      char next = eat();
      if (next == c) {
        pos++;
        return true;
      } else {
        return false;
      }
    }

    protected boolean eat(String s) {
      int oldpos = pos;
      boolean success = true;
      for (int i = 0; i < s.length(); i++) {
        if (!eat(s.charAt(i))) {
          success = false;
        }
      }

      if (!success) {
        pos = oldpos;
      }

      return success;
    }

    protected boolean eatLineOpt(CompilerError err) throws ErrorSpecFormatException {
      if (eat("@line")) {
        if (!eat('{')) {
          throw new ErrorSpecFormatException("@line must be followed by '{' NUMBER '}'");
        }
        int lineNo = eatNumeric();
        err.lineNo = lineNo;
        if (!eat('}')) {
          throw new ErrorSpecFormatException("'{' in @line must be matched by a closing '}'.");
        }
        return true;
      } else return false;
    }

    protected boolean eatArgsOpt(CompilerError err) throws ErrorSpecFormatException {
      if (eat("@args")) {
        if (!eat('{')) {
          throw new ErrorSpecFormatException("@args must be followed by '{' ARGS '}'");
        }

        while (pos < input.length()) {
          String arg = eatArg();
          err.formatArgs.add(arg);
          if (!eat(',')) {
            break;
          }
        }

        if (!eat('}')) {
          throw new ErrorSpecFormatException("'{' in @args must be matched by closing '}'.");
        }
        return true;
      } else return false;
    }

    void eatErrorOpts(CompilerError err) throws ErrorSpecFormatException {
      boolean hasLineOpt = true;
      boolean hasArgOpt = true;
      boolean lbrace = eat('{');
      while (pos < input.length() && (hasLineOpt || hasArgOpt)) {
        hasArgOpt = eatArgsOpt(err);
        hasLineOpt = eatLineOpt(err);
      }

      if (lbrace) {
        if (!eat('}')) {
          throw new ErrorSpecFormatException("'{' in error option must be matched by closing '}'.");
        }
      }
    }

    void parse() throws ErrorSpecFormatException {
      CompilerError err = null;
      Problem.Severity severity = null;
      boolean hasLineOpt = true;
      boolean hasArgsOpt = true;
      while (pos < input.length()) {
        if (state == State.INIT) {
          int next = nextMarker();
          // When no marker remains, next and indexOf are both -1; the eat call then fails, so
          // control falls through to the final return.
          if (next == input.indexOf("@ExpectedErrors", pos) && eatExpectedError()) {
            severity = Problem.Severity.ERROR;
          } else if (next == input.indexOf("@ExpectedWarnings", pos) && eatExpectedWarning()) {
            severity = Problem.Severity.WARNING;
          } else if (eatIgnoreUnspecifiedErrors()) {
            ignoreUnspecifiedErrors = true;
          } else {
            // Not an error spec.
            return;
          }
        }

        switch (state) {
          case INIT:
            break;
          case ERRORSPEC:
            if (eat('{')) {
              state = State.ERRORS;
            } else {
              throw new ErrorSpecFormatException(
                  "@ExpectedErrors or @ExpectedWarnings must be followed by '{'.");
            }
            break;
          case ERRORS:
            if (eat('}')) {
              state = State.INIT;
            } else {
              state = State.ERROR;
            }
            break;
          case ERROR:
            ErrorMessages errId = eatErrorCode();
            err = new CompilerError(errId, severity);
            expectedErrors.add(err);
            eatErrorOpts(err);
            // With ';' the next code is read directly. Without it, ERRORS checks for '}' and
            // otherwise also reads another code, so the separator is optional.
            if (eat(';')) {
              // stay in ERROR
            } else {
              state = State.ERRORS;
            }
            break;
        }
      } // while pos < input.length
    } // parse
  } // class ErrorSpecParser

  /**
   * Checked exception for malformed annotations; FileTask and ProjectTask catch it as an ordinary
   * failure of that test.
   */
  static class ErrorSpecFormatException extends Exception {
    public ErrorSpecFormatException(String s) {
      super(s);
    }
  }

  /**
   * Closes only a stream opened for -resultFile; System.out is never closed here.
   */
  protected static void cleanUp() {
    if (outputStream != System.out) {
      outputStream.close();
    }
  }
}
