/*
 * Reads a project configuration file line by line into an ordered list of directive objects,
 * collecting the diagnostics it finds as Problem values. The constructor drives the flow:
 * processLine sorts each line into blank, comment or comma-separated fields, parseOptions turns
 * the optional third field into a name-to-value map, and per-type branches or the
 * newDirectiveInstance dispatcher validate and build directives, each with an OptionChecker. Macro
 * directives implementing Desugarable are then expanded into their component directives, and
 * repeated modules or logic files are reported. All problems gather in the shared _problems set
 * through the problem helpers; if any step cleared the success flag the constructor throws
 * ProjectFile.Exception with those problems and the comments, otherwise it stores the version and
 * an MD5 hash of the lines.
 */
package com.dalbelix.compiler.project;

import com.google.common.base.Joiner;
import com.dalbelix.common.Either;
import com.dalbelix.common.Function1;
import com.dalbelix.common.Function2;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Files;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LogicSort;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.ProblemContext;
import com.dalbelix.compiler.Problems;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.datastructure.AdaptiveMap;
import com.dalbelix.datastructure.Iterables;
import com.dalbelix.datastructure.Lists;
import com.dalbelix.datastructure.Maps;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Sets;
import com.dalbelix.datastructure.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Represents the parsed contents of a project file
 */
public final
class ProjectFile {
  
  /**
   * Absolute form of the file given to the constructor; problem contexts and interpretation
   * contexts are built from it, and resources are resolved against its parent directory.
   */
  private final File _projectFile;
  
  /**
   * Thrown by the constructor when reading fails; it carries the problem set and comment list the
   * reader had gathered, so callers can still report diagnostics and show the comments of a file
   * that did not load.
   */
  public static
  class Exception extends java.lang.Exception {
    private final Collection<Problem> _problems;
    private final List<String> _comments;
    
    private
    Exception (Collection<Problem> problems, List<String> comments) {
      assert problems != null;
      assert problems.size() > 0;
      assert comments != null;
      
      // unmodifiableCollection and unmodifiableList give read-only views over the reader's
      // collections, not copies, so holders of the exception cannot add or remove entries through
      // it.
      _problems = Collections.unmodifiableCollection(problems);
      _comments = Collections.unmodifiableList(comments);
    }
    
    public Collection<Problem> getProblems() {
      return _problems;
    }
    
    public List<String> getComments() {
      return _comments;
    }
  }
  
  /**
   * Comment lines in file order, each trimmed and with its leading // kept.
   */
  private final List<String> _comments = new ArrayList<String>();
  /**
   * Directives in file order; after parsing, the list is refilled with the desugared result, so
   * each Desugarable directive is replaced by its expansion.
   */
  private final List<Directive> _directives = new ArrayList<Directive>();
  /**
   * A LinkedHashSet keeps problems in the order they were reported and drops a problem equal to
   * one already recorded.
   */
  private final Collection<Problem> _problems = new LinkedHashSet<Problem>();
  /**
   * Assigned only on success; holds the version parsed from a runtimeVersion line, or none.
   */
  private final Option<VersionNumber> _optVersion;
  /**
   * Hex MD5 of the lines as read; readLine strips line terminators before the digest sees them, so
   * files that differ only in line endings hash the same, and a blank line adds no bytes.
   */
  private final String _hash;
  /**
   * Positive workspace levels from localWorkspace lines, unique and in file order; these never
   * become directives.
   */
  private final Collection<Integer> _localWorkspaces = new LinkedHashSet<Integer>();
  
  /**
   * Parses and validates the whole file eagerly: result starts true, each failed check clears it,
   * and processing carries on so one read reports as many problems as it can. Only at the end is
   * the outcome decided: success stores the version and hash, failure throws Exception.
   */
  private
  ProjectFile (File projectfile, File outDir) throws Exception {
    assert projectfile != null;
    assert projectfile.exists();
    assert outDir != null;
    
    _projectFile = projectfile.getAbsoluteFile();
    
    // One interpretation context is shared by all lines, so every resource is resolved against the
    // project file's directory.
    ProjectInterpretationContext projCtx = new ProjectInterpretationContext(_projectFile);
    boolean result = true;
    Set<String> resources = new LinkedHashSet<String>();
    // Library names seen so far; a repeat is found by comparing the literal strings, not resolved
    // files.
    Set<String> librariesSeen = new LinkedHashSet<String>();
    Option<VersionNumber> optVersion = Option.none();
    // First project name seen, kept even when that name was rejected, so any later projectname
    // line is reported as a duplicate.
    String seenName = null;
    // Absolute file of the first severities line, used to tell a repeat of the same file from a
    // second, different file.
    File severityName = null;
    MessageDigest md5Digest;
    BufferedReader in;
    
    // MD5 is a digest every Java platform must provide, so its absence is raised as an internal
    // compiler error rather than as a user problem.
    try {
      md5Digest = MessageDigest.getInstance("MD5");
    }
    catch(NoSuchAlgorithmException nsae) {
      throw new InternalCompilerException("Could not obtain MD5 digest implementation");
    }

    in = null;
    // FileReader decodes with the platform default charset, while the digest re-encodes each line
    // as UTF-8.
    try{
      in = new BufferedReader(new FileReader(_projectFile));
      String line;
      int linenum = 0;

      while ((line = in.readLine()) != null) {
        linenum++;

        // Each line is digested before it is classified, so comments and rejected lines also count
        // toward the hash.
        md5Digest.update(line.getBytes("UTF-8"));
        
        LineInfo lineInfo = processLine(line, linenum);
        
        // A malformed line has already been reported inside processLine; here it only clears the
        // success flag.
        result &= lineInfo.wellFormed();
        
        // LineInfo does not override equals, so this is an identity test, which works because
        // empty() always returns the one EMPTY instance.
        if (lineInfo.equals(LineInfo.EMPTY) || !lineInfo.wellFormed()) {
          continue;
        }

        // Comments are kept for callers but produce no directive.
        if (lineInfo.isComment()) {
          _comments.add(lineInfo.getComment().unwrap());
          continue;
        }

        List<String> args = lineInfo.args();
        // processLine builds entries only from two or three fields, so no other size reaches this
        // point.
        assert (args.size() == 2 || args.size() == 3);

        // Deprecated triple form "<descName>, <path>, descriptor" is treated
        // as "<path>, descriptor, descName=<descName>".
        boolean descriptorHack = args.size() == 3 && "descriptor".equals(args.get(2));
        if (descriptorHack) {
          problem(ErrorMessages.PROJECT_DESCRIPTOR_TRIPLE_DEPRECATED, linenum, 1);
        }

        // For the line "foo, gen/foo.desc, descriptor" this gives resource gen/foo.desc, type
        // descriptor and options "descName = foo", which parseOptions reads as descName=foo.
        String resource = descriptorHack ? args.get(1) : args.get(0);
        String type     = descriptorHack ? args.get(2) : args.get(1);
        String options  = descriptorHack ? "descName = " + args.get(0) // turn into descName=<val>
                                         : args.size() == 3 ? args.get(2) : "";

        // Options are parsed for every entry, including types that take none; a parse failure is
        // recorded and the line is skipped.
        Either<Map<String,String>, Problem> optMapOrProb = parseOptions(options, linenum, 1);
        
        if (optMapOrProb.isRight()) {
          problem(optMapOrProb.projRight());
          result = false;
          continue;
        }
        
        Map<String, String> optMap = optMapOrProb.projLeft();

        // Types outside the instantiable set accept no options: NO_OPTS neither requires nor
        // allows any name, so a line such as "x, library, foo=1" reports foo as unknown and is
        // dropped. Types in the set check their own options in their factories.
        if (! (uniformlyInstantiableDirectives.contains(type))
            && checkAndReport(optMap, OptionChecker.NO_OPTS, mkProblemContext(linenum,1))
                 == ErrorStatus.CONTAINS_ERRORS) {
          result = false;
          continue;
        }

        // runtimeVersion reads its version from the first field, as in "3.9, runtimeVersion"; a
        // second such line after a parsed version is rejected.
        if ("runtimeVersion".equals(type)) {
          if (optVersion.isSome()) {
            problem(ErrorMessages.PROJECT_DUPLICATE_VERSION, linenum, 1, optVersion.unwrap());
            result = false;
            continue;
          }

          boolean invalidVersion = false;
          optVersion = Option.fromOptional(VersionNumber.newInstance(resource));

          if (optVersion.isNone()) invalidVersion = true;
          else {
            assert optVersion.isSome();
            VersionNumber version = optVersion.unwrap();
            // Versions below 3.9 are flagged: 2.5 fails on the major number and 3.8 on the minor
            // one, while 3.9 and 4.0 pass.
            if (version.getMajorNumber() < 3
                || version.getMajorNumber() == 3 && version.getMinorNumber() < 9)
              invalidVersion = true;
          }

          // The invalid-version problem is recorded, but result is not changed here and the parsed
          // version stays in optVersion.
          if(invalidVersion)
            problem(ErrorMessages.PROJECT_INVALID_VERSION, linenum, 1, resource);
        }
        else if ("projectname".equals(type)) {
          // A second projectname line is rejected, and the message names the first name.
          if (seenName != null) {
            problem(ErrorMessages.PROJECT_DUPLICATE_NAME, linenum, 1, seenName);
            result = false;
            continue;
          }
          else if (resource.matches(".*(,|\\s).*")) {
            problem(ErrorMessages.PROJECT_INVALID_NAME,
                            linenum, 1, resource);
            seenName = resource;
            result = false;
            continue;
          }
          else if (resource.matches(".*:.*")) {
            problem(ErrorMessages.DEPRECATED_PROJECT_NAME, linenum, 1, resource);
          }
          seenName = resource;
          
          _directives.add(new NameDirective(resource, linenum));
        }
        else if ("localWorkspace".equals(type)) {
          // The level is an integer in the first field: "2, localWorkspace" adds 2, while "0",
          // "-1" or "two" report an invalid level, and a second 2 reports a duplicate.
          try {
            int level = Integer.parseInt(resource);
            
            if (_localWorkspaces.contains(level)) {
              problem(ErrorMessages.PROJECT_DUPLICATE_LOCAL,
                              linenum, 1, resource);
              result = false;
              continue;
            }

            if (level <= 0) {
              problem(ErrorMessages.PROJECT_INVALID_LEVEL, linenum, 1, resource);
              result = false;
              continue;
            }
            
            _localWorkspaces.add(level);
          }
          catch(NumberFormatException nfe) {
            problem(ErrorMessages.PROJECT_INVALID_LEVEL, linenum, 1, resource);
            result = false;
            continue;
          }
        }
        else if ("library".equals(type)) {
          // Duplicate libraries are detected by the exact first-field string.
          if (librariesSeen.contains(resource)) {
            problem(ErrorMessages.PROJECT_DUPLICATE, linenum, 1, "library", resource);
            result = false;
            continue;
          }

          librariesSeen.add(resource);
          _directives.add(new LibraryDirective(resource, linenum));
        }
        else if ("severities".equals(type)) {
          // The file is resolved before the duplicate check so that a second line naming the same
          // file can be told apart from one naming another file.
          File file = projCtx.resourceAsFile(resource);
          // Only one severities file is accepted: the same file again reports a duplicate, a
          // different file reports multiple severity files, and neither later line adds a
          // directive.
          if (severityName != null) {
            if (severityName.equals(file.getAbsoluteFile())) {
              problem(ErrorMessages.PROJECT_DUPLICATE, linenum, 1, "severities file", resource);
            }
            else {
              problem(ErrorMessages.PROJECT_MULTIPLE_SEVERITY_FILE, linenum, 1);
            }
            result = false;
          }
          else {
            // The file is recorded before the location check, so even a first severities line that
            // fails that check makes any later one a duplicate or multiple-file error.
            severityName  = file.getAbsoluteFile();
            // The severities file must lie inside the project directory; externalFileCheck records
            // the problem itself when it does not.
            if (externalFileCheck(file, linenum)) {
              _directives.add(new SeverityFileDirective(projCtx.resourceAsFile(resource), linenum));
            }
            else {
              result = false;
            }
          }
        }
        else if (uniformlyInstantiableDirectives.contains(type)) {
          // The factory returns an optional directive plus its problems; every problem is
          // recorded, including ones that are not errors, and the directive is expected to be
          // absent only when some problem is an error.
          Tuple2<? extends Option<? extends Directive>, Set<Problem>> x
            = newDirectiveInstance(type, projCtx, resource, optMap, mkProblemContext(linenum, 1));

          boolean successReported = !Problems.containsErrors(x.get2());
          result &= successReported;
          problem(x.get2());

          assert !successReported || !x.get1().isNone();
          // asSet yields the directive when present and nothing otherwise, so a failed factory
          // adds nothing.
          _directives.addAll(x.get1().asSet());
        }
        else {
          // The column is the position of the first comma in the untrimmed line, just before the
          // unrecognised type field.
          reportUnknownQualifier(type, linenum, line.indexOf(","));

          result = false;
        }

      }
    }
    catch(FileNotFoundException fnf) {
      // Read failures have no line to point at, so these problems use line and column 0.
      problem(ErrorMessages.PROJECT_NOT_ACCESSIBLE, 0, 0);
      result = false;
    }
    catch(IOException ioe) {
      problem(ErrorMessages.PROJECT_IO_EXCEPTION, 0, 0,
                              ioe.getMessage());
      result = false;
    }
    finally {
      // Closing is attempted even after a read failure; a failed close is reported as its own
      // problem and also fails the read.
      try {
        if (in != null) {
          in.close();
        }
      }
      catch(IOException ioe) {
        problem(ErrorMessages.PROJECT_CLOSE, 0, 0);
        result = false;
      }
    }

    // Desugar macro directives and fail out if problems have been encountered.
    Tuple2<List<Directive>, Set<Problem>> desugaring = desugarDirectives(outDir, _directives);
    // Clearing and refilling keeps the same list object in the final field while it now holds the
    // expanded directives in their original order.
    _directives.clear();
    _directives.addAll(desugaring.get1());
    problem(desugaring.get2());
    result &= !Problems.containsErrors(desugaring.get2());

    // Check and report on resources claimed more than once.
    Set<Problem> dupResourceProbs = duplicateResourceCheck(_projectFile, _directives);
    problem(dupResourceProbs);
    result &=  !Problems.containsErrors(dupResourceProbs);

    // Both final fields are assigned only in this branch; the other branch throws, which satisfies
    // Java's definite-assignment rule.
    if (result) {
      
      _optVersion = optVersion;
      
      // digest() completes the hash, and hexFromBytes renders its 16 bytes as text.
      _hash = Strings.hexFromBytes(md5Digest.digest());
    }
    else {
      // The exception is built over this reader's own problem set and comment list, so it carries
      // every problem recorded so far, including non-error ones.
      throw new Exception(_problems, _comments);
    }
  }

  /**
   * Each Desugarable directive is expanded with the output directory; any other directive passes
   * through as a one-element list with no problems. Unzipping the pairs lets the lists be
   * concatenated in input order and the problem sets merged, so [name, proto, library] becomes
   * [name, the proto's built parts, library].
   */
  private
  Tuple2<List<Directive>, Set<Problem>> desugarDirectives(final File outDir, List<Directive> ds) {
    List<Tuple2<List<Directive>, Set<Problem>>> l
      = Lists.map(ds, new Function1<Directive, Tuple2<List<Directive>, Set<Problem>>>() {
          @Override public Tuple2<List<Directive>, Set<Problem>> apply(Directive d) {
            return d instanceof Desugarable
              ? ((Desugarable)d).desugar(outDir)
              : Tuples.create(Collections.<Directive>singletonList(d), Collections.<Problem>emptySet());
          }
        });
    
    Tuple2<List<List<Directive>>, List<Set<Problem>>> ll = Lists.unzip(l);

    return Tuples.create(Lists.concatAll(ll.get1()), Sets.unionAll(ll.get2()));
  }

  /**
   * Reports modules (same directory and namespace) and logic files that are
   * declared more than once in <var>directives</var>.
   *
   * @param projFile a project file; non-{@code null}
   * @param directives candidate source-file directives; non-{@code null}
   * @return a set of problems
   */
  private static
  Set<Problem> duplicateResourceCheck(File projFile, List<Directive> directives) {
    Set<Problem> probs = new LinkedHashSet<Problem>();

    // ModuleDirectives
    Set<Tuple2<String,String>> modulesSeen = new LinkedHashSet<Tuple2<String,String>>();
    for (ModuleDirective m : Iterables.filterByType(directives, ModuleDirective.class)) {

      Tuple2<String,String> sig = Tuples.create(m.getDirectory().getAbsolutePath(), m.getNamespacePrefix());
      // The first occurrence is kept without comment; each later one is reported at its own line.
      if (modulesSeen.contains(sig)) {
        ProblemContext probCtx = ProblemContext.newSepCompInstance(projFile,
                                                                   m.getLineNumber(),
                                                                   1);
        probs.add(probCtx.mkProblem(ErrorMessages.PROJECT_DUPLICATE,
                                         "module",
                                         m.getFileAsSpecified() + " at namespace " + m.getNamespacePrefix()));
      }
      else {
        modulesSeen.add(sig);
      }
    }

    // LogicFileDirectives
    Set<String> logicFilesSeen = new LinkedHashSet<String>();
    for (LogicFileDirective l : Iterables.filterByType(directives, LogicFileDirective.class)) {
      String file = l.getFile().getAbsolutePath();
      if (logicFilesSeen.contains(file)) {
        ProblemContext probCtx = ProblemContext.newSepCompInstance(projFile,
                                                                   l.getLineNumber(),
                                                                   1);
        probs.add(probCtx.mkProblem(ErrorMessages.PROJECT_DUPLICATE,
                                         "logic file " + file));
      }
      else {
        logicFilesSeen.add(file);
      }
    }

    return probs;
  }


  /**
   * The message names the unknown type and lists the recognised ones; this list is only message
   * text and is not used for dispatch, so a new type has to be added here as well as in the
   * constructor or newDirectiveInstance.
   */
  private
  void reportUnknownQualifier(String badQualifier, int line, int column) {
    assert badQualifier != null;

    problem(ErrorMessages.PROJECT_QUALIFIER,
                    line, column, badQualifier,
                    "''active'', ''inactive'', ''inactiveAfterFixpoint'', ''execute'', ''library'', ''severities'', ''module'', ''runtimeVersion'', ''projectname'', ''localWorkspace'', ''protoAsDesc'', ''descriptorAsLogic'', ''descriptor'', ''ensureDirExists'', ''proto''");    
  }
  
  /**
   * Public entry point: the constructor either returns a fully validated project with its hash set
   * or throws Exception. With assertions disabled, a missing file reaches FileReader and is
   * reported as PROJECT_NOT_ACCESSIBLE.
   */
  public static
  ProjectFile readFile(File projectFile, File outDir) throws Exception {
    assert projectFile != null;
    assert projectFile.exists();
    assert outDir != null;
    
    return new ProjectFile(projectFile, outDir);
  }
  
  /**
   * Option tokens are separated by runs of spaces or tabs.
   */
  private static final
  Pattern WHITESPACE_PATTERN = Pattern.compile("[ \t]+");

  /**
   * An option name is letters only, followed directly by =, as in descName=; a token with digits
   * or underscores in the name makes parsing fail.
   */
  private static final
  Pattern OPTNAME_EQ_PATTERN = Pattern.compile("[a-zA-Z]+=");

  /**
   * Characters a value may contain; a token with any other character, such as a*, is not taken as
   * a value and then fails as a name, so the whole string is rejected.
   */
  private static final
  Pattern OPTVAL_PATTERN = Pattern.compile("[a-zA-Z0-9:/_.,{}<>-]+");

  /**
   * Parses a string of the form
   * <code>name_1=val_1 name_2= name_3=val_3 ...</code>
   * into a map from option names to values (a missing value becomes "").
   * Returns a problem instead if the string cannot be parsed or repeats an option.
   */
  private
  Either<Map<String,String>, Problem> parseOptions(String opts, int lineno, int column) {
    assert opts != null;
    
    Map<String, String> result = AdaptiveMap.create();
    // Spaces before = are removed and one space is put after it, so "descName = foo" and
    // "descName=foo" both become the tokens "descName=" and "foo".
    Scanner s = new Scanner(opts.replaceAll(" *=", "= "));
    
    s.useDelimiter(WHITESPACE_PATTERN);

    try {
      while (s.hasNext()) {
        // next with a pattern throws InputMismatchException, a kind of NoSuchElementException,
        // when the token is not name=, which leads to the parse-failure result. A value is taken
        // only if the following token is not itself name= and fits the value pattern, so "a= b=x"
        // maps a to "" and b to "x".
        String key = s.next(OPTNAME_EQ_PATTERN).replaceAll("=", ""),
               val = (!s.hasNext(OPTNAME_EQ_PATTERN) && s.hasNext(OPTVAL_PATTERN)) ? s.next() : "";
  
        // A repeated name rejects the whole string, as in "a=1 a=2".
        if (result.containsKey(key)) {
          return Either.<Map<String,String>, Problem>right(
              mkProblem(ErrorMessages.PROJECT_OPTION_PARSE_DUPLICATE,
                                lineno, column, opts, key));
        }
  
        result.put(key, val);
      }
    }
    catch(NoSuchElementException E) {
      return Either.right(mkProblem(ErrorMessages.PROJECT_OPTION_PARSE_FAIL,
                                          lineno, column, opts));
    }

    // An empty string has no tokens and yields an empty map.
    return Either.left(result);
  }
  
  /**
   * The default namespace for a module is the path at which the module is located, relative to
   * the project file.
   * 
   * For example, if the project is in directory a/b/project.config, then the path a/b/ maps to the
   * default namespace "". The path a/b/c maps to "c", and the path a/b/d/e maps to d:e, etc.
   */
  private static
  String defaultNamespace(File projDir, File moduleDir) {
    assert projDir != null;
    assert projDir != null;
    
    String relative = FileUtils.getRelativePath(moduleDir.getAbsolutePath(), projDir.getAbsolutePath(), false);
    
    // The trivial path means the module directory is the project directory itself.
    if (relative.equals(FileUtils.getTrivialPath())) {
      return "";
    }
    
    // Separators become colons: on a system using / as separator, d/e becomes d:e.
    return relative.replace(File.separatorChar, ':');
  }

  /**
   * Gets a list of parsed <var>Directive</var> instances from the <var>ProjectFile</var>
   * 
   * @return a list of directives parsed from the ProjectFile
   */
  public
  List<Directive> getDirectives() {
    // Returns the list itself, not a copy.
    return _directives;
  }

  public
  List<String> getComments() {
    return _comments;
  }
  
  public
  Option<VersionNumber> getVersion() {
    // None when no runtimeVersion line produced a parsed version.
    return _optVersion;
  }
  
  public
  String getHash() {
    // Hex MD5 of the lines read, set on every successful read.
    return _hash;
  }

  public
  Collection<Problem> getProblems() {
    // After a successful read this can still hold problems that did not fail it, such as
    // deprecation notices.
    return _problems;
  }
  
  public
  Collection<Integer> getLocalWorkspaces() {
    return _localWorkspaces;
  }

  /**
   * Base of all directive kinds; it records only the source line, which the duplicate checks use
   * to point back into the project file.
   */
  public static
  class Directive {
    private final int _lineNum;
    
    protected
    Directive(int lineNum) {
      assert lineNum >= 0;
      
      _lineNum = lineNum;
    }
    
    public int getLineNumber() {
      return _lineNum;
    }
  }
  
  /**
   * Base for logic files loaded under a LogicSort; subclasses differ only in the sort they return
   * and share validate for their checks.
   */
  public static abstract
  class LogicFileDirective extends Directive {
    private final File _file;
    
    protected
    LogicFileDirective(File file, ProblemContext probCtx) {
      // The line number comes from the start line of the problem context's region, the line the
      // directive was read from.
      this(file, probCtx.getRegion().getStartLine());
    }

    private
    LogicFileDirective(File file, int lineNum) {
      super(lineNum);
      assert lineNum >= 0;
      assert file != null;
      
      _file = file;
    }

    /**
     * Collects rather than throws: a name not ending in .logic and, unless external files are
     * allowed, a file outside the project directory each add a problem; callers build the
     * directive only if none of them is an error.
     */
    protected static
    Set<Problem> validate(ProjectInterpretationContext projCtx, ProblemContext probCtx, File file, boolean allowExternalFiles) {
      assert projCtx != null;
      assert probCtx != null;
      assert file != null;

      Set<Problem> probs = new LinkedHashSet<Problem>();
        
      if (!file.getName().endsWith(".logic")) {
        probs.add(probCtx.mkProblem(ErrorMessages.PROJECT_LOGIC_FILENAME, file.getName()));
      }

      if (!allowExternalFiles) {
        probs.addAll(externalFileCheckAsOption(projCtx, file, probCtx).asSet());
      }

      return probs;
    }

    public File getFile() {
      return _file;      
    }
    
    public abstract LogicSort getLogicSort();
  }
  
  public static
  class ActiveLogicFileDirective extends LogicFileDirective {
    public
    ActiveLogicFileDirective(File file, ProblemContext probCtx) {
      super(file, probCtx);
    }
    
    private static
    Tuple2<Option<ActiveLogicFileDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                                       String resource,
                                                                       Map<String,String> opts,
                                                                       ProblemContext probCtx) {
      return newInstance(projCtx, resource, opts, probCtx, false);
    }

    /**
     * The allowExternalFiles flag lets ProtoDirective load generated legacy logic from the output
     * directory, which may lie outside the project; project-file lines go through the overload
     * above with false.
     */
    private static
    Tuple2<Option<ActiveLogicFileDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                                       String resource,
                                                                       Map<String,String> opts,
                                                                       ProblemContext probCtx,
                                                                       boolean allowExternalFiles) {
      assert projCtx != null;
      assert resource != null;
      assert opts != null;
      assert probCtx != null;

      File file = projCtx.resourceAsFile(resource);
      Set<Problem> ps = validate(projCtx, probCtx, file, allowExternalFiles);
      
      Option<ActiveLogicFileDirective> result
        = Problems.containsErrors(ps) ? Option.<ActiveLogicFileDirective> none()
                                      : Option.some(new ActiveLogicFileDirective(file, probCtx));

      return Tuples.create(result, ps);
    }

    @Override public LogicSort getLogicSort() { return LogicSort.ACTIVE; }
  }
  
  /**
   * Same construction as the active kind, always forbidding files outside the project directory
   * and reporting LogicSort.INACTIVE.
   */
  public static
  class InactiveLogicFileDirective extends LogicFileDirective {
    public
    InactiveLogicFileDirective(File file, ProblemContext probCtx) {
      super(file, probCtx);
    }
    
    private
    static Tuple2<Option<InactiveLogicFileDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                                                String resource,
                                                                                Map<String,String> opts,
                                                                                ProblemContext probCtx) {
      assert projCtx != null;
      assert resource != null;
      assert opts != null;
      assert probCtx != null;
      
      File file = projCtx.resourceAsFile(resource);
      Set<Problem> ps = validate(projCtx, probCtx, file, false);
      
      Option<InactiveLogicFileDirective> result
        = Problems.containsErrors(ps) ? Option.<InactiveLogicFileDirective> none()
                                      : Option.some(new InactiveLogicFileDirective(file, probCtx));
      return Tuples.create(result, ps);
    }
    
    @Override public LogicSort getLogicSort() { return LogicSort.INACTIVE; }
  }
  
  /**
   * Same construction as the inactive kind, reporting LogicSort.INACTIVE_AFTER_FIXPOINT.
   */
  public static
  class InactiveAfterFixpointLogicFileDirective extends LogicFileDirective {
    public
    InactiveAfterFixpointLogicFileDirective(File file, ProblemContext probCtx) {
      super(file, probCtx);
    }
    
    private
    static Tuple2<Option<InactiveAfterFixpointLogicFileDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                                                             String resource,
                                                                                             Map<String,String> opts,
                                                                                             ProblemContext probCtx) {
      assert projCtx != null;
      assert resource != null;
      assert opts != null;
      assert probCtx != null;
      
      File file = projCtx.resourceAsFile(resource);
      Set<Problem> ps = validate(projCtx, probCtx, file, false);
      
      Option<InactiveAfterFixpointLogicFileDirective> result
        = Problems.containsErrors(ps) ? Option.<InactiveAfterFixpointLogicFileDirective> none()
                                      : Option.some(new InactiveAfterFixpointLogicFileDirective(file, probCtx));
      return Tuples.create(result, ps);
    }
    
    @Override public LogicSort getLogicSort() { return LogicSort.INACTIVE_AFTER_FIXPOINT; }
  }
  
  /**
   * Same construction as the inactive kind, reporting LogicSort.EXECUTE.
   */
  public static
  class ExecuteLogicFileDirective extends LogicFileDirective {
    public
    ExecuteLogicFileDirective(File file, ProblemContext probCtx) {
      super(file, probCtx);
    }
    
    private
    static Tuple2<Option<ExecuteLogicFileDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                                               String resource,
                                                                               Map<String,String> opts,
                                                                               ProblemContext probCtx) {
      assert projCtx != null;
      assert resource != null;
      assert opts != null;
      assert probCtx != null;
      
      File file = projCtx.resourceAsFile(resource);
      Set<Problem> ps = validate(projCtx, probCtx, file, false);
      
      Option<ExecuteLogicFileDirective> result
        = Problems.containsErrors(ps) ? Option.<ExecuteLogicFileDirective> none()
                                      : Option.some(new ExecuteLogicFileDirective(file, probCtx));
      return Tuples.create(result, ps);
    }
    
    @Override public LogicSort getLogicSort() { return LogicSort.EXECUTE; }
  }

  /**
   * Carries a directory named by the dir option; the resource field must be blank, as in the line
   * ", ensureDirExists, dir=out".
   */
  public static
  class EnsureDirectoryExistsDirective extends Directive {
    private final String _dirAsRequested;
    private final File _dir;
    
    /**
     * dir is required and is the only option accepted.
     */
    private final static OptionChecker _optchk
      = new OptionChecker().addRequired("dir");
    
    private
    EnsureDirectoryExistsDirective(String dirReq, File dir, int lineNum) {
      super(lineNum);
      
      assert dirReq != null;
      assert dir != null;
      
      _dirAsRequested = dirReq;
      _dir = dir;      
    }
    
    public
    String getDirAsRequested() {
      return _dirAsRequested;
    }

    public
    File getDir() {
      return _dir;
    }

    private static
    Tuple2<Option<EnsureDirectoryExistsDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                                             String resource,
                                                                             Map<String,String> opts,
                                                                             ProblemContext probCtx) {
      assert projCtx != null;
      assert resource != null;
      assert opts != null;
      assert probCtx != null;
      
      Set<Problem> optProblems = _optchk.check(opts, probCtx);
      String dirReq = opts.get("dir");
      // The File is built straight from the option text, not resolved against the project
      // directory, so a relative dir is taken relative to the process's working directory.
      File dir = dirReq == null ? null : new File(dirReq);
      // Any non-blank resource is a problem, since the directory comes only from the option.
      Option<Problem> rscProb
        = resource.trim().equals("") ? Option.<Problem>none() : Option.some(probCtx.mkProblem(ErrorMessages.PROJECT_EXISTDIR_RESOURCE_GIVEN,
                                                                                                              resource));
      Set<Problem> allProbs = Sets.union(optProblems, rscProb.asSet());
      Option<EnsureDirectoryExistsDirective> result
        = Problems.containsErrors(allProbs) ? Option.<EnsureDirectoryExistsDirective>none()
            : Option.some(new EnsureDirectoryExistsDirective(dirReq, dir, probCtx.getRegion().getStartLine()));
      
      return Tuples.create(result, allProbs);
    }
  }

  /**
   * A module directory together with the namespace prefix its contents are placed under.
   */
  public static
  class ModuleDirective extends Directive {
    private final File _dir;
    private final String _dirNameGiven;
    private final String _namespacePrefix;

    /**
     * namespace is optional, and no option is required.
     */
    private final static OptionChecker _optchk
      = new OptionChecker().addAllowed("namespace");

    private
    ModuleDirective(File dir, String dirNameGiven, String namespacePrefix, int lineNum) {
      super(lineNum);
      
      assert dirNameGiven != null;
      assert dir != null;
      assert namespacePrefix != null;
      
      _dir = dir;
      _namespacePrefix = namespacePrefix;
      _dirNameGiven = dirNameGiven;
    }
  
    public
    File getDirectory() {
      return _dir;
    }
    
    public
    String getFileAsSpecified() {
      return _dirNameGiven;
    }
    
    public
    String getNamespacePrefix() {
      return _namespacePrefix;
    }

    private static
    Tuple2<Option<ModuleDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                              String resource,
                                                              Map<String,String> opts,
                                                              ProblemContext probCtx) {
      return newInstance(projCtx, resource, opts, probCtx, false);
    }
    
    private static
    Tuple2<Option<ModuleDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                              String resource,
                                                              Map<String,String> opts,
                                                              ProblemContext probCtx,
                                                              boolean allowExternalFiles) {
      assert projCtx != null;
      assert resource != null;
      assert opts != null;
      assert probCtx != null;
      
      Set<Problem> optProblems = _optchk.check(opts, probCtx);
      File dir = projCtx.resourceAsFile(resource);
      // Without a namespace option the prefix is derived from the directory's place under the
      // project directory, so src/util gives src:util.
      String namespace = Maps.getWithDefault(opts, "namespace", defaultNamespace(projCtx.getParentDirectory(), dir));

      // Directories outside the project are rejected unless the caller allows them, as
      // ProtoDirective does for its generated module directory.
      Option<Problem> extFileProb = maybeExternalFileCheckAsOption(!allowExternalFiles, projCtx, dir, probCtx);
      Set<Problem> allProbs = Sets.union(optProblems, extFileProb.asSet());
      Option<ModuleDirective> result
        = Problems.containsErrors(allProbs) ? Option.<ModuleDirective>none()
            : Option.some(new ModuleDirective(dir, resource, namespace, probCtx.getRegion().getStartLine()));

      return Tuples.create(result, allProbs);
    }
  }
  
  /**
   * Holds the severities file resolved against the project directory; the constructor builds it
   * directly, not through newDirectiveInstance.
   */
  public static
  class SeverityFileDirective extends Directive  {
    private final File _file;
    
    private
    SeverityFileDirective(File file, int lineNum) {
      super(lineNum);
      
      assert file != null;

      _file = file;
    }
    
    public
    File getFile() {
      return _file;
    }
  }

  /**
   * Holds the name accepted from a projectname line.
   */
  public static
  class NameDirective extends Directive {
    private final String _name;
    
    private
    NameDirective(String name, int lineNum) {
      super(lineNum);
      
      assert name != null;
      
      _name = name;
    }
    
    public String getName() {
      return _name;
    }
  }
  
  /**
   * Holds a library name exactly as written on a library line.
   */
  public static
  class LibraryDirective extends Directive {
    private final String _name;
    
    private
    LibraryDirective(String name, int lineNum) {
      super(lineNum);
      
      assert name != null;

      _name = name;
    }
    
    public String getName() {
      return _name;
    }
  }

  /**
   * Type names built through newDirectiveInstance; membership also exempts a type from the
   * constructor's no-options check, because these types check their own options.
   */
  private static
  Set<String> uniformlyInstantiableDirectives
          = Sets.<String> fromElements("module",
                                       "descriptor",
                                       "protoAsDesc",
                                       "descriptorAsLogic",
                                       "ensureDirExists",
                                       "proto",
                                       "descriptor",
                                       "active",
                                       "inactive",
                                       "inactiveAfterFixpoint",
                                       "execute");

  /**
   * Dispatches on the type name to the matching factory, using the overloads that forbid files
   * outside the project directory; each branch returns an optional directive with its problems. A
   * name outside the set throws IllegalArgumentException, which the constructor avoids by testing
   * membership first.
   */
  private static
  Tuple2<? extends Option<? extends Directive>, Set<Problem>> newDirectiveInstance(String directiveName,
                                                                               ProjectInterpretationContext projCtx,
                                                                               String resource,
                                                                               Map<String,String> opts,
                                                                               ProblemContext probCtx) {
    if (!uniformlyInstantiableDirectives.contains(directiveName)) {
      throw new IllegalArgumentException();
    }
    
    if ("protoAsDesc".equals(directiveName)) {
      return ProtoAsDescriptorDirective.newInstance(projCtx, resource, opts, probCtx);
    }
    if ("descriptorAsLogic".equals(directiveName)) {
      return ProtoDescAsLogicDirective.newInstance(projCtx, resource, opts, probCtx);
    }
    if ("module".equals(directiveName)) {
      return ModuleDirective.newInstance(projCtx, resource, opts, probCtx);
    }
    if ("ensureDirExists".equals(directiveName)) {
      return EnsureDirectoryExistsDirective.newInstance(projCtx, resource, opts, probCtx);
    }
    if ("proto".equals(directiveName)) {
      return ProtoDirective.newInstance(projCtx, resource, opts, probCtx);
    }
    if ("descriptor".equals(directiveName)) {
      return ProtoDescriptorDirective.newInstance(projCtx, resource, opts, probCtx);
    }
    if ("active".equals(directiveName)) {
      return ActiveLogicFileDirective.newInstance(projCtx, resource, opts, probCtx);
    }
    if ("inactive".equals(directiveName)) {
      return InactiveLogicFileDirective.newInstance(projCtx, resource, opts, probCtx);
    }
    if ("inactiveAfterFixpoint".equals(directiveName)) {
      return InactiveAfterFixpointLogicFileDirective.newInstance(projCtx, resource, opts, probCtx);
    }
    if ("execute".equals(directiveName)) {
      return ExecuteLogicFileDirective.newInstance(projCtx, resource, opts, probCtx);
    }

    throw new IllegalArgumentException("Directive " + directiveName + " not expected");
  }

  /**
   * Macro directive that desugars into generating a descriptor from proto files,
   * generating logic from it and loading both.
   */
  public static
  class ProtoDirective extends Directive implements Desugarable {
    private final String _resourceString;
    private final Map<String, String> _opts;

    /**
     * Shared fold step that desugar uses to combine the results of its component directives.
     */
    private final static
    ComposeDirInstProbTuplesFn COMPOSE = new ComposeDirInstProbTuplesFn();

    /**
     * Kept so that desugar, which runs after parsing, can resolve paths and report problems at
     * this directive's line.
     */
    private final ProjectInterpretationContext _projCtx;
    private final ProblemContext _probCtx;
    
    /**
     * descName is required, and legacyLogic, if given, must be exactly true or false; the other
     * allowed options are passed on to the generated component directives.
     */
    private final static OptionChecker _optchk
      = new OptionChecker().addRequired("descName")
                           .addAllowed("protoPath",
                                       "includeImports",
                                       "lifetime",
                                       "storageModel",
                                       "namespace",
                                       "dropPackages",
                                       "legacyLogic")
                           .addDomainConstraint("legacyLogic", Sets.fromElements("true", "false"));

    private
    ProtoDirective(String rsrcs,
                   Map<String,String> opts,
                   ProjectInterpretationContext projCtx,
                   ProblemContext probCtx,
                   int lineNum) {
      super(lineNum);
      assert rsrcs != null;
      assert opts != null;
      assert projCtx != null;
      assert probCtx != null;

      _resourceString = rsrcs;
      _opts = opts;
      _projCtx = projCtx;
      _probCtx = probCtx;
    }

    public
    Map<String,String> getOpts() {
      return _opts;
    }

    private static
    Tuple2<Option<ProtoDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                             String resource,
                                                             Map<String,String> opts,
                                                             ProblemContext probCtx) {
      Set<Problem> optProblems = _optchk.check(opts, probCtx);
      // The resource may list several files separated by spaces, and each one must lie inside the
      // project directory.
      List<File> files = projCtx.resourcesAsFiles(resource);
      Set<Problem> extFileProbs = externalFileChecksAsSet(projCtx, files, probCtx);

      Set<Problem> allProbs = Sets.union(optProblems, extFileProbs);
      // The directive keeps the raw resource string and option map; its component directives are
      // built only in desugar.
      Option<ProtoDirective> result
        = Problems.containsErrors(allProbs) ? Option.<ProtoDirective> none()
                                            : Option.some(new ProtoDirective(resource,
                                                                             opts,
                                                                             projCtx,
                                                                             probCtx,
                                                                             probCtx.getRegion ().getStartLine()));

      return Tuples.create(result, allProbs);
    }

    /**
     * Builds five component directives in a fixed order: make sure the module directory exists,
     * generate the descriptor from the proto files, generate logic from it, load the descriptor
     * and load the logic. A component that fails is left out while the others are still returned,
     * and all their problems are collected.
     */
    @Override public
    Tuple2<List<Directive>, Set<Problem>> desugar(File outDir) {
        
        Tuple2<List<Directive>, Set<Problem>> init = Tuples.<List<Directive>, Set<Problem>> create(Collections.<Directive>emptyList(),
                                                                                                    Collections.<Problem>emptySet());

        // descName is a required option, so an instance made by newInstance is expected to have
        // it.
        String descName = _opts.get("descName");
        assert descName != null;

        // All generated files sit in the proto-gen directory under the output directory and are
        // named from descName: descName=foo gives foo.desc, foo.module and foo.logic there.
        String protoDirAbsPath = Files.mkFileAt(outDir, "proto-gen").getAbsolutePath();
        String descFileAbsPath = protoDirAbsPath + File.separator + descName + ".desc";
        String moduleDirAbsPath = protoDirAbsPath + File.separator + descName + ".module";
        String legacyLogicAbsPath = protoDirAbsPath + File.separator + descName + ".logic";
        boolean legacyLogic = Maps.getAsBoolean(_opts, "legacyLogic").projLeft();

        Tuple2<? extends Option<? extends Directive>, Set<Problem>> dir
          = EnsureDirectoryExistsDirective.newInstance(_projCtx,
                                                     "",
                                                     Maps.<String,String>fromElements("dir", moduleDirAbsPath),
                                                     _probCtx);             
        // Only descFile plus protoPath and includeImports reach the descriptor generator, whose
        // checker accepts no other options.
        Tuple2<? extends Option<? extends Directive>, Set<Problem>> descMake
          = ProtoAsDescriptorDirective.newInstance(_projCtx,
                                                   _resourceString,
                                                   Maps.disjointUnion(Maps.<String,String>fromElements("descFile", descFileAbsPath),
                                                                      Maps.project(_opts, Sets.fromElements("protoPath", "includeImports"))),
                                                   _probCtx);

        // legacyLogic selects a single generated logic file instead of a module directory; only
        // one of the two target options is passed, as ProtoDescAsLogicDirective rejects both
        // together.
        Map<String,String> logicTargetOption
          = legacyLogic ? Maps.<String,String>fromElements("legacyLogic", legacyLogicAbsPath)
                        : Maps.<String,String>fromElements("outDir", moduleDirAbsPath);

        Tuple2<? extends Option<? extends Directive>, Set<Problem>> logicMake
          = ProtoDescAsLogicDirective.newInstance(_projCtx, 
                                                  descFileAbsPath,
                                                  Maps.disjointUnion(logicTargetOption,
                                                                     Maps.project(_opts,
                                                                                  Sets.fromElements("lifetime",
                                                                                                    "storageModel",
                                                                                                    "namespace",
                                                                                                    "dropPackages"))),
                                                  _probCtx);


        // The descriptor and logic load from the output directory, so both loads are allowed to
        // refer to files outside the project directory.
        boolean allowExternalResouces = true;
        Tuple2<? extends Option<? extends Directive>, Set<Problem>> descLoad
           = ProtoDescriptorDirective.newInstance(_projCtx,
                                                  descFileAbsPath,
                                                  Maps.fromElements("descName", descName),
                                                  _probCtx,
                                                  allowExternalResouces);

        // The namespace option goes to the logic generator; the generated module itself is loaded
        // with an empty namespace prefix.
        Tuple2<? extends Option<? extends Directive>, Set<Problem>> logicLoad
          = legacyLogic ? ActiveLogicFileDirective.newInstance(_projCtx, legacyLogicAbsPath, Collections.<String,String>emptyMap(), _probCtx, allowExternalResouces)
                        : ModuleDirective.newInstance(_projCtx, moduleDirAbsPath, Maps.fromElements("namespace", ""), _probCtx, allowExternalResouces);

        List<? extends Tuple2<? extends Option<? extends Directive>, Set<Problem>>> components
          = Lists.fromElements(dir, descMake, logicMake, descLoad, logicLoad);
        
        // foldr combines from the right, putting each component's directive in front of the list
        // built so far, so the result keeps the listed order; if only logicMake fails, the list is
        // dir, descMake, descLoad, logicLoad.
        return Iterables.foldr(COMPOSE, init, components);

      }

  }

  /**
   * Fold step that turns one optional directive with its problems into a list of zero or one
   * directive, puts it in front of the accumulated list and merges the problem sets by union.
   */
  private static
  class ComposeDirInstProbTuplesFn
    implements Function2<Tuple2<? extends Option<? extends Directive>, Set<Problem>>,
                         Tuple2<List<Directive>, Set<Problem>>,
                         Tuple2<List<Directive>, Set<Problem>>> {

    @Override
    public Tuple2<List<Directive>, Set<Problem>>
      apply(Tuple2<? extends Option<? extends Directive>, Set<Problem>> l,
            Tuple2<List<Directive>, Set<Problem>> r) {
      
      List<Directive> ldir = l.get1().isSome() ? Collections.<Directive>singletonList(l.get1().unwrap())
                                               : Collections.<Directive>emptyList();

      assert Problems.containsErrors(l.get2()) || ldir.size() == 1;

      return Tuples.create(Lists.<Directive>concat(ldir, r.get1()),
                           Sets.<Problem> union(l.get2(), r.get2()));
    }
  }

  /**
   * Requests generating logic from a descriptor file; the options are kept as given for the
   * generator.
   */
  public static
  class ProtoDescAsLogicDirective extends Directive {
    private final File _file;
    private final Map<String,String> _opts;

    /**
     * No option is required; legacyLogic and outDir name alternative output targets and may not
     * both appear.
     */
    private final static
    OptionChecker _optchk
      = new OptionChecker().addAllowed("legacyLogic", "lifetime", "outDir", "runtime", "storageModel", "namespace", "storageModel", "dropPackages")
                           .addExclusivityConstraint("legacyLogic", "outDir");

    private
    ProtoDescAsLogicDirective(File file,
                              Map<String,String> opts,
                              int lineNum) {
     super(lineNum);
     _file = file;
     _opts = opts;
    }

    public File getDescFile() {
      return _file;
    }

    public Map<String,String> getOpts() {
      return _opts;
    }

    private static
    Tuple2<Option<ProtoDescAsLogicDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                                        String resource,
                                                                        Map<String,String> opts,
                                                                        ProblemContext probCtx) {
      Set<Problem> optProblems = _optchk.check(opts, probCtx);
      // The descriptor path is resolved but not checked for location, so a descriptor generated
      // under the output directory is accepted.
      File file = projCtx.resourceAsFile(resource);
      Option<ProtoDescAsLogicDirective> result
        = Problems.containsErrors(optProblems) ? Option.<ProtoDescAsLogicDirective> none()
                                            : Option.some(new ProtoDescAsLogicDirective(file, opts, probCtx.getRegion().getStartLine()));

      return Tuples.create(result, optProblems);
    }
  }

  /**
   * Requests building a descriptor file from one or more proto files.
   */
  public static
  class ProtoAsDescriptorDirective extends Directive {
    private final List<File> _files;
    private final Map<String,String> _opts;

    private final static
    OptionChecker _optchk
      = new OptionChecker().addRequired("descFile")
                           .addAllowed("protoPath", "includeImports")
                           .addDomainConstraint("includeImports", Sets.fromElements("true", "false"));


    private
    ProtoAsDescriptorDirective(List<File> files,
                               Map<String,String> opts,
                               int lineNum) {
      super(lineNum);
      _files = files;
      // The options are wrapped read-only, so callers of getOpts cannot change them.
      _opts = Collections.unmodifiableMap(opts);
    }

    private static
    Tuple2<Option<ProtoAsDescriptorDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                                         String resource,
                                                                         Map<String,String> opts,
                                                                         ProblemContext probCtx) {

      Set<Problem> optProblems = _optchk.check(opts, probCtx);
      // The proto files are not checked for location here; ProtoDirective checks its own files
      // before desugaring.
      List<File> files = projCtx.resourcesAsFiles(resource);
      Option<ProtoAsDescriptorDirective> result
        = Problems.containsErrors(optProblems) ? Option.<ProtoAsDescriptorDirective> none()
                                                : Option.some(new ProtoAsDescriptorDirective(files, opts, probCtx.getRegion().getStartLine()));

      return Tuples.create(result, optProblems);

    }


    /**
     * Returns the descFile option text as written, not a resolved File.
     */
    public String getDescFile() {
     String result = _opts.get("descFile");
     assert result != null;
     return result;
    }

    public List<File> getResources() {
      return _files;
    }

    public Map<String,String> getOpts() {
      return _opts;
    }
  }

  /**
   * Loads an existing descriptor file under the name given by descName.
   */
  public static
  class ProtoDescriptorDirective extends Directive {
    private final String _name;
    private final File _file;

    private final static OptionChecker _optchk
      = new OptionChecker().addRequired("descName");

    private
    ProtoDescriptorDirective(String name,
                             File file,
                             int linenum) {
      super(linenum);
      assert name != null;
      assert file != null;
      _name = name;
      _file = file;
    }

    public String getName() {
      return _name;
    }

    public File getFile() {
      return _file;
    }

    private static
    Tuple2<Option<ProtoDescriptorDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                                       String resource,
                                                                       Map<String,String> opts,
                                                                       ProblemContext probCtx) {
      return newInstance(projCtx, resource, opts, probCtx, false);
    }

    private static
    Tuple2<Option<ProtoDescriptorDirective>, Set<Problem>> newInstance(ProjectInterpretationContext projCtx,
                                                                       String resource,
                                                                       Map<String,String> opts,
                                                                       ProblemContext probCtx,
                                                                       boolean allowExternalResouces) {
      assert projCtx != null;
      assert resource != null;
      assert opts != null;
      assert probCtx != null;
      Set<Problem> optProblems = _optchk.check(opts, probCtx);

      Optional<String> name = Maps.getAsOption(opts, "descName");
      // A name containing whitespace, such as "my desc", is rejected.
      Option<Problem> nameProb
        = name.isPresent() && name.get().matches(".*\\s.*")
            ? Option.<Problem>some(probCtx.mkProblem(ErrorMessages.PROJECT_DESCRIPTOR_NAME,
                                                                  name.get()))
            : Option.<Problem>none();
                             
      File file = projCtx.resourceAsFile(resource);
      Option<Problem> extFileProb = maybeExternalFileCheckAsOption(!allowExternalResouces, projCtx, file, probCtx);
      Set<Problem> probs = Sets.union(optProblems, nameProb.asSet(), extFileProb.asSet());

      // descName is required, so an error-free result is expected to have it; name.get() below
      // relies on that.
      assert Problems.containsErrors(probs) || name.isPresent();
       
      Option<ProtoDescriptorDirective> result
        = Problems.containsErrors(probs) ? Option.<ProtoDescriptorDirective> none()
                                         : Option.some(new ProtoDescriptorDirective(name.get(), file, probCtx.getRegion().getStartLine()));
      return Tuples.create(result, probs);
    }
  }

  /**
   * Classification of one trimmed line as blank, comment, ill-formed or an entry of two or three
   * fields; only entries carry arguments and only comments carry text.
   */
  private static
  class LineInfo {
    private final List<String> _args;
    private final boolean _wellFormed;
    private final Option<String> _optComment;
    
    private
    LineInfo(List<String> args,
             boolean wellFormed,
             Option<String> optComment) {
      // Ill-formed lines must carry neither arguments nor a comment.
      assert wellFormed || (args.isEmpty() && optComment.isNone());
      assert optComment != null;
      _args = args;
      _wellFormed = wellFormed;
      _optComment = optComment;
    }
    
    /**
     * Single shared instance for blank lines, compared by identity in the constructor.
     */
    private static final
    LineInfo EMPTY = new LineInfo(Collections.<String> emptyList(),
                                  true,
                                  Option.<String> none());

    public static
    LineInfo comment(String comment) {
      assert comment != null;
      return new LineInfo(Collections.<String> emptyList(),
                          true,
                          Option.some(comment));
    }
    
    public static
    LineInfo illFormed() {
      return new LineInfo(Collections.<String> emptyList(),
                          false,
                          Option.<String> none());
    }
    
    public static
    LineInfo newEntry(String... args) {
      assert args != null;
      return new LineInfo(Arrays.asList(args),
                          true,
                          Option.<String> none());
    }
    
    public static
    LineInfo empty() {
      return EMPTY;
    }
    
    public
    boolean isComment() {
      return _optComment.isSome();
    }
    
    public
    Option<String> getComment() {
      return _optComment;
    }
    
    public
    boolean wellFormed() {
      return _wellFormed;
    }
    
    public
    List<String> args() {
      // Returned as a read-only view.
      return Collections.unmodifiableList(_args);
    }
  }
  
  /**
   * Classifies one raw line; a malformed line is reported here, so callers only need to check
   * wellFormed.
   */
  private
  LineInfo processLine(String rawLine, int linenum) {

    String line = rawLine.trim();

    if (line.isEmpty()) {
      return LineInfo.empty();
    }

    // lines starting with "//" are comments
    if (line.startsWith("//")) {
      // The stored comment is the trimmed line, including its // marker.
      return LineInfo.comment(line);
    }

    // Limit 3 keeps any further commas in the third field, so "a, b, x=1,2" gives a, b and
    // "x=1,2"; trailing empty fields are kept, so "a,b," yields three fields with an empty third.
    String[] splitVals = line.split(",", 3);
    int numArgs = splitVals.length;
    if (numArgs == 2) {
      String first = splitVals[0].trim();
      String second = splitVals[1].trim();
      // The type field must be non-empty, while the first field may be empty, as ensureDirExists
      // lines need.
      if (second.length() > 0) {
        return LineInfo.newEntry(first, second);
      }
    }
    else if (numArgs == 3) {
      String first = splitVals[0].trim();
      String second = splitVals[1].trim();
      String third = splitVals[2].trim();
      if (second.length() > 0) {
        return LineInfo.newEntry(first, second, third);
      }
    }

    // Lines with no comma or an empty type field end here, such as "foo.logic" or "foo.logic, ".
    problem(ErrorMessages.PROJECT_FORMAT, linenum, 1);
    return LineInfo.illFormed();
  }

  /**
   * Uses the severity that the message definition declares.
   */
  private
  Problem mkProblem(ErrorMessages errorId, int line, int column, Object... errorFormatArgs) {
    return mkProblem(errorId, line, column, errorId.severity(), errorFormatArgs);
  }

  private
  ProblemContext mkProblemContext(int line, int column) {
    return ProblemContext.newSepCompInstance(_projectFile, line, column);
  }

  private
  Problem mkProblem(ErrorMessages errorId,
                    int line, int column,
                    Problem.Severity severity,
                    Object... errorFormatArgs) {
    assert errorId != null;
    assert severity != null;
    return mkProblemContext(line, column).mkProblem(errorId, severity, errorFormatArgs);
  }

  private
  void problem(Problem p) {
    // Every problem goes into the shared _problems set, where equal problems collapse into one.
    _problems.add(p);
  }

  private
  void problem(Collection<Problem> ps) {
    _problems.addAll(ps);
  }

  private
  enum ErrorStatus { CONTAINS_ERRORS, NO_ERRORS }

  /**
   * Records every problem the checker finds and tells only whether any is an error, so non-error
   * problems do not stop the line.
   */
  public
  ErrorStatus checkAndReport(Map<String,String> optMap, OptionChecker checker, ProblemContext pctx) {
    Set<Problem> probs = checker.check(optMap, pctx);
    problem(probs);
    return Problems.containsErrors(probs) ? ErrorStatus.CONTAINS_ERRORS : ErrorStatus.NO_ERRORS;
  }
  
  private
  void problem(ErrorMessages errorId, int line, int column, Object... errorFormatArgs) {
    problem(errorId, line, column, errorId.severity(), errorFormatArgs);
  }

  private
  void problem(ErrorMessages errorId,
               int line, int column,
               Problem.Severity severity,
               Object... errorFormatArgs) {
    problem(mkProblem(errorId, line, column, severity, errorFormatArgs));
  }

  /**
   * Lets callers turn the location check off with a flag instead of branching themselves.
   */
  private static
  Option<Problem> maybeExternalFileCheckAsOption(boolean doIt,
                                                 ProjectInterpretationContext projCtx,
                                                 File file,
                                                 ProblemContext probCtx) {
    if (doIt) {
      return externalFileCheckAsOption(projCtx, file, probCtx);
    }
    else {
      return Option.none();
    }
  }
  
  /**
   * Both paths are made absolute and normalised before the ancestor test; a file not under the
   * project directory yields PROJECT_EXTERNAL naming the file and the directory, as /other/a.logic
   * would for a project in /proj.
   */
  private static
  Option<Problem> externalFileCheckAsOption(ProjectInterpretationContext projCtx, File file, ProblemContext probCtx) {
    assert file != null;
    assert probCtx != null;

    File parent = projCtx.getParentDirectory();
    
    String parentPath = FileUtils.normalizePath(parent.getAbsolutePath());
    String filePath = FileUtils.normalizePath(file.getAbsolutePath());

    // ensure external files are not included
    if (FileUtils.isAncestorOf(parentPath, filePath)) {
      return Option.none();
    }

    return Option.some(probCtx.mkProblem(ErrorMessages.PROJECT_EXTERNAL, filePath, parentPath));
  }

  /**
   * Checks each file and merges the problems, so a list with two outside files gives one problem
   * for each.
   */
  private static
  Set<Problem> externalFileChecksAsSet(final ProjectInterpretationContext projCtx, Collection<File> files, final ProblemContext probCtx) {
    assert files != null;
    assert probCtx != null;
    
    List<Set<Problem>> probs
      = Lists.map(files, new Function1<File, Set<Problem>>() {
                            @Override public Set<Problem> apply(File f) {
                              return externalFileCheckAsOption(projCtx, f, probCtx).asSet();
                            }
                 });
    return Sets.<Problem>unionAll(probs);
  }

  /**
   * Instance form for the constructor: builds a context at the given line, records any problem at
   * once and returns true when the file lies inside the project directory.
   */
  private
  boolean externalFileCheck(File file, int linenum) {
    ProjectInterpretationContext projCtx = new ProjectInterpretationContext(_projectFile);
    ProblemContext probCtx = mkProblemContext(linenum, 1);
    Option<Problem> prob = externalFileCheckAsOption(projCtx, file, probCtx);

    problem(prob.asSet());

    return prob.isNone();
  }

  /**
   * Immutable description of the options a directive accepts: required names, further allowed
   * names, allowed values per name and groups of names that exclude each other. Each add method
   * returns a new checker, so the static checkers are built by chaining calls from the empty one.
   */
  private static
  class OptionChecker {
    final Set<String> _required;
    final Set<String> _allowed;
    final Map<String, Set<String>> _domCons;
    final Set<Set<String>> _exclusivityGroups;

    /**
     * Accepts no options at all: every key present is reported as unknown.
     */
    static final OptionChecker NO_OPTS = new OptionChecker();

    private
    OptionChecker() {
      this(Collections.<String>emptySet(),
           Collections.<String>emptySet(),
           Collections.<String, Set<String>>emptyMap(),
           Collections.<Set<String>>emptySet());
    }

    private
    OptionChecker(Set<String> required,
                  Set<String> allowed,
                  Map<String, Set<String>> domCons,
                  Set<Set<String>> exclusivityGroups) {
      assert required != null;
      assert allowed != null;
      assert domCons != null;
      assert exclusivityGroups != null;
    
      _required = required;
      _allowed = allowed;
      _domCons = domCons;
      _exclusivityGroups = exclusivityGroups;
    }

    /**
     * Adds the required options in <var>rs</var> to the receiver and returns
     * the newly constructed <var>OptionChecker</var>. Options already registered 
     * are silently ignored.
     */
    public
    OptionChecker addRequired(String... rs) {
      assert rs != null;
      return addRequired(Sets.fromElements(rs));
    }

    /**
     * Adds the required options in <var>rs</var> to the receiver and returns
     * the newly constructed <var>OptionChecker</var>. Options already registered 
     * are silently ignored.
     */
    public
    OptionChecker addRequired(Set<String> rs) {
      assert rs != null;
      return new OptionChecker(Sets.<String>union(_required, rs),
                               _allowed,
                               _domCons,
                               _exclusivityGroups);
    }

    /**
     * Adds the allowed options in <var>as</var> to the receiver and returns
     * the newly constructed <var>OptionChecker</var>. Options already registered
     * are silently ignored.
     */
    public
    OptionChecker addAllowed(String... as) {
      assert as != null;
      return addAllowed(Sets.fromElements(as));
    }

    /**
     * Adds the allowed options in <var>as</var> to the receiver and returns
     * the newly constructed <var>OptionChecker</var>. Options already registered
     * are silently ignored.
     */
    public
    OptionChecker addAllowed(Set<String> as) {
      assert as != null;
      return new OptionChecker(_required,
                               Sets.<String>union(_allowed, as),
                               _domCons,
                               _exclusivityGroups);
    }

    public
    OptionChecker addDomainConstraint(String key, Set<String> okVals) {
      assert key != null;
      assert okVals != null;

      Map<String, Set<String>> cons = Maps.disjointUnion(_domCons, Collections
                                                                     .<String, Set<String>>singletonMap(key, okVals));

      return new OptionChecker(_required,
                               _allowed,
                               cons,
                               _exclusivityGroups);
    }


    /**
     * Adds the options in <var>values</var> to the set of mutually exclusive options
     * returning a new <var>OptionChecker</var>. A <code>Problem</code> instance will
     * be created and registered if more than one of the options in <var>values</var> is
     * seen in the {@link #check check} method.
     */
    public
    OptionChecker addExclusivityConstraint(String ... values) {
      assert values != null;
      return addExclusivityConstraint(Sets.fromElements(values));
    }

    public
    OptionChecker addExclusivityConstraint(Set<String> values) {
      assert values != null;
      Set<Set<String>> groups = Sets.add(_exclusivityGroups, values);
      return new OptionChecker(_required, _allowed, _domCons, groups);
    }
    
    /**
     * Reports, in this order, missing required names, names neither required nor allowed, present
     * names whose value is outside their allowed set, and exclusivity groups with two or more
     * names present; problems are returned, not recorded.
     */
    public
    Set<Problem> check(Map<String,String> optMap, ProblemContext ctx) {
      assert optMap != null;
      assert ctx != null;
      
      Set<String> opts = optMap.keySet();
      Set<String> missing = Sets.difference(_required, opts);
      Set<String> unknown = Sets.difference(opts, Sets.union(_required, _allowed));
    

      Set<Problem> out = new LinkedHashSet<Problem>();
      for (String m : missing) {
        out.add(ctx.mkProblem(ErrorMessages.PROJECT_OPTION_MISSING, m));
      }

      for (String u : unknown) {
        out.add(ctx.mkProblem(ErrorMessages.PROJECT_OPTION_UNKNOWN, u));
      }

      for (Map.Entry<String, Set<String>> e : _domCons.entrySet()) {
        String k = e.getKey();
        String found = optMap.get(k);
        Set<String> expected = e.getValue();
        // A constrained name that is absent is not checked: includeImports may be left out, but
        // includeImports=yes is reported.
        if (opts.contains(k) && !expected.contains(found)) {
          out.add(ctx.mkProblem(ErrorMessages.PROJECT_OPTION_BAD,
                                        k, formatExpectedValues(expected), found));
        }
      }

      for (Set<String> s : _exclusivityGroups) {
        Set<String> conflicts = Sets.intersect(s, opts);
        if (conflicts.size() >= 2) {
          // Sorting the conflicting names keeps the message text the same whatever the set order,
          // giving ''legacyLogic'', ''outDir'' for that pair.
          Set<String> sorted = new TreeSet<String>();
          sorted.addAll(conflicts);
          String ss = "''" + Joiner.on("'', ''").join(sorted) + "''";
          out.add(ctx.mkProblem(ErrorMessages.PROJECT_OPTION_CONFLICT,
                                          ss));
        }
      }

      return Collections.unmodifiableSet(out);
    }
    @Override public String toString() {
      return "{OptionChecker | _required = " + _required 
            + ", _allowed=" + _allowed
            + ", _domCons=" + _domCons
            + ", _exclusivityGroups=" + _exclusivityGroups + "}";
    }
    
    @Override public int hashCode() { throw new RuntimeException("Not Implemented"); }
    
    @Override public boolean equals(Object o) { throw new RuntimeException("Not Implemented"); }
    
    /**
     * Wraps each allowed value in single quotes before joining them into English text.
     */
    private static String formatExpectedValues(Collection<String> x) {
      assert x != null;
      List<String> xx = Lists.map(x, new Function1<String, String>() {
                                       @Override public String apply(String s) {
                                         return "'" + s + "'"; 
                                       }
				     });

      return Strings.listAltEnglish(xx);
    }
  }

  /**
   * Resolves resource strings relative to the directory that holds the project file.
   */
  private static
  class ProjectInterpretationContext {
    private final File _projectFile;

    public
    ProjectInterpretationContext(File projectFile) {
      assert projectFile != null;

      _projectFile = projectFile;
    }

    public
    File getParentDirectory() {
      // A file with no parent, such as a filesystem root, cannot anchor relative resources, so
      // this is raised as an internal compiler error.
      if (_projectFile.getParent() != null) {
        return _projectFile.getParentFile();
      }

      throw new InternalCompilerException("Could not determine parent directory for " + _projectFile);
    }

    public
    File getProjectFile() {
      return _projectFile;
    }

    public
    File resourceAsFile(String resource) {
      assert resource != null;
      return Files.mkFileAt(getParentDirectory(), resource);
    }

    public
    List<File> resourcesAsFiles(String resource) {
      assert resource != null;
      // Resources are separated by one or more spaces, so "a.proto b.proto" gives two files; tabs
      // do not separate them.
      List<String> rs = Arrays.asList(resource.split(" +"));
      return Lists.map(rs, new Function1<String, File>() {
                                    @Override public File apply(String s) {
                                      return Files.mkFileAt(getParentDirectory(), s);
                                    }
                                   });
    }
  }

  /**
   * Implemented by macro directives that the constructor replaces, after parsing, with the
   * directives returned by desugar; outDir is where their generated files go.
   */
  public
  interface Desugarable {
    /**
     * Desugar this macro-directive. May return a list and/or errors
     */
    public
    Tuple2<List<Directive>, Set<Problem>> desugar(File outDir);
  }

}
