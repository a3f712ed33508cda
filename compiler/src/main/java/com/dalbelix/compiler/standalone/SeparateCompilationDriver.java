package com.dalbelix.compiler.standalone;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.dalbelix.common.Function1;
import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuple3;
import com.dalbelix.common.Tuples;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.common.config.Configuration;
import com.dalbelix.common.config.Configurations;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ByteCodeObject;
import com.dalbelix.compiler.ByteCodeUtils;
import com.dalbelix.compiler.CompilationUtils;
import com.dalbelix.compiler.CompilerInvocation;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Files;
import com.dalbelix.compiler.InMemoryPredicateInfoTable;
import com.dalbelix.compiler.Input;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.InvalidLibraryException;
import com.dalbelix.compiler.LegacyInput;
import com.dalbelix.compiler.LegacyPredicateTable;
import com.dalbelix.compiler.LogicSort;
import com.dalbelix.compiler.ModuleInput;
import com.dalbelix.compiler.ModuleProject;
import com.dalbelix.compiler.MultiResult;
import com.dalbelix.compiler.PredicateTable;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.ProblemContext;
import com.dalbelix.compiler.Problems;
import com.dalbelix.compiler.Processes;
import com.dalbelix.compiler.ProjectSummary;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.ProtoBufConversion;
import com.dalbelix.compiler.ProtoBufPrettyPrinter;
import com.dalbelix.compiler.ProtoBufResult;
import com.dalbelix.compiler.ReadByteCodeObject;
import com.dalbelix.compiler.RegularWorkspaceReaderSet;
import com.dalbelix.compiler.ResolvedResult;
import com.dalbelix.compiler.Result;
import com.dalbelix.compiler.SeparateCompilationWorkspaceReaderSet;
import com.dalbelix.compiler.WorkspaceReaderSet;
import com.dalbelix.compiler.WorkspaceReaders;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.project.Project;
import com.dalbelix.compiler.project.ProjectFile;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.compiler.util.LevelConversions;
import com.dalbelix.compiler.util.Libraries;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ConnectBloxSession;
import com.dalbelix.datastructure.CompilationDependencyGraph;
import com.dalbelix.datastructure.Edge;
import com.dalbelix.datastructure.GraphUtils;
import com.dalbelix.datastructure.Lists;
import com.dalbelix.datastructure.Maps;
import com.dalbelix.datastructure.ModuleNode;
import com.dalbelix.datastructure.NameTree;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Strings;

import datalog.ast.CompilationUnit;
import datalog.ast.Module;
import datalog.ast.Program;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A driver responsible for separate compilation.
 */
public class SeparateCompilationDriver {
  public static enum Status {
    SUCCESS,
    FAILURE,
    REBUILD
  }

  /**
   * The project file we will build.
   */
  private ProjectFile _projectFile = null;

  /**
   * The current version of this release.
   */
  private final VersionNumber _version;

  /**
   * The project compile file.
   */
  private final File _compileProjectFile;

  /**
   * The directory containing the project file.
   */
  private final File _projectDir;

  /**
   * The output directory to place all compilation artefacts.
   */
  private final File _outputDir;

  /**
   * The absolute time we started compilation.
   */
  private long _startTime;

  /**
   * The absolute time of the last incremental step in the current phase.
   */
  private long _lastStepTime;

  /**
   * Determines whether the driver prints progress.
   */
  private boolean _printProgress = false;

  /**
   * Determines whether the driver explains its reason not to rebuild a file.
   */
  private boolean _printExplain;

  /**
   * Determines whether debug checks are enabled.
   */
  private boolean _debug;

  /**
   * The maximum number of problems to be printed out.
   */
  private int _maxProblems = 100;

  /**
   * A list of all file name paths in the project.
   */
  private List<String> _fileNames = new LinkedList<String>();

  /**
   * Stores parsed project information.
   */
  private Project _project;

  /**
   * A list of all files in the project.
   */
  private List<File> _fileList = new LinkedList<File>();

  /**
   * Associates each workspace level in the compilation request with the
   * library indexed by hash which contained the most recent version of the
   * workspace at that level.
   */
  private final Map<Integer, String> _workspaceSource = 
    new LinkedHashMap<Integer, String>();

  /**
   * A mapping from level to CompilationWorkspace objects for the current
   * project.
   */
  private final Map<Integer, CompilationWorkspace> _compilationWorkspaces = 
    new LinkedHashMap<Integer, CompilationWorkspace>();

  /**
   * A list of all compiled units in the project. 
   */
  private List<ProtoBuf.CompilationUnit> _compiledUnits = 
    new ArrayList<ProtoBuf.CompilationUnit>();

  /**
   * A list of fully-qualified bytecode file names.
   */
  private List<String> _byteCodeFileNames = new ArrayList<String>();

  /**
   * A list of header comments in the project file.
   */
  private List<String> _commentList = new LinkedList<String>();

  /**
   * The libraries available to the project.
   */
  private final Libraries _libraries;

  /**
   * Session closed after compilation, if one was opened.
   */
  private ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> _session = null;

  /**
   * Workspace readers used to open all workspaces at all levels that we depend
   * on.
   */
  private WorkspaceReaderSet _wsReaders;

  /**
   * The predicate table used to drive predicate information across compilation
   * units, including libraries
   */
  private final InMemoryPredicateInfoTable _inMemoryTable = 
    InMemoryPredicateInfoTable.newInstance();

  /**
   * The current state of the namespace tree.
   */
  private NameTree _nameTree = NameTree.newInstance(false, "unknown");

  /**
   * Has a project file been parsed.
   */
  private boolean _projectParseSucceeded = false;

  /**
   * The full stop flag. If true, compilation will immediately end upon an input
   * file failing compilation.
   */
  private boolean _stopOnError = true;

  /**
   * The clean build flag. If true, the user has forced a complete rebuild for
   * this compile.
   */
  private boolean _cleanBuild = false;

  /**
   * The no rebuild flag. Indicates that no source changes were detected and
   * thus no rebuild is necessary.
   */
  private boolean _noChange = false;

  /**
   * A bit set indicating which levels have been changed and therefore require
   * the workspace to be overwritten.
   */
  private final BitSet _levelChange = new BitSet();

  /**
   * If there was an error in the incremental compile.
   */
  private boolean _incrementalFail = false;


  /**
   * True if the previous summary requested a rebuild, in which case the
   * stored compilation workspaces are not loaded.
   */
  private boolean _newCompilationWorkspaces = false;

  /**
   * A map of loaded library hashes keyed by the name they were loaded using. As
   * different versions can be present across the project structure we also use
   * hashes to prevent clashes. The goal here is to eliminate redundant
   * compilation requests.
   */
  Map<String,String> _loadedLibraries = new LinkedHashMap<String, String>();

  /**
   * A flag indicating whether required ProtoBufs are kept for easy retrieval
   * by the caller.
   */
  private boolean _keepProtoBuf = false;

  /**
   * A mapping from all source files to their corresponding ProtoBuf representation
   * ONLY when keeping ProtoBufs has been enabled.
   */
  Map<String, ProtoBuf.CompilationUnit> _protoMap = 
    new LinkedHashMap<String, ProtoBuf.CompilationUnit>();

  /**
   * A mapping from all source files to their corresponding compilation errors.
   */
  Map<String, List<Problem>> _errorMap = new LinkedHashMap<String, List<Problem>>();

  /**
   * A mapping from all source files to their corresponding compilation warnings.
   */
  Map<String, List<Problem>> _warningMap = new LinkedHashMap<String, List<Problem>>();

  /**
   * A datastructure summarizing warning/error severities.
   */
  final Map<Integer, Map<ErrorMessages,Problem.Severity>> _severitiesByLevel = 
    new LinkedHashMap<Integer, Map<ErrorMessages,Problem.Severity>>();

  /**
   * Meta-data object for the current project.
   */
  MetaData _metadata;

  /**
   * A collection of log statements for testing.
   */
  boolean _keepLogs = false;
  ArrayList<String> _buildLog = new ArrayList<String>();

  /**
   * @param projectFileName the name of the project file to compile.
   * @param outDirOpt an optional argument indicating which directory to output
   *   compilation artefacts.
   * @param version the version of the compiler.
   * @param debug Determines whether datalog AST should be printed before 
   *   compiling.
   */
  private SeparateCompilationDriver(String projectFileName, 
      Option<String> outDirOpt, VersionNumber version, boolean debug) {
    assert projectFileName != null;
    assert outDirOpt != null;
    assert version != null;
    
    _compileProjectFile = new File(projectFileName);
    // The project file's error entry is created first because every problem() call files into it
    // and hasErrors reads it, even when the file does not exist.
    _errorMap.put(FileUtils.normalizePath(_compileProjectFile.getAbsolutePath()), 
        new LinkedList<Problem>());
    
    CompilerOptions.initialize();
    CompilerOptions.setVersion(version);
    
    _libraries = Libraries.newInstance();
    _nameTree = _nameTree.addBuiltins();

    // Each branch assigns every final field, as Java requires. When the project file is missing or
    // not a file, _projectDir and _outputDir stay null.
    if(!_compileProjectFile.exists()) {
      problem(ErrorMessages.PROJECT_NOT_FOUND, 0, 0, projectFileName);
      _projectDir = null;
      _version = version;
      _outputDir = null;
    } else if(!_compileProjectFile.isFile()) {
      problem(ErrorMessages.PROJECT_NOT_FILE, 0, 0);
      _projectDir = null;
      _version = version;
      _outputDir = null;
    } else {
      registerFile(_compileProjectFile);
      _projectDir = _compileProjectFile.getAbsoluteFile().getParentFile();

      // Set the output directory.
      _outputDir = outDirOpt.isSome() ? new File(outDirOpt.unwrap()) : _projectDir;
      // A false return is turned into an exception so both failure kinds give one
      // PROJECT_OUTDIR_ERROR. Construction continues afterwards.
      try {
        if(!FileUtils.createDirectory(_outputDir)) {
          throw new Exception();
        }
      } catch (Throwable t) {
        problem(ErrorMessages.PROJECT_OUTDIR_ERROR, 0, 0, t.getMessage());
      }

      // Parse the project file.
      try {
        _projectFile = ProjectFile.readFile(_compileProjectFile, _outputDir);
        problems(_projectFile.getProblems());
        _commentList.addAll(_projectFile.getComments());
      } catch (ProjectFile.Exception pfe) {
        // A project file that fails to parse still contributes its problems and comments, but
        // _projectFile stays null.
        problems(pfe.getProblems());
        _commentList.addAll(pfe.getComments());
      }

      // A version in the project file overrides the compiler version given by the caller.
      if((_projectFile != null) && _projectFile.getVersion().isSome()) {
          _version = _projectFile.getVersion().unwrap();
      } else {
        _version = version;
      }

      _project = Project.newInstance(_libraries, _projectDir);

      // Check the extension of the project file name.
      if(!projectFileName.endsWith(".project")) {
        // A wrong extension is reported but does not stop construction.
        problem(ErrorMessages.PROJECT_FILENAME, 0, 1, projectFileName);
      }
    }
  }

  /**
   * @return a string containing the current time difference and the time difference since the
   *   previous time this method was invoked.
   */
  private String timeDelta() {
    // Started at 1000, last step at 1500 and now 1800 gives "@800ms (+300ms)".
    long currentTime = System.currentTimeMillis();
    long delta = currentTime - _startTime;
    long deltaFromLast = currentTime - _lastStepTime; 
    _lastStepTime = currentTime;

    // Now format this for printing
    return "@" + delta + "ms (+" + deltaFromLast + "ms)";
  }
  
  /**
   * Defines the maximum number of problems that we will print out.
   * 
   * @param max the maximum number.
   */
  public void setMaxProblems(int max) {
    // Zero suppresses all printed problems.
    assert(max >= 0);
    
    _maxProblems = max;    
  }
  
  /**
   * Determines whether or not the driver will print out progress messages.
   * 
   * @param b the flag to turn on or off printing of progress.
   */
  public void setPrintProgress(boolean b) { 
    _printProgress = b;
  }
  
  /**
   * Sets whether or not to print out explanations on why files
   * do or do not get recompiled.
   * 
   * @param b the flag.
   */
  public void setPrintExplain(boolean b) {
    _printExplain = b;
  }

  /**
   * Sets whether to debug checks.
   * 
   * @param b
   *          the flag.
   */
  public void setDebug(boolean b) {
    _debug = b;
  }

  /**
   * Stores the current build log for testing, etc.
   */
  public void keepLogs() {
    _keepLogs = true;
  }

  /**
   * Logs a message at the appropriate level according to our status.
   *
   * @param message the message to log.
   */
  private void log(String message) {
    assert message != null;

    // Messages are always kept, and printing depends on _printProgress. compileProject clears the
    // log unless keepLogs was called.
    _buildLog.add(message);
    
    if(_printProgress)
      System.out.println(message);
  }

  private void explain(String message) {
    assert(message != null);

    if(_printExplain) {
      System.out.println("--- " + message);
    }
  }

  /**
   * Returns this session's build log.
   * @return this session's build log.
   */
  public List<String> getBuildLog() {
    return _buildLog;
  }

  /**
   * @return Whether the compilation driver has encountered compile errors.
   */
  public boolean hasErrors() {
    // Only problems filed against the project file count; errors recorded under source files by
    // addErrors do not.
    return _errorMap.get(FileUtils.normalizePath(_compileProjectFile.getAbsolutePath())).size() > 0;
  }

  /**
   * @param projectFile the name of the project file.
   * @param outputDir an optional output directory
   * @param version the version of the compiler we are using.
   * @return a new compilation driver.
   */
  public static SeparateCompilationDriver newInstance(String projectFile,
      Option<String> outputDir, VersionNumber version, boolean debug
      ) {
    return new SeparateCompilationDriver(projectFile, outputDir, version, 
        debug);
  }

  /** 
   * @param f the file to register with the driver.
   */
  private void registerFile(File f) {
    assert f != null;
    
    // Paths are normalized and absolute, so a file always maps to one key in _errorMap and
    // _warningMap. Registering a file again resets its problem lists.
    String fname = FileUtils.normalizePath(f.getAbsolutePath());
    _fileNames.add(fname);
    _fileList.add(f);

    _warningMap.put(fname, new LinkedList<Problem>());
    _errorMap.put(fname, new LinkedList<Problem>());
  }



  /**
   * Adds a problem we have detected in processing the file.
   * @param p the problem to add.
   */
  private void problem(Problem p) {
    assert p != null;

    // Every problem is filed under the project file, whatever its own file. Severities other than
    // warning and error are dropped.
    String fname = FileUtils.normalizePath(_compileProjectFile.getAbsolutePath());
    switch(p.severity()) {
      case WARNING:
        _warningMap.get(fname).add(p);
        break;
      case ERROR:
        _errorMap.get(fname).add(p);
        break;
      default:
        break;
    }
  }

  /**
   * @param problems a collection of problems to add as errors to the current
   *   file.
   */
  private void problems(Collection<Problem> problems) {
    assert problems != null;

    for (Problem p : problems) 
      problem(p);
  }


  /**
   * Adds a problem with a location context only (no file information).
   *
   * @param errorId the error message identifier.
   * @param line the line number in the file.
   * @param column the column number.
   * @param errorFormatArgs the format arguments for constructing the
   *   error message.
   */
  private void problem(ErrorMessages errorId, int line, int column, 
      Object... errorFormatArgs) {
    problem(errorId, line, column, errorId.severity(), errorFormatArgs);
  }

  /**
   * @param d a project file directive.
   * @return a ProblemContext object with the line and location context 
   *   corresponding to that of the directive.
   */
  private ProblemContext mkProblemContext(ProjectFile.Directive d) {
    return mkProblemContext(d.getLineNumber(), 1);
  }

  /**
   * @param line a line number in the file corresponding to the 
   *   current compiler driver.
   * @param column the column corresponding to the line number.
   * @return a problem context for the file corresponding to the current 
   *   compiler driver.
   */
  private ProblemContext mkProblemContext(int line, int column) {
    String fname = FileUtils.normalizePath(_compileProjectFile.getAbsolutePath());
    return ProblemContext.newSepCompInstance(fname, line, column);
  }


  /**
   * Adds a problem with a location context only (no file information) with
   * a specific severity.
   *
   * @param errorId the error message identifier.
   * @param line the line number in the file.
   * @param column the column number.
   * @param severity the severity of the problem.
   * @param errorFormatArgs the format arguments for constructing the
   *   error message.
   */
  private void problem(ErrorMessages errorId, int line, int column, 
      Problem.Severity severity, Object... errorFormatArgs) {
    assert errorId != null;
    assert severity != null;

    String fname = FileUtils.normalizePath(_compileProjectFile.getAbsolutePath());

    Problem p = Problem.newInstance(fname,
        Option.<String> some(fname),
        errorId, line, column, severity, errorFormatArgs);

    problem(p);
  }

  /**
   * Collects all modules in the given directory (recursively) and composes
   * a {@link ModulesToCompile} descriptor which we can use later for
   * compilation.
   * @param dir the top level directory to collect the files from.
   * @param namespacePrefix the namespace prefix for these modules.
   * @param linenum the line number pertaining to this request.
   */
  private Option<ModulesToCompile> collectModules(File dir, 
      String namespacePrefix, int linenum) {

    assert dir != null;
    assert namespacePrefix != null;
    assert linenum >= 0;

    if(!dir.exists()) {
      problem(ErrorMessages.PROJECT_MODULE_NOT_FOUND, linenum, 1, 
          dir.getAbsolutePath());
      return Option.none();
    }

    if(!dir.isDirectory()) {
      problem(ErrorMessages.PROJECT_MODULE_NOT_DIRECTORY, linenum, 1);
      return Option.none();
    }

    Collection<Tuple2<String, FileToCompile>> modFiles = 
      collectModulesInner(dir, namespacePrefix, linenum);

    return Option.some(ModulesToCompile.newInstance(namespacePrefix, modFiles,
          linenum));
  }

  /**
   * @param dir a directory we take all files from.
   * @param prefix the current module prefix we are using.
   * @param linenum the line number pertaining to this request.
   * @return a collection of pairs mapping module name into its file to compile.
   */
  private Collection<Tuple2<String, FileToCompile>> collectModulesInner(
      File dir, String prefix, int linenum) {

    assert dir != null;
    assert dir.isDirectory();
    assert prefix != null;
    assert linenum >= 0;

    Collection<Tuple2<String, FileToCompile>> mfiles =
      new LinkedHashSet<Tuple2<String, FileToCompile>>();

    // listFiles returns null on an I/O error, which yields an empty collection here. Entry order
    // follows listFiles and is not sorted.
    File files[] = dir.listFiles();
    if(files != null) {
      for(File f : files) {
        if(f.isDirectory()) {
          // Each subdirectory adds one ':'-joined segment to the namespace. From prefix "",
          // directory "a" gives "a", and its subdirectory "b" gives "a:b".
          String newPrefix = (prefix.length() == 0) ? f.getName() : 
            prefix + ":" + f.getName();
          mfiles.addAll(collectModulesInner(f, newPrefix, linenum));
        } else if(f.isFile()) {
          // Only ".logic" files are compiled; other regular files are ignored.
          if(f.getName().endsWith(".logic")) {
            String parent = f.getParent();
            if(parent == null) {
              parent = "";
            }
            FileToCompile ftc = 
              FileToCompile.newInstance(new File(parent, f.getName()));
            mfiles.add(Tuples.<String, FileToCompile>create(prefix,ftc));
            registerFile(f);
          }
        } else {
          problem(ErrorMessages.PROJECT_MODULE_UNKNOWN_FILE, linenum, 1, 
              f.getName());
        }
      }
    }

    return mfiles;
  }

  /**
   * @return the installation location of DalbeLix.
   */
  private static String getLbHome () {
    String lbh = System.getenv("DALBELIX_HOME");
    // Any directive that needs the installation fails with an internal error if DALBELIX_HOME is
    // unset.
    if (null == lbh) throw new InternalCompilerException("$DALBELIX_HOME must be set.");
    return lbh;
  }

  /**
   * @return the default proto paths.
   */
  private static String defaultProtoPath () {
    // On Unix this gives "<DALBELIX_HOME>/lib/protobuf:.", two search roots joined by
    // File.pathSeparator.
    return getLbHome() + File.separator + "lib" + File.separator + "protobuf" + File.pathSeparator + ".";
  }

  /**
   * @param executable should be the name of an executable.
   * @return the protoc path configured in lb-server.config, or the given
   *   executable if none is configured.
   */
  private static String configurable (String executable) {
    assert null != executable;
    assert !"".equals(executable);
    java.util.Optional<Configuration> optConfig = Configurations.loadConfiguration("lb-server.config");
    // If no configuration file is present, default to PATH.
    if (optConfig.isPresent()) {
      Configuration c = optConfig.get();
      // The configured compiler.protoc path replaces the given executable name. Without a config
      // file or that key, the name is resolved through PATH.
      java.util.Optional<String> path = c.getString("compiler.protoc");
      if (path.isPresent()) return path.get();
    }
    return executable;
  }

  /**
   * @param share should be the filename of an artifact in the share directory, relative to the installation location.
   * @return the full path to the given file in the installation share directory.
   */
  private static String lbShare (String share) {
    assert null != share;
    assert !"".equals(share);
    return getLbHome()+File.separator+"share"+File.separator+share;
  }

  /**
   * Parse the project file.
   * @return a boolean indicating where the parsing was successful or not.
   */
  public boolean parseProject() {

    // _startTime and _lastStepTime are set only here and only with progress printing on; otherwise
    // timeDelta measures from zero.
    if (_printProgress) {
      _startTime = System.currentTimeMillis();
      _lastStepTime = _startTime;
    }

    log("Parsing project " + _compileProjectFile.toString());
    CompilerOptions.initialize();
    CompilerOptions.setVersion(_version);
    CompilerOptions.setDebug(_debug);
    LevelGroupToCompile currGroup = new LevelGroupToCompile();
    boolean result = true;
    boolean filesSeen = false;
    boolean modulesSeen = false;

    // Essentially by simple analysis of the content of the project file we
    // determine how to compile the source code.
    for(ProjectFile.Directive directive : _projectFile.getDirectives()) {

      // Directives are handled in file order, and that order becomes compile order. Files
      // accumulate in currGroup until a module or library directive flushes it.
      if(directive instanceof ProjectFile.NameDirective) {
        ProjectFile.NameDirective nameDirective =
          (ProjectFile.NameDirective) directive;

        _project.setName(nameDirective.getName());
        
      } else if(directive instanceof ProjectFile.ProtoAsDescriptorDirective) {
        ProjectFile.ProtoAsDescriptorDirective padd =
          (ProjectFile.ProtoAsDescriptorDirective) directive;
        // Assembling and invoking a proto compiler command to produce a Protocol Buffer descriptor file.
        List<String> protoPaths = Lists.map(padd.getResources(), new Function1<File,String>(){
          public String apply (File f) { return f.getPath(); }
        });
        // protoc comes from lb-server.config when configured. protoPath defaults to the
        // installation's protobuf directory plus "." and is resolved against the project
        // directory. --include_imports is added by default.
        Processes.CommandBuilder cb =
          Processes.CommandBuilder.newInstance(configurable("protoc"),
              "--descriptor_set_out="+Files.mkFileAt(_outputDir,padd.getDescFile()).getAbsolutePath(),
              "--proto_path="+Files.relativeToAbsolutePaths(_projectDir,Maps.getWithDefault(padd.getOpts(),"protoPath",defaultProtoPath())))
          .maybeAdd(Maps.getAsBoolean(padd.getOpts(),"includeImports",true).projLeft(),"--include_imports")
          .add(protoPaths)
          ;
        Set<Problem> probs = this.invokeExternal(cb,this.mkProblemContext(padd)).asSet();
        this.problems(probs);
        // A failing external tool marks the parse as failed, but later directives are still
        // processed, so all problems get reported.
        result &= !Problems.containsErrors(probs);

      } else if(directive instanceof ProjectFile.EnsureDirectoryExistsDirective) {
        ProjectFile.EnsureDirectoryExistsDirective eded =
          (ProjectFile.EnsureDirectoryExistsDirective) directive;
        boolean succeeded;
        try {
          File dir = Files.mkFileAt(_outputDir, eded.getDir());
          // An existing directory counts as success; mkdirs also creates missing parents.
          succeeded = (dir.isDirectory() || dir.mkdirs());
        } catch(SecurityException e) {
          succeeded = false;
        }
        if (!succeeded) {
          problem(ErrorMessages.PROJECT_EXISTDIR_FAILED, eded.getLineNumber(), 1, eded.getDirAsRequested());
          result = false;
        }

      } else if(directive instanceof ProjectFile.ProtoDescAsLogicDirective) {
        ProjectFile.ProtoDescAsLogicDirective pdald =
          (ProjectFile.ProtoDescAsLogicDirective) directive;
        Map<String,String> opts = pdald.getOpts();
        // Exactly one of outDir and legacyLogic must be given. Whichever is present is resolved
        // against the output directory and passed under its own flag.
        assert (opts.get("outDir") == null) ^ (opts.get("legacyLogic") == null);
        String preDestination = Maps.getAsOption(opts,"outDir").orElse(opts.get("legacyLogic")); // get either value
        String destination = Files.mkFileAt(_outputDir,preDestination).getAbsolutePath();
        // Assembling and invoking the utility to produce Datalog code from the descriptor file.
        Processes.CommandBuilder cb =
          Processes.CommandBuilder.newInstance("java", "-ea", "-jar", lbShare("java/Proto2Datalog.jar"), "-overwrite")
            .maybeAdd(opts.containsKey("outDir"),"-outDir",destination)
            .maybeAdd(opts.containsKey("legacyLogic"),"-legacyLogic", destination)
            .maybeAdd(opts.containsKey("lifetime"),"-lifetime", opts.get("lifetime"))
            .maybeAdd(opts.containsKey("storageModel"),"-storageModel", opts.get("storageModel"))
            .maybeAdd(opts.containsKey("namespace"),"-namespace", opts.get("namespace"))
            .maybeAdd(opts.containsKey("dropPackages"),"-dropPackages", opts.get("dropPackages"))
            .add(pdald.getDescFile().getAbsolutePath())
            ;
        Set<Problem> probs = this.invokeExternal(cb,this.mkProblemContext(pdald)).asSet();
        this.problems(probs);
        result &= !Problems.containsErrors(probs);

      } else if(directive instanceof ProjectFile.ModuleDirective) {
        ProjectFile.ModuleDirective moduleDirective =
          (ProjectFile.ModuleDirective) directive;

        // Pending file programs are queued before the modules so they keep their place in the
        // compile order.
        if(!currGroup.isEmpty()) {
          _project.addToCompile(currGroup);
          currGroup = new LevelGroupToCompile();
        }

        // For multi-level projects, code generation from the top level to level 0 is queued before
        // the modules, unless both plain files and modules have already appeared.
        if((!filesSeen || !modulesSeen) && _project.maxLevel() > 0) {
          _project.addToCompile(new GenerateCodeToCompile(_project.maxLevel(),0));
        }

        modulesSeen = true;

        Option<ModulesToCompile> optMTC = collectModules(
            moduleDirective.getDirectory(),
            moduleDirective.getNamespacePrefix(), 
            moduleDirective.getLineNumber());

        if(optMTC.isSome()) {
          ModulesToCompile mtc = optMTC.unwrap();
          log("...collected files in " + mtc.displayName() + " " + 
              timeDelta());
          _project.addToCompile(mtc);
        } else {
          // Force a failure.
          result = false;
        }

      } else if(directive instanceof ProjectFile.LogicFileDirective) {

        ProjectFile.LogicFileDirective fileDirective =
          (ProjectFile.LogicFileDirective) directive;

        FileToCompile ftc =
          FileToCompile.newInstance(fileDirective.getFile(), 
              fileDirective.getLogicSort());
        ftc.setLineNum(fileDirective.getLineNumber());

        // Report impending compilation of this file.
        registerFile(ftc.getFile());
        // filesSeen is read only by the module directive check.
        filesSeen = true;
        boolean fileResult = processFileToCompile(ftc, currGroup);

        log("...processed " + FileUtils.normalizePath(ftc.getFile()
              .getAbsolutePath()) + " " + timeDelta());

        result &= fileResult;

      } else if(directive instanceof ProjectFile.LibraryDirective) {

        ProjectFile.LibraryDirective libraryDirective =
          (ProjectFile.LibraryDirective) directive;
        String name = libraryDirective.getName();
        
        // This is the same flush as for modules, so the library follows earlier files in the
        // compile order.
        if (!currGroup.isEmpty()) {
          _project.addToCompile(currGroup);
          currGroup = new LevelGroupToCompile();
        }

        // Process the library and, recursively, its dependencies.
        if(!processLibrariesToCompile(name, 
              libraryDirective.getLineNumber())) {
          result = false;
        } else {
          log("...processed library " + name + " " + timeDelta());
          // Only libraries named directly in the project file become roots; dependencies pulled in
          // recursively are not added here.
          _project.addRootLibrary(name);
        }

      } else if(directive instanceof ProjectFile.SeverityFileDirective) {

        ProjectFile.SeverityFileDirective severityDirective =
          (ProjectFile.SeverityFileDirective) directive;

        FileToCompile ftc =
          FileToCompile.newInstance(severityDirective.getFile(), 
              LogicSort.ACTIVE);
        ftc.setLineNum(severityDirective.getLineNumber());

        // Report impending compilation of this file.
        registerFile(ftc.getFile());
        boolean fileResult = processSeverityFile(ftc);

        log("...processed severity file " + FileUtils.normalizePath(ftc.getFile()
              .getAbsolutePath()) + " " + timeDelta());

        result &= fileResult;
        // Each severity directive replaces the per-level maps for the levels it covers, and only
        // the last one's file is recorded on the project.
        _project.setSeveritiesFile(ftc.getFile());

      } else if (directive instanceof ProjectFile.ProtoDescriptorDirective) {
        ProjectFile.ProtoDescriptorDirective protoDescriptorDirective =
          (ProjectFile.ProtoDescriptorDirective) directive;
        File absPath =
          Files.mkFileAt(_projectDir.getAbsoluteFile(),
              protoDescriptorDirective.getFile());
        _project.addDescriptor(protoDescriptorDirective.getName(),
            absPath.getAbsolutePath());

      } else {
        throw new InternalCompilerException(
            "Unexpected internal directive (type name " + 
            directive.getClass().getName() + ")");
      }
    }

    // Without a name the parse fails before _projectParseSucceeded is set, so it stays false.
    if(!_project.hasName()) {
      problem(ErrorMessages.PROJECT_NO_NAME, 0, 0);
      return false;
    }

    _projectParseSucceeded = result;
    log("...project parsing " + (result ? "succeeded" : "failed") + " " + timeDelta());
    _project.setHash(_projectFile.getHash());

    // On failure the final group and the level-0 code generation are not queued.
    if(!result) 
      return result;

    // Add the final level group.
    if(!currGroup.isEmpty()) {
      _project.addToCompile(currGroup);
    }

    // Add code generation for level 0.
    if(_project.maxLevel() > 0) {
      // Every multi-level project ends with code generation down to level 0.
      _project.addToCompile(new GenerateCodeToCompile(_project.maxLevel(),0));
    }

    // If we previously forced a cleanbuild, this means that we recompile the
    // entire project.
    if(_cleanBuild) {
      _project.forceRecompile(true);
    }

    // At this stage, we have successfully parsed the project file: we can
    // compute workspace source before checking for the project summary
    // because dependencies in the library can contribute to the
    // decision of whether we rebuild or not.
    if(!computeWorkspaceSources())
      return false;

    /* 
     * Now we parse the project summary to determine:
     *   - the results of the last compilation of the project file.
     *   - all features of the compilation history (previous paths,
     *       hashes, and dependencies).
     *   - the last compilation status of the roots of all our
     *       dependencies.
     */

    File summaryFile = Project.summaryFile(_outputDir);
    Option<ProtoBuf.ProjectSummary> optSummary = Option.<ProtoBuf.ProjectSummary>none();

    // A clean build or a missing summary file skips all reuse. _noChange then stays false and
    // everything is compiled.
    if(summaryFile.exists() && !_cleanBuild) {
      try {
        optSummary = ProjectSummary.read(summaryFile);
      } catch(IOException ioe) {
        throw new InternalCompilerException("Error reading summary file: " + 
            ioe.getMessage());
      } catch(ProjectSummary.InvalidSummaryException e) {
        // If we tried to read the project summary file and failed, this means that 
        // we should exit the compilation driver.
        problem(ErrorMessages.PROJECT_SUMMARY_CONFLICT, 0, 0, _compileProjectFile.getParent());
        _projectParseSucceeded = false;
        return false;
      }

      if (!optSummary.isNone()) {
        ProtoBuf.ProjectSummary summary = optSummary.unwrap();

        // If the summary is not a success, we clearly need to rebuild.
        boolean success = summary.getSuccess();
        if(!success) {
          explain("Rebuilding because previous compile was not successful.");
        }

        // Load the compilation workspaces in (if needed).
        if(summary.hasRebuild() && summary.getRebuild()) {
          // A summary asking for a rebuild means the stored workspaces are not loaded, leaving
          // _compilationWorkspaces empty.
          _newCompilationWorkspaces = true;
        } 

        if(!_newCompilationWorkspaces) {
          if(!loadCompilationWorkspaces(summary))
            return false;
        }

        // Compute changes to libraries which might force a 
        // recompilation.
        Map<String, String> libraryHashes = _project.getLibraryHashes();
        boolean librariesChanged = false;

        // Determine whether our set of new libraries to be compiled has
        // changed from what we cached.
        for(ProtoBuf.LibraryInfo linfo : 
            summary.getLibraryList()) {

          // Only libraries recorded in the summary are compared. One gone from the project, or
          // with a different summary hash, counts as a change, and the first difference ends the
          // scan.
          String name = linfo.getName();
          if(!libraryHashes.containsKey(name)) {
            librariesChanged = true;
            break;
          } else {
            if(!linfo.getSummaryHash().equals(libraryHashes.get(name))) {
              // Force a recompile
              librariesChanged = true;
              break;
            }
          }
        }

        // This must run after computeWorkspaceSources, since it compares stored workspaces with
        // _workspaceSource.
        validateCompilationWorkspaces();

        // Test whether the severities file has changed.
        if(summary.hasSeveritiesHash()) {
          if(_project.severitiesFileChanged(summary.getSeveritiesHash())){
            // Force a full recompile.
            _project.forceRecompile(true);
          }
        }

        // If it exists, we add the morebloxlib hash from the summary.
        if(summary.hasMorebloxlibHash()) {
          _project.setPriorMorebloxLibHash(summary.getMorebloxlibHash());
        }

        // Now determine whether the workspace is missing: this forces a
        // recompile
        for(ProtoBuf.CompilationWorkspace cws : 
            summary.getCompilationWorkspaceList()) {

          String location = cws.getWorkspacePath();
          File f = new File(_outputDir, location);
          if(!f.exists()) {
            // Here force a recompile because this workspace
            // doesn't exist.
            _project.forceRecompile(true);
            explain("Forcing recompile because " + 
                "compilation workspace " + f.getAbsolutePath() + 
                " is missing.");
          }
        }

        // Now we analyse file changes.
        Option<String> optFile = _project.computeRecompileInfo(_outputDir);
        boolean fileChanges = optFile.isSome(); 
        if(fileChanges) {
          explain("Rebuilding because " + optFile.unwrap() + " has changed.");
        }

        // During separate compilation, if all files exist but the 
        // bytecode file has been removed then we need to recompile.
        Option<String> optByte = allFilesInSummaryExist(summary);
        boolean missingFiles = optByte.isSome();
        if(missingFiles) {
          explain("Rebuilding because bytecode for " + optByte.unwrap() + " is missing.");
        }

        // We compare the hash of the project files with the stored
        // hash in the summary: if these aren't same, this suggests that
        // the file has been modified in which case we need to completely
        // rebuild.
        if(!_project.getHash().equals(summary.getProjectFileHash())) {
          explain("Project file has been modified, so full recompile forced.");
          _project.forceRecompile(true);
        } else {
          // The summary's history is taken over only when the project file itself is unchanged.
          _project.syncSummary(summary);
        }
        
        if(!_project.getName().equals(summary.getName())) {
          explain("Forcing complete recompile because the project name has changed.");
          _project.forceRecompile(true);
        }
          
        // Forced recompiles show up through _project.modified(). If any one condition fails,
        // compileProject does real work.
        _noChange = success &&   // previous compile was successful
          !librariesChanged &&   // no change in libraries
          !_project.modified() && // project not modified
          !fileChanges &&         // none of the files has changed
          !missingFiles;         // no bytecode file is missing

        // Log that this has been processed
        log("...processed existing project summary " + timeDelta());

      } else {
        // The summary was out of date.
        explain("Forcing complete recompile because the summary file was out of date");
        // A readable summary file that yields no summary is treated as out of date.
        _project.forceRecompile(true);
        _noChange = false;
      }
    }

    return result;
  }

  private Option<Problem> invokeExternal(Processes.CommandBuilder cb, ProblemContext pctx) {
    // Standard error is merged into standard output, so the reported output holds both.
    ProcessBuilder pb = new ProcessBuilder(cb.asArray()).redirectErrorStream(true);
    this.log("...invoking: "+cb.asString());
    Tuple3<Integer,String,String> r;
    try {
      r = Processes.runToCompletion(pb);
    } catch (IOException e) {
      this.log("   ...process invocation failed!");
      return Option.some(pctx.mkProblem(ErrorMessages.PROJECT_UTILITY_INVOCATION_FAILED,cb.asString(),e.toString()));
    }
    this.log("   ...output: "+r.get2());
    // A nonzero exit code is an error carrying the tool's output; an IOException while starting it
    // is reported separately above.
    if (0 != r.get1()) return Option.some(pctx.mkProblem(ErrorMessages.PROJECT_UTILITY_ERROR,cb.asString(),r.get2()));
    return Option.none();
  }

  /**
   * Processes a library, with all it's potential dependencies.
   * @param name The name or alias of the library in question.
   * @param lineNum The line number on which the library has been specified.
   * @return whether processing succeeded or not.
   */
  private boolean processLibrariesToCompile(String name, int lineNum) {
    assert name != null;
    assert name.length() > 0;

    try {
      Option<File> optLibDir = _libraries.findLibraryDirFile(name);
      if(optLibDir.isNone()) {
        Collection<String> alts = _libraries.findApproxLibraryName(name);
        if(alts.isEmpty()) {
          problem(ErrorMessages.LIBRARY_NOT_FOUND, lineNum, 1, name);
          return false;
        } else {
          problem(ErrorMessages.LIBRARY_NOT_FOUND_TYPO, lineNum, 
              1, name, Strings.listAltEnglish(alts));
          return false;
        }
      } 
      
      LibraryToCompile ltc = new LibraryToCompile(optLibDir.unwrap(), lineNum);

      // First if we're a repeat of something that's been loaded we skip
      // unless there's a clash.
      if(_loadedLibraries.containsKey(name)) {
        if(_loadedLibraries.get(name).equals(ltc.getHash()))
          return true;
        else {
          // Here we have an incompatible library.
          problem(ErrorMessages.LIBRARY_MISMATCH, lineNum, 1, name);
          return false;
        }
      } 

      /*
       * Otherwise process the dependencies first, then record this library.
       */
      boolean success = true;
      // Every dependency is visited even after one fails, so all problems are reported.
      // Dependencies are queued before the library itself.
      for(String dname : ltc.getDependencies().keySet()) {
        success &= processLibrariesToCompile(dname, lineNum);
      }

      if (!success) return success;

      // The library is recorded only after all its dependencies succeeded.
      _loadedLibraries.put(name, ltc.getHash());
      _project.addToCompile(ltc);

    } catch (InvalidLibraryException ile){
      problem(ErrorMessages.INVALID_LIBRARY, lineNum, 1, ile.getMessage());
      return false;
    }

    return true;
  }

  /**
   * @param ftc a file to compile.
   * @return a block name reflecting the location of the file to compile, 
   *   making sure we don't collide.
   */
  private String mangleBlockName(FileToCompile ftc) {
    assert ftc != null;

    String name = CompilationUtils.getDefaultBlockName(ftc.getFile());

    // The block name is prefixed with the path of the file's parent,
    // relative to the project directory.
    String parent = ftc.getFile().getParent();
    String projDir = _projectDir.toString();
    String relative = FileUtils.getRelativePath(parent, projDir, false);

    // A file in the project directory keeps its default block name. For a file in src/util the
    // result is "src:util:" followed by that name, so same-named files in different directories do
    // not collide.
    if(relative.equals(FileUtils.getTrivialPath())) 
      return name;

    String path = relative.replace(File.separatorChar, ':');
    return path + ":" + name;
  }


  /**
   * Processes a severity file for compilation.
   *
   * @param ftc the severity file to process.
   */
  private boolean processSeverityFile(FileToCompile ftc) {
    assert ftc != null;

    boolean result = true;
    try {
      String normFileName = FileUtils.normalizePath(ftc.getFileName());
      String fileText = FileUtils.read(ftc.getFile());

      Input input = LegacyInput.newInstance(mangleBlockName(ftc), 
          fileText, Option.some(normFileName), Option.none(), 
          Option.none(), ftc.getLogicSort(), 
          CompilerOptions.getLevel1LogLevelOpt(),
          CompilerOptions.getLevel1LogFile());

      WorkspaceReaderSet wsReaders = 
        new RegularWorkspaceReaderSet(WorkspaceReaders.empty(_version));
      CompilerInvocation inv = CompilerInvocation.newInstance(_inMemoryTable,
          wsReaders, _libraries, Option.none(), input, _debug);

      // Now we have to run the compilation for this program.
      Program prog = inv.parseAndDisambiguate();

      if(!prog.hasErrors()) {
        int level = prog.maxLevel();
        // There is one severity map per level, from 0 to maxLevel. Within a level, later units
        // override earlier entries for the same message.
        for(int i = 0; i <= level; i++) { 
          Map<ErrorMessages, Problem.Severity> map = 
            new LinkedHashMap<ErrorMessages, Problem.Severity>();
          Program levelProg = prog.programAtLevel(i,false);
          for(CompilationUnit unit : levelProg.getCompilationUnits()) {
            unit.initializeSeverities();
            map.putAll(unit.getSeverities());
          }
          if(!levelProg.getWarnings().isEmpty()) {
            addWarnings(normFileName, levelProg.getWarnings());
          }

          if(!levelProg.getErrors().isEmpty()) {
            addWarnings(normFileName, levelProg.getErrors());
          }

          _severitiesByLevel.put(i, map);
        }
      }

      if(!prog.getWarnings().isEmpty()) {
        addWarnings(normFileName, prog.getWarnings());
      }

      if(!prog.getErrors().isEmpty()) {
        addErrors(normFileName, prog.getErrors());
        result = false;
      }

      CompilerOptions.erase();
      return result;
     
    } catch(FileNotFoundException fnf) {
      problem(ErrorMessages.PROJECT_FILE_NOT_FOUND, ftc.getLineNum(), 1, 
          ftc.getFileName());
      return false;
    } catch(IOException ioe) {
      problem(ErrorMessages.PROJECT_IO_EXCEPTION, ftc.getLineNum(), 1,
          ioe.getMessage());
      return false;
    }
  }


  /**
   * Processes the file to compile with the current set of statistics.
   *
   * @param ftc the file to process.
   * @param currGroup the current level group we are computing.
   * @return boolean indicating where file processing succeeded or not.
   */
  private boolean processFileToCompile(FileToCompile ftc, 
      LevelGroupToCompile currGroup) {
    assert ftc != null;
    assert currGroup != null;

    boolean result = true;
    try {
      String normFileName = FileUtils.normalizePath(ftc.getFileName());
      String fileText = FileUtils.read(ftc.getFile());

      Input input = LegacyInput.newInstance(mangleBlockName(ftc), 
          fileText, Option.some(normFileName), Option.none(), 
          Option.none(), ftc.getLogicSort(), 
          CompilerOptions.getLevel1LogLevelOpt(),
          CompilerOptions.getLevel1LogFile());

      // The level of the current group, treating an unset level as 0.
      int groupLevel = (currGroup.level() == -1) ? 0 : currGroup.level();

      WorkspaceReaderSet wsReaders = 
        new RegularWorkspaceReaderSet(WorkspaceReaders.empty(_version));
      CompilerInvocation inv = CompilerInvocation.newInstance(_inMemoryTable,
          wsReaders, _libraries, Option.none(), input, _debug);

      Program prog = inv.parseAndDisambiguate();
      if( _project.hasName() ) 
          prog.setProjectName(_project.getName());

      CompilerOptions.erase();

      // Now that we have a program, we have to field proper errors,
      // determine levels, and process everything further down.
      if(!prog.hasErrors()) {
        // Level checking runs only on a program that parsed without errors; any errors it adds are
        // checked just below.
        prog.levelCheck();
      }
      
      // Warnings are reported even if there are errors.
      addWarnings(normFileName,  prog.getWarnings());

      if(prog.hasErrors()) {
        addErrors(normFileName, prog.getErrors());
        result = false;
      } else {
            // Each file is split by level. Its highest-level part joins the current group, and
            // every lower, non-empty level becomes its own single-program group, preceded by code
            // generation from the level above. A file with levels 2, 1 and 0 thus queues the
            // level-2 group, then GenerateCode(2,1), a level-1 group, GenerateCode(1,0) and a
            // level-0 group.
            int maxLevel = prog.maxLevel();
            // The same hash of the UTF-8 source bytes goes with every per-level program of this
            // file and into its bytecode.
            String fileHash = 
              Hashing.md5().hashBytes(fileText.getBytes(Charsets.UTF_8)).toString();

            Program maxLevelP = prog.programAtLevel(maxLevel, false);
            maxLevelP.setSourceText(fileText);
                      
            ProgramToCompile maxLevelPtc = 
                new ProgramToCompile(ftc, fileHash, maxLevelP);

            // Rising to a higher level closes the current group, so programs of different levels
            // never share one.
            if(maxLevel > currGroup.level()) {
              if(!currGroup.isEmpty()) {
                // The caller keeps and reuses currGroup, so a copy is queued before clearing.
                // Queuing the instance itself would leave an empty group in the project.
                _project.addToCompile(currGroup.copy());
                currGroup.clear();

                // Special codegen situation on level increase if the
                // max level is greater than the current level
                if((_project.numGroups() > 1) && 
                    (_project.maxLevel() > maxLevel)) {
                  // Code generation between levels is queued here only if an earlier group exists
                  // and the project already reaches above this file's top level.
                  _project.addToCompile(new GenerateCodeToCompile(_project.maxLevel(), 
                        maxLevel));
                }
              }

            } else if(maxLevel < currGroup.level()) {
              // Add before the change (the current group).
              if(!currGroup.isEmpty()) {
                _project.addToCompile(currGroup.copy());
                currGroup.clear();
              }

              // Dropping to a lower level needs code generation from the project's top level down
              // to this file's level before its programs are compiled.
              if(_project.maxLevel() > maxLevel) {
                _project.addToCompile(new GenerateCodeToCompile(_project.maxLevel(), maxLevel));
              }

            }

            // An empty top-level part adds nothing, so a file whose code is all at lower levels
            // contributes only the groups made below.
            if(!maxLevelP.isEmpty()) {
              currGroup.addToCompile(maxLevelPtc);
            }

            // The group stays open only when its level equals this file's top level, so a
            // following file at the same level can join it.
            if(maxLevel != currGroup.level()) {
              if(!currGroup.isEmpty()) {
                _project.addToCompile(currGroup.copy());
                currGroup.clear();
              }
            }

            // Tracks the level code was last generated from. Each GenerateCode step then spans
            // from the nearest higher non-empty level, and empty levels in between are skipped.
            int prevGenLevel = maxLevel;

            // Now we accumulate level by level
            for(int level = maxLevel-1; level >= 0; level--) {
              Program levelP = prog.programAtLevel(level, false);
              levelP.setSourceText(fileText);                

              if(!levelP.isEmpty()) {
                // Force a change of level group
                if(level != currGroup.level()) {
                  if(!currGroup.isEmpty()) {
                    _project.addToCompile(currGroup.copy());
                    currGroup.clear();
                  }
                }

                _project.addToCompile(new GenerateCodeToCompile(prevGenLevel, level));
                prevGenLevel = level; 

                ProgramToCompile ptc = 
                  new ProgramToCompile(ftc, fileHash, levelP);
          
                currGroup.addToCompile(ptc);
                // Lower-level parts are flushed at once, leaving currGroup empty for the next
                // directive.
                _project.addToCompile(currGroup.copy());
                currGroup.clear();
              }
            } 
          }

      return result;
     
    } catch(FileNotFoundException fnf) {
      problem(ErrorMessages.PROJECT_FILE_NOT_FOUND, ftc.getLineNum(), 1, 
          ftc.getFileName());
      return false;
    } catch(IOException ioe) {
      problem(ErrorMessages.PROJECT_IO_EXCEPTION, ftc.getLineNum(), 1,
          ioe.getMessage());
      return false;
    }
  }

  /**
   * Returns the project file being compiled.
   *
   * @return the project file being compiled.
   */
  public File getProjectFile() {
    return _compileProjectFile;
  }

  /**
   * Returns a list of the files processed during this compilation.
   *
   * @return a list of the files processed during this compilation.
   */
  public List<File> getFiles() {
    return Collections.unmodifiableList(_fileList);
  }

  /**
   * Returns a list of the file names processed during this compilation.
   *
   * @return a list of the file names processed during this compilation.
   */
  public List<String> getFileNames() {
    return Collections.unmodifiableList(_fileNames);
  }

  /**
   * Prints the problems for the current file.
   */
  public void printProblems() {
    ProtoBufPrettyPrinter printer = new ProtoBufPrettyPrinter();
    List<Problem> sortedErrors = 
      new ArrayList<Problem>(getCompilationErrors());
    List<Problem> sortedWarnings = 
      new ArrayList<Problem>(getCompilationWarnings());

    Collections.sort(sortedErrors);
    Collections.sort(sortedWarnings);

    List<Problem> reportedErrors;
    List<Problem> reportedWarnings;
    // Errors are sorted and shown first, and warnings fill what remains of _maxProblems. With a
    // limit of 100 and 30 errors, up to 70 warnings are shown; with 100 or more errors, none are.
    if(sortedErrors.size() > _maxProblems) {
      reportedErrors = sortedErrors.subList(0, _maxProblems);
      reportedWarnings = Collections.<Problem>emptyList();
    } else {
      reportedErrors = sortedErrors;
      reportedWarnings = sortedWarnings.subList(0, 
          Math.min(sortedWarnings.size(), _maxProblems-sortedErrors.size()));
    }

    printer.printCompilationProblems(
        ProtoBufConversion.convertProblems(reportedErrors, 
          reportedWarnings));
      
    String message = printer.result();
    if(!message.isEmpty())
      System.out.println(message);
  }

  /**
   * Load compilation workspaces into memory.
   *
   * @param summary the project summary from which the workspaces will be
   *   loaded.
   */
  private boolean loadCompilationWorkspaces(ProtoBuf.ProjectSummary summary) {
    for(ProtoBuf.CompilationWorkspace cws : summary.getCompilationWorkspaceList()) {
      // Each stored workspace is keyed by its level; a later entry for the same level replaces an
      // earlier one.
      int level = LevelConversions.levelBoolAsInt(cws.getLevel());
      CompilationWorkspace ws = CompilationWorkspace.fromProto(_outputDir, cws);
      _compilationWorkspaces.put(level, ws);
    }

    return true;
  }


  /**
   * Determines whether the prevailing compile workspaces are valid or not.
   */
  private void validateCompilationWorkspaces() {
    // Levels to drop are collected first and removed after the loop. Removing from
    // _compilationWorkspaces while iterating its entry set would throw
    // ConcurrentModificationException.
    BitSet toClear = new BitSet();

    for(Map.Entry<Integer, CompilationWorkspace> entry :
        _compilationWorkspaces.entrySet()) {

      int level = entry.getKey();
      CompilationWorkspace ws = entry.getValue();

      File path = ws.getPath();

      // Don't reuse the workspace if the level has decreased or the
      // workspace path changed.
      if((_project.maxLevel() < level) ||
          !path.exists()) {
        toClear.set(level);
        continue;
      }

      // Another check here is whether the hash of the last library used
      // for this compilation workspace has changed. If so, this implies
      // we are once again dirty.
      Option<String> optSource = ws.getSource();

      if(optSource.isSome()) {
        String source = optSource.unwrap();
        // A stored workspace is kept only if the same library is still the newest source for its
        // level. A different or absent source clears it.
        if(_workspaceSource.containsKey(level) &&
            _workspaceSource.get(level).equals(source)) {
  
          // _workspaceSource values come from library histories, so the cast assumes the source
          // names an entry in the project's library map.
          LibraryToCompile ltc = (LibraryToCompile)_project.libraryMap().get(source);
          Option<Long> optSourceCreation = ltc.getWorkspaceCreationTimes().get(level);
          Option<Long> optCreation = ws.getCreationTime();

          if(!optSourceCreation.isNone() && !optCreation.isNone()) {
            // A workspace created before the source library's own workspace at that level is
            // stale. One with an unknown creation time is cleared as well.
            if(optCreation.unwrap() < optSourceCreation.unwrap()) {
              System.err.println("Clearing level " + level + " compilation " + 
                  "workspace because of age");
              toClear.set(level);
            }
          } else {
            toClear.set(level);
          }
        }

        else {
          toClear.set(level);
        }
      } else {
        // If we have no source and the current workspace has the same
        // name as the previous workspace, we clear.
        if(_workspaceSource.containsKey(level)) {
          toClear.set(level);
        }
      }
    }

    // BitSet.length() is one past the highest set bit, so every marked level is visited; bits
    // {0,3} give length 4.
    for(int i = 0; i < toClear.length(); i++) {
      if(toClear.get(i)) {
        _compilationWorkspaces.remove(i);
      }
    }
  }

  /**
   * Computes, for each workspace level, the library holding the most recent
   * workspace, checking that the library histories form a linear chain.
   */
  private boolean computeWorkspaceSources() {
    // For each level, every library's workspace history must be a prefix of, or extend, the
    // longest history seen so far. The merged history replaces the stored one, so each library is
    // compared against the longest so far whatever the library order.
    Map<Integer, List<String>> histories = new LinkedHashMap<Integer, List<String>>();

    for(LibraryToCompile ltc : _project.libraryMap().values()) {
      Map<Integer, List<String>> libHistories = ltc.getWorkspaceHistories();
      for(Map.Entry<Integer, List<String>> entry : libHistories.entrySet()) {
        int level = entry.getKey();
        List<String> history = entry.getValue();

        if(!histories.containsKey(level)) {
          histories.put(level, history);
        } else {
          Option<List<String>> optHist = historyPrefix(histories.get(level), history);
          if(optHist.isSome()) {
            histories.put(level, optHist.unwrap());
          } else {
              // We have a history mismatch
              problem(ErrorMessages.LIBRARY_NON_LINEAR_DEPENDENCY, 
                  ltc.getLineNum(), 1, ltc.getName(),
                  level, history.get(history.size()-1));
              return false;
            }
          }
        }
      }

    for(Map.Entry<Integer, List<String>> entry : histories.entrySet()) {
      int level = entry.getKey();
      List<String> history = entry.getValue();
      // The last entry of the merged history names the library holding the newest workspace for
      // that level. validateCompilationWorkspaces compares stored workspaces against it.
      _workspaceSource.put(level, history.get(history.size()-1) );
    }

    return true;
  }

  /**
   * Checks the freshness of all of the libraries. That is, each library has
   * follows a stable alias to its dependencies. Such checks catch any system
   * inconsistencies.
   *
   * @param lib a library whose freshness we must validate.
   * @param root the top level library that we push a context for.
   * @param seenLibs a map of previously processed libraries and their status.
   * @return boolean indicating whether all libraries are fresh.
   */
  private boolean checkLibraryFreshness(LibraryToCompile lib, 
      LibraryToCompile root, Map<String, Boolean> seenLibs) {

    assert lib != null;
    assert root != null;

    // Results are memoized by hash, so a library shared by several roots is checked and reported
    // once.
    if(seenLibs.containsKey(lib.getHash()))
      return seenLibs.get(lib.getHash());

    boolean result = true;

    // Verify each of the workspaces for this version of the library exist
    for(java.io.File dir : lib.getWorkspacePaths().values()) {
      if(!dir.exists()) {
        // Problems are reported at the root library's line, since that is the directive in the
        // project file.
        problem(ErrorMessages.LIBRARY_WS_MISSING, root.getLineNum(), 1,
            root.getName(), lib.getName(), dir.getAbsolutePath());
        result = false;
      }
    }

    Map<String, LibraryToCompile> map = _project.libraryMap();
    for(Map.Entry<String, String> entry : lib.getDependencies().entrySet()) {

      String name = entry.getKey();
      if(map.containsKey(name)) {
        LibraryToCompile other = map.get(name);
        // The dependency hash the library was built with must match the version loaded for the
        // project.
        if(!other.getHash().equals(entry.getValue())) {
          problem(ErrorMessages.LIBRARY_INCOMPATIBLE, root.getLineNum(), 1, 
              root.getName(), other.getName());
          result = false;
        } else {
          result &= checkLibraryFreshness(other,root,seenLibs);
        } 
      } else {
        // Every dependency is expected in the project's library map, so an absent name is an
        // internal error.
        throw new InternalCompilerException("Unexpected library " + name + 
            " in " + lib.getName());
      }
    }

    seenLibs.put(lib.getHash(), result);
    return result;
  }

  /**
   * Checks the freshnes of all of the libraries in the current project.
   */
  private boolean checkLibraryFreshness() {
    boolean result = true;
    Map<String,Boolean> seenLibs = new LinkedHashMap<String, Boolean>();
    for(LibraryToCompile lib : _project.libraryRootSet()) {
      result &= checkLibraryFreshness(lib, lib, seenLibs);
    }

    return result;
  }

  /**
   * The core compilation routine. This routine is essentially a nested loop that processes
   * all data particular to ToCompile classes.
   */
  public Status compileProject() throws IOException {
    // A clean build never takes this exit, even though setCleanBuild already clears _noChange.
    if(_noChange && !_cleanBuild) {
      log("...no recompilation necessary " + timeDelta());
      return Status.SUCCESS;
    } 

    Status status = Status.SUCCESS;

    // A list of ByteCodeObject's that we accumulate to ultimately write out summary files.
    List<Tuple2<ToCompile,List<ByteCodeObject>>> finishedObjects =
      new LinkedList<Tuple2<ToCompile,List<ByteCodeObject>>>();
    
    if (!_project.toCompileList().isEmpty()) {
      log("Compiling project");

      // Inspection of workspace paths and hashes for library modules in the compilation graph.
      if (!this.checkLibraryFreshness()) return Status.FAILURE;
      
      CompilerOptions.initialize();
      CompilerOptions.setVersion(_version);
      CompilerOptions.setDebug(_debug);
  
      // Workspace readers giving access to the dependencies at any level.
      _wsReaders = new SeparateCompilationWorkspaceReaderSet(_project.maxLevel(),_version);
  
      // Preparing the meta data.
      _metadata = new MetaData(_project.maxLevel());
  
      try {
        // Items run in the order parseProject queued them. The predicate table and name tree grow
        // as they go, so later items see what earlier ones defined, and the first failure stops
        // the loop.
        for(ToCompile tc : _project.toCompileList()) {
          if(tc instanceof ModulesToCompile) {
            Option<List<Tuple2<ToCompile,List<ByteCodeObject>>>> result = 
              this.compileModules((ModulesToCompile) tc);
            if(result.isNone()) {
              status = Status.FAILURE;
              break;
            } else {
              List<Tuple2<ToCompile,List<ByteCodeObject>>> groupResult = result.unwrap();
              this.populateMetaData(groupResult);
              finishedObjects.addAll(groupResult);
            }
          } else if(tc instanceof LevelGroupToCompile) {
            List<Tuple2<ToCompile,List<ByteCodeObject>>> groupResult = 
              this.compileLevelGroup((LevelGroupToCompile) tc);
  
            if(groupResult.isEmpty()) {
              // error has occurred, don't continue
              status = Status.FAILURE;
              break;
            } else {
              // continue
              this.populateMetaData(groupResult);
              finishedObjects.addAll(groupResult);
            }
          } else if(tc instanceof LibraryToCompile) {
            LibraryToCompile ltc = (LibraryToCompile) tc;
            Option<List<ReadByteCodeObject>> optBcoList = 
              compileLibrary(ltc);
            if(optBcoList.isNone()) {
              // error has occurred, don't continue
              status = Status.FAILURE;
              break;
            } else {
              // continue.  Add any level zero bytecode objects to the metadata
              List<ReadByteCodeObject> bcoList = optBcoList.unwrap();

              // Library bytecode at level 0 is data for level 1, and is only added when the
              // project has more than one level.
              if(_project.maxLevel() > 0) {
                for(ByteCodeObject bco : bcoList) {
                  if(bco.getLevel() == 0) {
                    _metadata.addData(1, bco);
                  }
                }
              }
            }
          } 
        }
      } finally {
        // cleanup
        _wsReaders.shutdownWorkspaceReaders();
        // This cleanup runs on success, failure and exceptions alike.
        if (_session != null) {
          try { 
            _session.close(); 
          } catch (ProtoBufSession.Exception e) { // ignore 
          }
        }
        // Without keepLogs the build log is emptied here, so getBuildLog returns this run's
        // messages only if keepLogs was called first.
        if(!_keepLogs) {
          _buildLog.clear();
        }
        //post processing
        CompilerOptions.erase();
      }
    } // if tocomplilelist is not empty

    // Copy descriptors if they exist
    copyDescriptors();

    // PostCompile step
    if(status.equals(Status.SUCCESS)) {
      // Only a fully successful run writes the full summary, and that write decides the final
      // status.
      return writeProject(finishedObjects);
    } else {
      // On an error we still want to write the timestamp
      writeProjectTimestamp();
      // A failed run still writes a summary marked unsuccessful, so the next parseProject will not
      // skip compilation. The result of that write is not checked.
      return status;
    }
  }

  /**
   * Updates the metadata.
   */
  private void populateMetaData(List<Tuple2<ToCompile,List<ByteCodeObject>>> result) {

    // Now we have to start computing the metadata program for this level of the project.
    for(Tuple2<ToCompile, List<ByteCodeObject>> tuple : result) {
      // Bytecode from a level below the top becomes data for the level above, and top-level
      // bytecode above level 0 becomes that level's program. With max level 1, level-0 groups feed
      // data to level 1 and level-1 groups add the level-1 program; a single-level project adds
      // nothing.
      int level = tuple.get1().level();
      if(level < _project.maxLevel()) {
        _metadata.addData(level+1,tuple.get2());
      } else if((level > 0) && (level <= _project.maxLevel())) {
        _metadata.addProgram(level,tuple.get2());
      } 
    }
  }


  /**
   * @param errorId the error message identifier to check.
   * @param level the level of interest for this query.
   * @return The severity of the error message for the given level.
   */
  private Problem.Severity getSeverity(ErrorMessages errorId, int level) {
    assert errorId != null;
    assert level >= 0;

    // If there is a severities file for that level determine its value.
    if(_severitiesByLevel.containsKey(level) &&
        _severitiesByLevel.get(level).containsKey(errorId)) {
      return _severitiesByLevel.get(level).get(errorId);

    } else {
      return errorId.severity();
    }
  }

  /**
   * Executes the logic to compile the library.
   *
   * @param ltc the library to compile.
   * @return a list of ReadByteCodeObject instances in strong reference
   */
  private Option<List<ReadByteCodeObject>> compileLibrary(LibraryToCompile ltc) 
    throws IOException {

    assert ltc != null;

    // Here, we are reading in the library bytecode since it doesn't need to be compiled
    List<ReadByteCodeObject> bytecodeObjects = ltc.loadLibraryByteCode();

    // Libraries are never compiled. Their stored bytecode is read, and its modules and predicate
    // infos are registered so the project's own code can resolve against them.
    for(ReadByteCodeObject byteObject : bytecodeObjects) {
      if(byteObject.getCompilationUnit().hasModuleInfo()) {
        ProtoBuf.ModuleUnit mu = 
          byteObject.getCompilationUnit().getModuleInfo();

        if(!updateNameTree(ltc,mu))
          return Option.<List<ReadByteCodeObject>>none();
      }

      Collection<Object[]> errors = 
        _inMemoryTable.addPredicateInfo(byteObject.getCompilationUnitSummary(), 
            ltc.getName());
      if(!errors.isEmpty()) {
        Problem.Severity severity = 
          getSeverity(ErrorMessages.PREDICATE_INCONSISTENT, ltc.level());

        for(Object[] args : errors) {
          problem(ErrorMessages.PREDICATE_INCONSISTENT, ltc.getLineNum(),
              0, severity, args);
        }

        // Only an ERROR severity for PREDICATE_INCONSISTENT at the library's level aborts loading;
        // otherwise the problems are reported and loading continues.
        if(severity.equals(Problem.Severity.ERROR)) {
          return Option.<List<ReadByteCodeObject>>none();
        }
      }

      // Cache the compilation unit for letting queries know
      _compiledUnits.add(byteObject.getCompilationUnit());
      // Library units are recorded under the library name rather than a bytecode file name.
      _byteCodeFileNames.add(ltc.getName());
    }

    log("...loading library " + ltc.displayName() + " " + timeDelta());
    return Option.<List<ReadByteCodeObject>>some(bytecodeObjects);
  }

  /**
   * Updates the current name tree with the results of compiledmodule
   * unit.
   *
   * @param ltc the libarary from which the name tree update originates.
   * @param mu the module units associated with this library.
   */
  private boolean updateNameTree(LibraryToCompile ltc, 
      ProtoBuf.ModuleUnit mu) {

    assert ltc != null;
    assert mu != null;

    // Namespace "a:b" and module "M" give "a:b:M", and each export p is registered as "a:b:M:p".
    String qualifiedName = mu.getNamespace() + ":" + mu.getModuleName();
    Option<NameTree> optExisting = _nameTree.lookupNamespace(qualifiedName);

    // Here is where we verify that this particular module is new - so it
    // cannot match something that already has this name.
    if(optExisting.isSome() && optExisting.unwrap().isModule()) {
      problem(ErrorMessages.BLOCK_EXISTS, ltc.getLineNum(), 1, qualifiedName,
          optExisting.unwrap().getOrigin());
      return false;
    }

    String origin = "library " +ltc.getName();
    NameTree modTree = NameTree.newInstance(true, origin);
    for(ProtoBuf.ModuleExport me : mu.getPredicateExportList()) {
      NameTree.PredicateData pd = 
        NameTree.PredicateData.newInstance(qualifiedName + ":" + 
            me.getName(), me.getSealed());
      modTree = modTree.addPredicate(me.getName(), pd);
    }

    _nameTree = _nameTree.addModule(qualifiedName, modTree, origin);
    return true;
  }

  /**
   * @param one a history.
   * @param two a history.
   * @return Option.some() if this yields a valid history prefix.
   */ 
  private Option<List<String>> historyPrefix(List<String> one, List<String> two) {
    assert one != null;
    assert two != null;

    // The two histories must agree element by element over their common length, and the merged
    // result is whichever list is longer. So ["a","b"] and ["a","b","c"] give ["a","b","c"], while
    // ["a","x"] against ["a","b","c"] gives none.
    Iterator<String> itOne = one.iterator();
    Iterator<String> itTwo = two.iterator();

    while(itOne.hasNext() && itTwo.hasNext()) {
      if(!itOne.next().equals(itTwo.next())) {
        return Option.<List<String>>none();
      }
    } 

    // The loop only ends once at least one iterator is exhausted, so these three cases cover every
    // way it can stop.
    if(!(itOne.hasNext()) && !itTwo.hasNext()) {
      return Option.<List<String>>some(one);
    } else if(itOne.hasNext() && !itTwo.hasNext()) {
      return Option.<List<String>>some(one);
    } else if(!itOne.hasNext() && itTwo.hasNext()) {
      return Option.<List<String>>some(two);
    } else {
      throw new InternalCompilerException("Unexpected case when comparing histories " + one + " vs " + two);
    }
  }


  /**
   * Compiles each program of a level group, or reuses its existing bytecode
   * when nothing relevant has changed.
   * 
   * @param group The group to compile.
   * @return List of resulting bytecode object. Empty list indicates failure.
   */
  private List<Tuple2<ToCompile,List<ByteCodeObject>>> compileLevelGroup(
      LevelGroupToCompile group) throws IOException {

    List<Tuple2<ToCompile,List<ByteCodeObject>>> compileResult =
      new LinkedList<Tuple2<ToCompile,List<ByteCodeObject>>>();

    // Cache of objects created during this level group.
    List<ByteCodeObject> finishedObjects = new LinkedList<ByteCodeObject>();

    int level = group.level();

    // If we've hit any errors in the class of files.
    boolean error = false; 

    for(ProgramToCompile progToCompile : group.toCompileList()) {

      File byteCodeFile =
        progToCompile.getByteCodeFile(_projectDir, _outputDir).getAbsoluteFile();

      // Bytecode counts as present only if the file exists, can be read and was made by the
      // current compiler version.
      boolean bytecodeExists = byteCodeFile.exists();
      Option<ReadByteCodeObject> optByteCode = Option.<ReadByteCodeObject>none();
      String displayName = progToCompile.displayName();

      // Reading the bytecode and verifying compiler version correctness.
      if(bytecodeExists) {
        optByteCode = ByteCodeUtils.bytecodeObjectFromFile(byteCodeFile);
        if(optByteCode.isNone()) {
          bytecodeExists = false;
        } else {
          ReadByteCodeObject rbco = optByteCode.unwrap();
          if(!rbco.getRuntimeVersion().equals(CompilerOptions.version())) {
            bytecodeExists = false;
          }
        }
      }

      // Determine whether the item was modified or not.
      boolean codeChanged = false;
      if (bytecodeExists) {
          // Source changes are checked only when reusable bytecode exists; without it the unit is
          // recompiled anyway.
          codeChanged = progToCompile.computeRecompile(_project,_outputDir);
      }

      // Predicate change information.
      Option<Tuple2<String, String>> optPred =
        ((bytecodeExists) ? refPredicateChanged(optByteCode.unwrap()) : Option.<Tuple2<String,String>>none());
      // Referenced predicates are checked against the in-memory table, which holds what earlier
      // items in this run registered.
      boolean predChanged = optPred.isSome();
      if(predChanged) {
        String name = optPred.unwrap().<String>get1();
        explain("Recompiling " + displayName + " because the predicate " + name + " has changed.");

        // Setting LB_WHY_CHANGE adds the differing predicate infos to the explanation.
        if (System.getenv("LB_WHY_CHANGE") != null) {
          String info = optPred.unwrap().get2();
          explain("Predicate " + name + " considered changed because " + info);
        }
      }

      // Module change information
      Option<Program> optProg = progToCompile.getProgram();
      boolean modDepsChanged = false;

      if(optProg.isSome()) {
        Option<Module> optModule = optProg.unwrap().getModule();

        if(optModule.isSome() && bytecodeExists) {
          Module module = optModule.unwrap();
          modDepsChanged = moduleDependenciesChanged(module, optByteCode.unwrap());
        }
      }

      if(progToCompile.forcedRecompile()) {
        explain("Recompiling " + displayName + " because it was forced.");

      } else if(!bytecodeExists) {
          explain("Recompiling " + displayName + " because there is no " +
              "corresponding valid bytecode file.");
      } else if(codeChanged) {
        explain("Recompiling " + displayName + " because the source " +
            "file different from the previous compile.");

      } else if(modDepsChanged) {
        explain("Recompiling " + displayName + " because its " + 
            "dependencies have changed.");
      }

      String sourceFile = FileUtils.normalizePath(progToCompile.getSourceFile().getAbsolutePath());
      // Bytecode is reused only if nothing forced a recompile and the source, module dependencies
      // and referenced predicates are all unchanged.
      if(!progToCompile.forcedRecompile() && 
          bytecodeExists && 
          !codeChanged &&
          !modDepsChanged &&
          !predChanged) {
        // Just read the bytecode from disk and add it back into metadata.

        ReadByteCodeObject byteCode = optByteCode.unwrap();
        // Reused bytecode still registers its predicate info and compilation unit, just as freshly
        // compiled code does, so later checks and the summary see it.
        finishedObjects.add(byteCode);

        // Since we have preexisting bytecode we also have predicate info.
        Collection<Object[]> errors = 
          _inMemoryTable.addPredicateInfo(
              byteCode.getCompilationUnitSummary(), _project.getName());
        if(!errors.isEmpty()) {
          Problem.Severity severity = 
            getSeverity(ErrorMessages.PREDICATE_INCONSISTENT, progToCompile.level());

          for(Object[] args : errors) {
            problem(ErrorMessages.PREDICATE_INCONSISTENT, progToCompile.getLineNum(),
                0, severity, args);
          }

          // Inconsistencies stop the group only at ERROR severity for this level; lower severities
          // are reported and compilation continues.
          error |= severity.equals(Problem.Severity.ERROR);
        }

        // Cache the compilation unit for letting queries know
        _compiledUnits.add(byteCode.getCompilationUnit());
        _byteCodeFileNames.add(byteCode.getFileName());
 
        log("...reading compiled bytecode " + progToCompile.displayName() + " " + timeDelta());
        
      } else {
        // Mark this level as changed.
        _levelChange.set(level);

        // Any recompiled unit has already marked its level in _levelChange.
        try {
          CompilerOptions.initialize();
          CompilerOptions.setVersion(_version);
          CompilerOptions.setServerPort(Option.none());

          if(optProg.isNone()) {
            throw new InternalCompilerException("Needed to recompile " + displayName + " but do not have a program! ");
          }

          Program prog = optProg.unwrap();
          prog.maxLevel(); // Computes the max level.

          PredicateTable ptable = LegacyPredicateTable.newInstance(_inMemoryTable, _wsReaders);
          prog.setPredicateTable(ptable);

          // Severities from the severity file for this level replace the defaults while compiling
          // this program; an empty map means defaults only.
          prog.setProjectSeverities(getProjectSeverities(level));

          CompilerOptions.getProfiler().initialize("COMPILER", prog.getBlockName());
          MultiResult<ProtoBufResult> result =
            CompilationUtils.compileSingleLevel(prog);
          ProtoBufResult presult = result.getResults().get(0);

          if(presult.success()) {

            CompilerOptions.getProfiler().stop();

            FileUtils.getRelativePath(
                progToCompile.getDir().getAbsolutePath(),
                _projectDir.getAbsolutePath(), true);

            // Bytecode file location - create parent folders if necessary
            Option<ProtoBuf.CompilationUnit> optUnit = presult.getProtoBuf();
            ByteCodeObject bco = createByteCode(optUnit,
                progToCompile.getHash(), 
                progToCompile.level(), 
                progToCompile.getByteCodeFile(_projectDir, _outputDir).getAbsoluteFile());
            finishedObjects.add(bco);

            // Now add each of the warnings to the global lists.
            addWarnings(sourceFile,presult.getWarnings());
            if(_keepProtoBuf) {
              _protoMap.put(sourceFile, optUnit.unwrap());
            }

          } else {
            CompilerOptions.getProfiler().discard();

            addWarnings(sourceFile,presult.getWarnings());
            addErrors(sourceFile,presult.getErrors());
            // With stopOnError off, a failed unit is left out of the result and the group still
            // succeeds with the remaining objects.
            if (_stopOnError) {
              error = true;
              break;
            } // otherwise simply don't add finishedbyte code objects

          }

        } finally {
          CompilerOptions.erase();
          log("..." + "compiling " + displayName + " " + timeDelta());
        }
      }
    }

    // Success always yields one entry, even for an empty group, so callers can treat an empty list
    // as failure.
    if (error) {
      return Collections.emptyList();
    } else {
      compileResult.add(new Tuple2<ToCompile,List<ByteCodeObject>>(group,finishedObjects));
      return compileResult;
    }
  }

  /**
   * Handles compilation requests for modules.
   *
   * @param mtc the modules request.
   * @return the compiled level group, or none on failure.
   */
  private Option<List<Tuple2<ToCompile,List<ByteCodeObject>>>> 
    compileModules(ModulesToCompile mtc) 
    throws IOException {

    assert mtc != null;
    boolean debug = false;

    // First collect together the program. This means computing a module
    // input for compilation.
    Option<ModuleInput> optInput = mtc.computeInput(_project);
    // No module input counts as success with nothing to compile, not as failure.
    if(optInput.isNone()) {
      return Option.<List<Tuple2<ToCompile,List<ByteCodeObject>>>>some(
          Collections.<Tuple2<ToCompile,List<ByteCodeObject>>>emptyList());
    }

    CompilerInvocation.newInstance(_inMemoryTable, _wsReaders, _libraries, 
        Option.none(), optInput.unwrap(), _debug);

    // Now we have to run the compilation for this project - that means resolution.
    PredicateTable table = 
      LegacyPredicateTable.newInstance(_inMemoryTable, _wsReaders);

    ModuleProject mproj = 
      ModuleProject.newInstance(optInput.unwrap(), _nameTree, table);
    try {
      CompilerOptions.initialize();
      CompilerOptions.setVersion(_version);
      
      mproj.resolve();
    } catch(NameTree.UnionFailException ufe) {
      problem(ErrorMessages.BLOCK_EXISTS, mtc.getLineNum(), 1, 
          ufe.getPath().mkString(":"));
      return Option.<List<Tuple2<ToCompile,List<ByteCodeObject>>>>none();

    } finally {
      CompilerOptions.erase();
    }

    // The resolved name tree is adopted even if the results below contain errors.
    _nameTree = mproj.getNameTree();

    MultiResult<Result> result = mproj.getResult();

    if(!result.success()) {
      for(Result r : result.getResults()) {
        // Attach the problems to the file they came from.
        Option<String> optFileName = Option.<String>none();
        if(r instanceof ResolvedResult) {
          optFileName = ((ResolvedResult)r).getFileName();
        } else if(r instanceof ProtoBufResult) {
          optFileName = ((ProtoBufResult)r).getFileName();
        }

        // Problems are attached to the file they came from. Every module file was registered when
        // collected, so its map entries exist.
        if(optFileName.isSome()) {
          File f = new File(optFileName.unwrap());
          String normName = FileUtils.normalizePath(f.getAbsolutePath());
          _warningMap.get(normName).addAll(r.getWarnings());
          _errorMap.get(normName).addAll(r.getErrors());
        } else {
          throw new InternalCompilerException("Could not obtain a filename for error reporting!");
        }
      }

      return Option.<List<Tuple2<ToCompile,List<ByteCodeObject>>>>none();
    }

    // Now our retrieved results are good programs that are used to create the bytecode file.
    CompilationDependencyGraph secondCDG = new CompilationDependencyGraph();
    int maxLevel = 0;
    // Every result is cast to ResolvedResult here. The whole group is compiled at the highest
    // level found among its programs.
    for(Result r : result.getResults()) {
      ResolvedResult rr = (ResolvedResult)r;
      Program p = rr.getProgram();
      if(p.maxLevel() > maxLevel) {
        maxLevel = p.maxLevel();
      }
      secondCDG.addProgram(p);
    }

    List<ModuleNode> ordered;
    try {
      ordered = secondCDG.sort();
    } catch(GraphUtils.SortException e) {
      // Describe the dependency cycle.
      ModuleNode fromNode = (ModuleNode)e.getFrom();
      ModuleNode toNode = (ModuleNode)e.getTo();
      StringBuilder sb = new StringBuilder();
      sb.append("Block ");
      sb.append(fromNode.getQualifiedName());
      sb.append(" depends on block ");
      sb.append(toNode.getQualifiedName());
      // The shortest path from the target back to the source closes the cycle, e.g. "Block a
      // depends on block b, but block b depends on block a".
      for (Edge<ModuleNode> edge : secondCDG.shortestPath(toNode, fromNode)
          .edges()) {
        sb.append(", but block ");
        sb.append(edge.comeFrom().getQualifiedName());
        sb.append(" depends on block ");
        sb.append(edge.pointsTo().getQualifiedName());
      }
      problem(ErrorMessages.PROJECT_DEPENDENCY_CYCLE, mtc.getLineNum(), 1,
          sb.toString());
      return Option.<List<Tuple2<ToCompile, List<ByteCodeObject>>>> none();
    }

    Map<String,FileToCompile> files = new LinkedHashMap<String,FileToCompile>();
    for(Tuple2<String, FileToCompile> pair : mtc.getFiles()) {
      FileToCompile ftc = pair.<FileToCompile>get2();
      files.put(FileUtils.normalizePath(ftc.getFileName()), ftc);
    }

    LevelGroupToCompile lcg = new LevelGroupToCompile(maxLevel);
    for (ModuleNode mNode : ordered) {
      Program p = mNode.getProgram();
      // Programs are matched to their files by normalized file name and queued in the order
      // returned by the dependency sort.
      lcg.addToCompile(new ProgramToCompile(files.get(p.getFileName().unwrap()),p));
    }

    if(mtc.forcedRecompile()) {
      lcg.forceRecompile(true);
    }

    List<Tuple2<ToCompile,List<ByteCodeObject>>> compileResult = compileLevelGroup(lcg);
    // An empty result for an empty group is not a failure.
    if (compileResult.isEmpty() && !lcg.isEmpty()) {
      return Option.<List<Tuple2<ToCompile,List<ByteCodeObject>>>>none();

    }
    log("...compiling " + mtc.displayName() + " " + timeDelta());
    return Option.some(compileResult);
  }

  /**
   * Creates a ByteCodeObject from ProtoBufResult information. This byte code object
   * is populated with predicate info.
   *
   * @param optProto the protocol buffer possibly contained in the result.
   * @param hash the hash of the program file for this
   *   particular object.
   * @param level the compilation level.
   * @param byteCodeFileToWrite the byte code file to write.
   */
  private ByteCodeObject createByteCode(Option<ProtoBuf.CompilationUnit> optProto,
      String hash, int level, File byteCodeFileToWrite) 
    throws IOException {
    assert optProto != null;
    assert hash != null;
    assert byteCodeFileToWrite != null;
    assert level >= 0;

    if(optProto.isSome()) {
      ProtoBuf.CompilationUnit pcunit = optProto.unwrap();
      ByteCodeObject byteCode = 
        ByteCodeUtils.bytecodeObjectFromCompUnit(pcunit, hash, 
            _project.libraryRootSet(), level, _inMemoryTable, 
            byteCodeFileToWrite);
      // The bytecode file is written before the unit's predicate info is added to the table.
      byteCode.writeByteCodeFile();

      // Now update the predicate table with the contents of this unit
      Collection<Object[]> errors = 
        _inMemoryTable.addPredicateInfo(pcunit, _project.getName());

      if(!errors.isEmpty()) {
        throw new InternalCompilerException("Inconsistent predicate infos, should be impossible here");
      }

      _compiledUnits.add(pcunit);
      _byteCodeFileNames.add(byteCode.getFileName());

      return byteCode;
    } else {
      throw new InternalCompilerException("createByteCode supplied " +
      "with an empty compilation unit");
    } 
  }

  /**
   * Copies protocol buffer descriptors to build into the build directory.
   */
  private void copyDescriptors() throws IOException {

    Collection<String> descriptors = _project.getDescriptors().values();
    if(!descriptors.isEmpty()) {
      log("...copying protocol buffer descriptors " + timeDelta());
    }

    for(String descriptor : _project.getDescriptors().values()) {
      File inFile = Files.mkFileAt(_projectDir, descriptor);
      File outFile = Project.descriptorOutputFile(descriptor, _projectDir, _outputDir);
      FileUtils.copyFileIfDifferentPaths(inFile, outFile);
    }
  }

  /**
   * Writes a project summary containing compile failure.
   * 
   * @return whether this was successful.
   */
  private boolean writeProjectTimestamp() {
    File summaryFile = Project.summaryFile(_outputDir);
    try {
      return ProjectSummary.writeUnsuccessfulSummary(summaryFile, _outputDir, _project,
          _compilationWorkspaces.values(), _incrementalFail);
    } catch(IOException ioe) {
      problem(ErrorMessages.PROJECT_IO_EXCEPTION, 0, 0, ioe.getMessage());
      return false;
    }
  }

  /**
   * Writes out the final project.
   */
  private Status writeProject(List<Tuple2<ToCompile,List<ByteCodeObject>>> objects) {
    assert objects != null;

    File summaryFile = Project.summaryFile(_outputDir);
    try {
      return (ProjectSummary.writeSummary(_project, _outputDir, objects, 
        _inMemoryTable, _compilationWorkspaces.values(), 
        _projectFile.getLocalWorkspaces(), summaryFile, _nameTree) ? Status.SUCCESS : 
        Status.FAILURE);

    } catch(IOException ioe) {
      problem(ErrorMessages.PROJECT_IO_EXCEPTION, 0, 0, ioe.getMessage());

      return Status.FAILURE;
    }
  }

  /**
   * Sets the value of the stop on error flag. 
   *
   * @param val The value of the stop on error flag (if this is true then
   *  compilation stops upon a single faulting compilation unit.
   */
  public void setStopOnError(boolean val) {
    _stopOnError = val;
  }

  /**
   * @return True if compilation does not attempt to compile other
   *   files when one is faulty, false if it attempts to continue and compile
   *   whatever it can.
   */
  public boolean stopOnError() {
    return _stopOnError;
  }

  /**
   * @return True if we successfully parsed a project file.
   */
  public boolean projectParseSucceeded() {
    return _projectParseSucceeded;
  }
    
  /**
   * Record all of the warnings.
   * @param sourceFile the source file where the warnings occurred.
   * @param warnings the warnings from the compilation.
   */
  private void addWarnings(String sourceFile, List<Problem> warnings) {
    if(_warningMap.containsKey(sourceFile)) {
      _warningMap.get(sourceFile).addAll(warnings);
    } else {
      // With no existing entry the given list itself is stored, so later additions for that file
      // go into the caller's list.
      _warningMap.put(sourceFile, warnings);
    }
  }

  /**
   * Record all of the errors.
   * @param sourceFile the source file where the errors occurred.
   * @param errors the errors from the compilation.
   */
  private void addErrors(String sourceFile, List<Problem> errors) {
    if(_errorMap.containsKey(sourceFile)) {
      _errorMap.get(sourceFile).addAll(errors);
    } else {
      _errorMap.put(sourceFile, errors);
    }
  }


  /**
   * Collects together all the errors and returns them.
   * @return all compilation errors for a project.
   */
  public List<Problem> getCompilationErrors() {
    List<Problem> list = new LinkedList<Problem>();
    for(List<Problem> flist : _errorMap.values()) {
      list.addAll(flist);
    }

    return list;
  }

  /**
   * Collects together all the warnings and returns them.
   * @return All the compilation warnings for a project.
   */
  public List<Problem> getCompilationWarnings() {
    List<Problem> list = new LinkedList<Problem>();
    for(List<Problem> flist : _warningMap.values()) {
      list.addAll(flist);
    }

    return list;
  }

  /**
   * Retrieves all of the compilation results for a particular compilation
   * unit.
   * @param name the fully-qualified name of the file we are interested in. 
   */
  public List<Problem> getCompilationErrors(String name) {
    // The name must be the normalized absolute path used by registerFile; for an unknown name the
    // map lookup gives null and unmodifiableList throws NullPointerException.
    return Collections.unmodifiableList(_errorMap.get(name));
  }

  /**
   * Retrieves all of the compilation warnings for a particular compilation
   * unit.
   * @param name the fully-qualified name of the file we are interested in. 
   */
  public List<Problem> getCompilationWarnings(String name) {
    return Collections.unmodifiableList(_warningMap.get(name));
  }

  /**
   * Retrieve all of the comments in a project file.
   *
   * @return all of the comments in the project file. If a project file is not
   *   parsed this list will be empty.
   */
  public List<String> getCommentList() {
    return Collections.unmodifiableList(_commentList);
  }

  /**
   * Calling this method forces the compile driver to completely recompile the
   * current project.
   */
  public void setCleanBuild() {
    _noChange = false;
    explain("Complete recompile was forced.");
    // This must be called before parseProject to take effect there, where it forces recompilation
    // and skips reading the summary.
    _cleanBuild = true;
  }

  /**
   * Returns the currently loaded compilation unit proto buffer.
   * @param fileName the name of the file compiled as part of the
   *   compilation unit to retrieve.
   * @return an option containing the compilation unit for the specified
   *   file or none if the given file was not compiled.
   */
  public Option<ProtoBuf.CompilationUnit> getProtoBuf(String fileName) {
    if(_protoMap.containsKey(fileName)) {
      return Option.<ProtoBuf.CompilationUnit>some(_protoMap.get(fileName));
    } else {
      return Option.<ProtoBuf.CompilationUnit>none();
    }
  }

  /**
   * Forces the driver to use in memory protocol buffers as
   * currently stored in the compilation driver.
   */
  public void keepProtoBuf() {
    // This must be set before compileProject. Only units actually compiled are kept, not those
    // read back from bytecode.
    _keepProtoBuf = true;
  }

  /**
   * Verifies whether or not the dependencies in the given module have changed. 
   * That is whether the set defined by the incoming module is the same as that
   * in the previous compile.
   *
   * @param module the current module about to be compiled.
   * @param byteCode the previously created byte code object.
   */
  private boolean moduleDependenciesChanged(Module module, 
      ReadByteCodeObject byteCode) {
    assert module != null;
    assert byteCode != null;

    Map<String, Collection<String>> currentDeps = module.getDependencies();
    Map<String, Collection<String>> oldDeps = 
      new LinkedHashMap<String, Collection<String>>();

    ProtoBuf.CompilationUnitSummary summary = byteCode.getCompilationUnitSummary();
    for(ProtoBuf.ModuleDependency modDep : summary.getModuleInfo().getDependencyList()) {
      Collection<String> predDeps = modDep.getPredicateList();
      oldDeps.put(modDep.getName(), predDeps);
    }

    Collection<String> currentMods = currentDeps.keySet();
    Collection<String> oldMods = oldDeps.keySet();

    // Mutual containsAll compares as sets, so order and duplicates are ignored and [p, q] equals
    // [q, p, p].
    if(!currentMods.containsAll(oldMods) || !oldMods.containsAll(currentMods))
      return true;

    for(String mod : currentMods) {
      Collection<String> currentPreds = currentDeps.get(mod);
      Collection<String> oldPreds = oldDeps.get(mod);

      if(!currentPreds.containsAll(oldPreds) || 
          !oldPreds.containsAll(currentPreds)) {
        return true;
      }
    }

    return false;
  }

  /**
   * @param byteCode the read byte code.
   * @return The name of a referenced predicate that was changed and the reason,
   *   or none if none has.
   */
  private Option<Tuple2<String,String>> refPredicateChanged(ReadByteCodeObject byteCode) {
    assert byteCode != null;

    ProtoBuf.CompilationUnitSummary summary = byteCode.getCompilationUnitSummary();
    for(ProtoBuf.ReferencedPredicate ref : summary.getRefPredicatesList()) {
      int level = LevelConversions.levelBoolAsInt(ref.getLevel());
      String name = ref.getName();

      // Level-one bootstrap predicates from the standard library are skipped when referenced above
      // level 0.
      if((level > 0) && StandardLibrary.getLevelOneBootstrap(name).isSome()) {
        continue;
      }

      // The information we cached about the predicate info.
      CommonProto.PredicateInfo info = ref.getInfo();
      
      // Now from the in memory table lookup this information. If it is
      // somehow different then we've changed.
      Map<String, CommonProto.PredicateInfo> infoMap =
        _inMemoryTable.lookupExactNames(Collections.singleton(name),level);

      // The predicate is no longer defined at this level.
      if(!infoMap.containsKey(name)) {
        return Option.some(Tuples.create(name, "predicate not defined at level " + level));
      }
      
      CommonProto.PredicateInfo inMemoryInfo = infoMap.get(name);
      // Any difference in the cached predicate info counts as a change; the first changed
      // predicate is returned.
      if(!inMemoryInfo.equals(info)) {
        return Option.some(Tuples.create(name,inMemoryInfo + " vs " + info));
      }
    }
    
    return Option.<Tuple2<String, String>>none();
  }

  /**
   * Verifies that all the bytecode files referred to in the project summary exist.
   * @param summary The protobuf summary of a previous project.
   * @return Option.none() if all files form the previous object summary were present,
   *   Option.some(bytecode_file_path) with the first bytecode file missing otherwise.
   */
  private Option<String> allFilesInSummaryExist(ProtoBuf.ProjectSummary summary) {
    assert summary != null;
    for (ProtoBuf.CompileGroup group : summary.getCompileGroupList()) {
      for (ProtoBuf.ProjectFile pfile : group.getBytecodeFileList()) {
        File byteCodeFile = new File(_outputDir, pfile.getBytecodeFile());
        // Summary paths are relative to the output directory, and only the first missing file is
        // reported.
        if (!byteCodeFile.exists()) { return Option.some(byteCodeFile.toString()); }
      }
    }
    return Option.none();
  }


  /**
   * @param level level at which to retrieve the severities
   * @return a map of severities
   */
  private Map<ErrorMessages,Problem.Severity> getProjectSeverities(int level) {
    if (_severitiesByLevel.containsKey(level)) 
      return _severitiesByLevel.get(level);
    else
      return Collections.<ErrorMessages,Problem.Severity>emptyMap();
  }
}
