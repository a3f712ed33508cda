package com.dalbelix.compiler;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.compiler.generic.LocalNameRewrite;
import com.dalbelix.compiler.util.Libraries;
import com.dalbelix.connect.WorkspaceReader;
import com.dalbelix.datastructure.Option;

import datalog.ast.Clause;
import datalog.ast.CompilationUnit;
import datalog.ast.Program;

import java.io.File;

/**
 * This class is the interface between the compiler and drivers for the different
 * tools. The compiler is invoked using this object: 
 * user input is fed to the compiler and the result of the compilation is available 
 * as this object's output.
 */
public class CompilerInvocation {
  /**
   * Set only by initialize(). compile() calls initialize() again only while this is still false.
   */
  private boolean _initialized = false;

  /**
   * The input to the compiler.
   */
  private final Input _input;

  private MultiResult<ProtoBufResult> _result;
  private Option<Integer> _serverPort = Option.none();
  private boolean _debug = false;
  private final InMemoryPredicateInfoTable _table;
  private final WorkspaceReaderSet _readerSet;
  private final Libraries _libraries;

  private CompilerInvocation(InMemoryPredicateInfoTable table,
                             WorkspaceReaderSet readerSet,
                             Libraries libraries,
                             Option<Integer> fromServer,
                             Input input,
                             boolean debug) {
    assert table != null;
    assert readerSet != null;
    assert libraries != null;
    assert fromServer != null;
    assert input != null;

    _table = table;
    _readerSet = readerSet;
    _libraries = libraries;
    _serverPort = fromServer;
    _input = input;
    _debug = debug;

    // Pushes an options frame onto this thread's stack. compile() pops it in its finally block, so
    // compile() must run on the thread that built this object.
    initialize();
  }

  public static CompilerInvocation newInstance(InMemoryPredicateInfoTable table,
                                               WorkspaceReaderSet readerSet,
                                               Libraries libraries,
                                               Option<Integer> fromServer,
                                               Input input,
                                               boolean debug) {
    assert table != null;
    assert readerSet != null;
    assert libraries != null;
    assert fromServer != null;
    assert input != null;

    return new CompilerInvocation(table, readerSet, libraries,
                                  fromServer, input, debug);
  }

  public MultiResult<ProtoBufResult> getResult() {
    return _result;
  }

  /**
   * Each call pushes a new options frame for the current thread, copied from the frame below if
   * there is one. It then applies this invocation's port and debug flag, and for LegacyInput its
   * log level and file. These setters must follow CompilerOptions.initialize(), which resets debug
   * from the environment.
   */
  public void initialize() {
    CompilerOptions.initialize();
    CompilerOptions.setServerPort(_serverPort);
    CompilerOptions.setDebug(_debug);
    if (_input instanceof LegacyInput) {
      LegacyInput linp = (LegacyInput) _input;
      // If the log is present, it is assigned, else the default value is used.
      Option<String> optLogLevel = linp.getLogLevel();
      if (optLogLevel.isSome()) {
        CompilerOptions.setLevel1LogLevelOpt(optLogLevel);
      }

      // If the log path is present, it is assigned, else the default value is
      // used.
      Option<File> optLogFile = linp.getLogFile();
      if (optLogFile.isSome()) {
        CompilerOptions.setLevel1LogFile(optLogFile.unwrap());
      }
    }
    _initialized = true;
    // The profiler is static, so this starts timing for the whole process, not just this frame.
    CompilerOptions.getProfiler().initialize("COMPILER", "block");
  }

  public static Tuple2<ProtoBuf.GetPredicateNameResult.Code,String> 
  getPredicateNameFromExpr(String predExpr, File workspacePath)
  throws WorkspaceReader.Exception {
    assert predExpr != null;
    assert predExpr.length() > 0;
    assert workspacePath != null;

    CompilerOptions.initialize();
    try {
      return Tuples.create(ProtoBuf.GetPredicateNameResult.Code.NOT_FOUND, "");
    } finally {
      CompilerOptions.erase();
    }
  }

  public static Option<String> getBlockNameFromExpr(String blockExpr, File workspacePath)
    throws WorkspaceReader.Exception
  {
    assert blockExpr != null;
    assert blockExpr.length() > 0;
    assert workspacePath != null;

    return Option.none();
  }

  /**
   * Compile the input. 
   * 
   * Note: An instance of invocation should be compiled only once; i.e., This method should get called only once.
   * If you need to recompile the input, make another invocation object. 
   */
  public void compile() {
    // Instances built through newInstance are already initialized by the constructor, so this
    // branch is skipped for them.
    if (!_initialized) {
      initialize();
    }
    try {
      Program p = parseAndDisambiguate();

      _result = CompilationUtils.compileFrontendLBtoLB(p, _table, _readerSet, _libraries);

      // A failed result discards the collected profile, and stop() still runs afterwards.
      if (!_result.success()) {
        CompilerOptions.getProfiler().discard();
      }
      CompilerOptions.getProfiler().stop();
    } catch (InternalCompilerException exc) {
      CompilerOptions.getProfiler().discard();
      throw exc;
    } catch (RuntimeException exc) {
      CompilerOptions.getProfiler().discard();
      throw exc;
    } finally {
      // Pops the frame pushed by initialize(), whether compilation succeeded or threw.
      CompilerOptions.erase();
    }
  }

  public Program parseAndDisambiguate() {
    Program program = CompilationUtils.parseAndPrepFile(_input);
  
    // Disambiguation and the local-name rewrite run only on a program that parsed without errors.
    if (!program.hasErrors()) {
      CompilationUtils.disambiguateNames(program);
      program.topdownRewrite(LocalNameRewrite.INSTANCE);
      // the state collected on the way is no longer needed; reset it
      program.resetState();
    }
  
    // if we have an unsupported level error, add some more info
    if (!program.hasErrors() && program.maxLevel() > 1) {
      for (CompilationUnit cu : program.getCompilationUnits()) {
        for (Clause clause : cu.getClauses()) {
          if (clause.maxLevel() > 1) {
            clause.problem(ErrorMessages.UNSUPPORTED_LEVEL);
          }
        }
      }
    }

    return program;
  }
}
