/*
 * Keeps compiler settings per thread on a stack of option objects. initialize() pushes a copy of
 * the current top, or a fresh instance when the stack is empty, then applies environment-variable
 * flags; erase() pops it. Every static getter or setter works on whatever is on top of the calling
 * thread's stack, so calling one before any initialize() on that thread makes Stack.peek throw
 * EmptyStackException. Profiling, thread count, edit distance and the file extensions are static
 * and shared by all threads, so copy() does not carry them and erase() does not restore them.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.VersionNumber;
import com.dalbelix.common.profiling.NopProfiler;
import com.dalbelix.common.profiling.Profiler;
import com.dalbelix.common.profiling.TimingProfiler;
import com.dalbelix.compiler.logger.Logger;
import com.dalbelix.compiler.logger.NopLogger;
import com.dalbelix.compiler.logger.RealLogger;
import com.dalbelix.datastructure.Option;

import java.io.File;
import java.net.URI;
import java.util.EnumSet;
import java.util.Stack;

/**
 * Class for holding options to be used by all components of the compiler.
 * Options are kept per thread on a stack.
 */
public class CompilerOptions {

  private VersionNumber _version = null;

  private boolean _frontend = true;
  private boolean _link = false;

  private boolean _moreblox = false;

  private int _level = 0;

  private Option<Integer> _serverPort = Option.none();

  private Option<URI> _cbURI = Option.none();

  /**
   * print the generated code if true 
   */
  private boolean _morebloxPrintGenerated;

  /**
   * print the translated code if true
   */
  private boolean _morebloxPrintDebug;

  private boolean _morebloxPrintStdErr;

  private Option<String> _level1LogLevelOpt = Option.none();

  private Option<File> _level1LogFile = Option.none();

  /**
   * Enable profiling
   */
  private static boolean _profile;

  /**
   * setProfile replaces this with either a fresh TimingProfiler or the no-op profiler. Because it
   * is static, switching it affects every thread's stack at once.
   */
  private static Profiler _profiler = NopProfiler.INSTANCE;

  /**
   * Enable debugging
   */
  private boolean _debug;

  /**
   * Log level
   */
  private Logger.Level _logLevel = Logger.Level.NONE;

  /**
   * Log type
   */
  private EnumSet<Logger.Category> _logCategories;

  /**
   * Logger
   */
  private Logger _logger = NopLogger.INSTANCE;

  private String _commandlineLibPath;


  /**
   * the number of Threads to use
   */
  private static int _threads = Runtime.getRuntime().availableProcessors();

  /**
   * the extension for a lbb file
   */
  public final static String extBlock;

  /**
   * the extension for a lbp file
   */
  public final static String extProject;

  public static final boolean pedantic;

  private static int _EDIT_DISTANCE;

  /**
   * Each thread gets its own stack, created empty on first access by initialValue below, so nested
   * initialize/erase pairs on one thread never see another thread's options.
   */
  private static ThreadLocal<Stack<CompilerOptions>> _options;

  static {
    // Read once when the class loads; without the variable the limit is 2.
    if(System.getenv("BLOXCOMPILER_EDIT_DISTANCE")!=null){
      _EDIT_DISTANCE = Integer.parseInt(System.getenv("BLOXCOMPILER_EDIT_DISTANCE"));
    }else{
      _EDIT_DISTANCE = 2;
    }
    boolean logging = System.getenv("LB_BLOXCOMPILER_LOG")!=null;
    setProfile(System.getenv("LB_BLOXCOMPILER_PROFILE")!=null);
    extProject = ".lbp";
    extBlock = ".lbb";
    
    // A value that does not parse as an integer is ignored, leaving the count at the number of
    // available processors.
    if(System.getenv("LB_NUM_THREADS")!=null){
      try{
        _threads = Integer.parseInt(System.getenv("LB_NUM_THREADS"));
      }catch(NumberFormatException e){
      }
    }

    _options = new ThreadLocal<Stack<CompilerOptions>>() {
      @Override
      protected Stack<CompilerOptions> initialValue() {
        return new Stack<CompilerOptions>();
      }
    };
    pedantic = System.getenv("LB_BLOXCOMPILER_PEDANTIC")!=null;
  }

  /**
   * Copies every per-instance field. The Option values, the logger and the category EnumSet are
   * assigned by reference, so the copy and the original hold the same set object.
   */
  public CompilerOptions copy() {
  	CompilerOptions copy = new CompilerOptions();
  	copy._version = _version;
  	copy._frontend = _frontend;
  	copy._link = _link;
  	copy._moreblox = _moreblox;
  	copy._level = _level;
  	copy._serverPort = _serverPort;
  	copy._cbURI = _cbURI;
  	copy._debug = _debug;
  	copy._logger = _logger;
  	copy._logCategories = _logCategories;
  	copy._logLevel = _logLevel;
  	copy._morebloxPrintDebug = _morebloxPrintDebug;
  	copy._morebloxPrintGenerated = _morebloxPrintGenerated;
  	copy._morebloxPrintStdErr = _morebloxPrintStdErr;
  	copy._level1LogLevelOpt = _level1LogLevelOpt;
  	copy._level1LogFile = _level1LogFile;
  	copy._commandlineLibPath = _commandlineLibPath;
  	return copy;
  }


  public static int getEditDistance(){
    return _EDIT_DISTANCE;
  }

  public static final void setProfile(boolean b) {
    _profile = b;
    if (_profile) {
      _profiler = new TimingProfiler();
    } else {
      _profiler = NopProfiler.INSTANCE;
    }
  }

  public static final boolean profile() {
    return _profile;
  }

  public static void setLogLevel(Logger.Level level) {
    get()._logLevel = level;

    // Enum compareTo follows declaration order, so any level declared after NONE selects the real
    // logger, while NONE itself selects the no-op one.
    if (level.compareTo(Logger.Level.NONE) > 0) {
      get()._logger = RealLogger.INSTANCE;
    } else {
      get()._logger = NopLogger.INSTANCE;
    }
  }

  public static final Logger.Level logLevel() {
    return get()._logLevel;
  }

  public static final void setLogging(EnumSet<Logger.Category> categories) {
    get()._logCategories = categories;
  }

  public static final void setCommandlineLibPath(String path) {
    get()._commandlineLibPath = path;
  }

  public static final String getCommandlineLibPath() {
    return get()._commandlineLibPath;
  }

  public static final EnumSet<Logger.Category> logging() {
    return get()._logCategories;
  }

  /**
   * Debug also turns on moreblox debug printing. Because that flag only ever goes from false to
   * true, passing false here clears _debug but leaves moreblox debug printing on if it was already
   * on.
   */
  public static final void setDebug(boolean b) {
    get()._debug = b;
    setMorebloxDebug(b);
  }

  public static final boolean debug() {
    return get()._debug;
  }

  public static final void setVersion(VersionNumber version) {
    assert version != null;
    get()._version = version;
  }

  /**
   * There is no default. setVersion must have been called on the current top; with assertions
   * enabled the check fails, otherwise null is returned.
   */
  public static final VersionNumber version() {
    VersionNumber version = get()._version;
    assert version != null;
    return version;
  }

  /**
   * When moreblox debug printing is already on, generated-code printing is forced on whatever b
   * is. For example, with debug on, setMorebloxPrintGenerated(false) still stores true.
   */
  public static final void setMorebloxPrintGenerated(boolean b) {
    get()._morebloxPrintGenerated = get()._morebloxPrintDebug ? true : b;
  }

  /**
   * Once true on an options object, this flag stays true: false only has an effect while it is
   * still false. A copy pushed by initialize() inherits the true value as well.
   */
  public static final void setMorebloxDebug(boolean b) {
    get()._morebloxPrintDebug = get()._morebloxPrintDebug ? true : b;
  }

  public static final void setLevel1LogLevelOpt(Option<String> logLevelOpt) {
    get()._level1LogLevelOpt = logLevelOpt;
  }

  public static final Option<String> getLevel1LogLevelOpt() {
    return get()._level1LogLevelOpt;
  }

  public static final void setLevel1LogFile(File logFile) {
    get()._level1LogFile = Option.some(logFile);
  }

  public static final Option<File> getLevel1LogFile() {
    return get()._level1LogFile;
  }

  public static final void setPrintMorebloxStdErr(boolean b) {
    get()._morebloxPrintStdErr = b;
  }

  public static final void setConnectBloxURI(Option<URI> optURI) {
    get()._cbURI = optURI;
  }

  public static final void setServerPort(Option<Integer> b) {
    get()._serverPort = b;
  }

  public static final void setAllLevel(int l) {
    get()._level = l;
  }

  public static final int getAllLevel() {
    return get()._level;
  }

  /**
   * get() is called only so that a thread with no options pushed fails here too; the count
   * returned is the static value.
   */
  public static final int getNumThreads() {
    get();
    return _threads;
  }

  public static final void setMoreBloxCompiler(boolean b) {
    get()._moreblox = b;
  }

  public static final boolean isMoreBloxCompiler() {
    return get()._moreblox;
  }

  public static final Profiler getProfiler() {
    return _profiler;
  }

  public static final Logger getLogger() {
    return get()._logger;
  }

  /**
   * Do we run the frontend at all?
   */
  public static boolean isFrontEndEnabled() {
    return get()._frontend;
  }

  /**
   * Should the compiler print some extra debugging output to standard out?
   */
  public static boolean debugOutput() {
    return compilerDebugOutput();
  }

  /**
   * Do we print debugging output from within the compiler?
   */
  public static boolean compilerDebugOutput() {
    return false;
  }

  public static boolean doConstantLifting() {
    return false;
  }

  public static boolean checkRefmodeUse() {
    return true;
  }

  /**
   * Makes the front-end use less precise types for the optimizer
   */
  public static boolean useLessPreciseTypesForOptimizer() {
    return false;
  }

  /**
   * Throws EmptyStackException when the current thread has no options pushed.
   */
  private static CompilerOptions get() {
    return _options.get().peek();
  }

  /**
   * Must pair with an earlier initialize() or duplicateTop() on the same thread; popping an empty
   * stack throws EmptyStackException.
   */
  public static void erase() {
  	_options.get().pop();
  }

  private CompilerOptions() {}

  public static void initialize() {
  	CompilerOptions newOpt;
  	if (!_options.get().empty()) {
  		newOpt = get().copy();
  	} else {
  		newOpt = new CompilerOptions();
  	}
  	_options.get().push(newOpt);
		// The flags are applied after the push, so they land on the new top. Order matters here.
		// setMorebloxDebug runs before setMorebloxPrintGenerated, so LB_MOREBLOX_DEBUG alone also
		// turns on generated printing. setDebug runs last, so LB_BLOXCOMPILER_DEBUG turns moreblox
		// debug on, but too late to force generated printing in this call.
		setMorebloxDebug(System.getenv("LB_MOREBLOX_DEBUG") != null);
		setPrintMorebloxStdErr(System.getenv("LB_MOREBLOX_STDERR") != null);
		setMorebloxPrintGenerated(System.getenv("BG_PRINT_GENERATED") != null);
		setDebug(System.getenv("LB_BLOXCOMPILER_DEBUG") != null);
  }

  /**
   * Pushes an exact copy of the top without re-reading the environment; an empty stack makes get()
   * throw.
   */
  public static void duplicateTop() {
  	_options.get().push(get().copy());
  }
}
