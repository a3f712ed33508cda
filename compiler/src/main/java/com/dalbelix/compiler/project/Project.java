package com.dalbelix.compiler.project;

import com.dalbelix.compiler.Files;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.ProjectSummary;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.standalone.GenerateCodeToCompile;
import com.dalbelix.compiler.standalone.LibraryToCompile;
import com.dalbelix.compiler.standalone.ToCompile;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.compiler.util.Libraries;
import com.dalbelix.datastructure.Option;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * A logic project is a collection of logic programs that should be concatenated and
 * compiled together.  Projects also describe dependencies between programs.
 * 
 * This is a base class used to orchestrate and share information about the
 * compilation of multiple logic programs.
 */
public class Project
{
  /**
   * Create an instance of a project that is located in the supplied directory.
   * 
   * @param libraries
   *        the database of libraries available to the project
   * @param dir
   *        the directory in which the project is located
   * @return a newly created project instance
   */
  public static Project newInstance(Libraries libraries, File dir)
  {
    // Any validation of the directory is left to the constructor's asserts.
    Project project = new Project(libraries, dir);
    return project;
  }

  /**
   * Get the output file for an individual descriptor.
   * 
   * @param descriptorPath
   *          the path of the descriptor (as defined within the project file)
   * @param projDir
   *          the directory of the project file where the descriptor is defined
   * @param outDir
   *          the output root
   * @return a File pointing to the output location of the descriptor
   */
  public static File descriptorOutputFile(String descriptorPath, File projDir, File outDir)
  {
    File inFile = Files.mkFileAt(projDir, descriptorPath);
    // The output location follows the descriptor's absolute position under the project directory,
    // and the file keeps only the last path component of descriptorPath, so "sub/a.proj" ends in
    // "a.proj".
    return FileUtils.outputFileOf(inFile.getAbsoluteFile(), projDir.getAbsoluteFile(), outDir
        .getAbsoluteFile(), new File(descriptorPath).getName());
  }

  /**
   * The root location of the project.
   */
  private final File                  _dir;

  /**
   * Descriptors of the project.
   * Maps the descriptor name to the absolute location of the descriptor file.
   */
  private final Map<String, String>   _descriptors    = new LinkedHashMap<String, String>();

  /**
   * List of ToCompile objects that correspond to programs 
   * that will be compiled into modules.
   */
  private final List<ToCompile>       _tcList         = new ArrayList<ToCompile>();

  /**
   * An index providing a mapping from library levels to the 
   * to-compile objects for the libraries at that level.
   */
  private final Map<Integer, List<LibraryToCompile>> 
                                      _libraryLevelMap = new LinkedHashMap<Integer, List<LibraryToCompile>>();

  /**
   * An index providing an efficient mapping between library names
   * and their corresponding to-compile objects.
   */
  private final Map<String, LibraryToCompile> 
                                      _libraryMap     = new LinkedHashMap<String, LibraryToCompile>();

  /**
   * Stores the hash of each library.
   */
  private final Map<String, String>   _libraryHashes  = new LinkedHashMap<String, String>();

  /**
   * The set of root libraries.
   */
  private final Set<LibraryToCompile> _libraryRootSet  = new LinkedHashSet<LibraryToCompile>();

  /**
   * The database of libraries, used to locate library directories.
   */
  private final Libraries             _libraries;

  /**
   * The maximum level of a to-compile element in this project.
   */
  private int                         _maxLevel       = -1;

  /**
   * A file that will contain compiler output suppressions 
   */
  private File                        _severitiesFile;

  /**
   * Set when recompilation has been forced.
   */
  private boolean                     _modified       = false;

  /**
   * The project hash.
   */
  private String                      _hash           = null;

  /**
   * The hash of the prior version of the moreblox:base library.  When a project
   * is compiled, this value is checked for state changes on moreblox:base.
   */
  private String                      _morebloxLibHash = null;

  /**
   * Optional name.  Null if the project is not named.
   */
  private String                      _name           = null;

  /**
   * Create an empty project with a supplied directory.
   */
  private Project(Libraries libraries, File dir)
  {
    assert libraries != null;
    assert dir != null;
    assert dir.exists();

    _libraries = libraries;
    _dir = dir;
  }

  /**
   * Get the directory of the project.
   */
  public File getDir()
  {
    return _dir;
  }

  /**
   * Add a descriptor to the project, mapping a symbolic name to the
   * absolute location of the descriptor file.
   */
  public void addDescriptor(String name, String absLocation)
  {
    assert name != null;
    assert name.length() > 0;
    assert absLocation != null;
    assert new File(absLocation).isAbsolute();

    // Re-adding a name replaces its location, but the name keeps its original place in the map's
    // iteration order.
    _descriptors.put(name, absLocation);
  }

  /**
   * Get a map from descriptor name to the absolute path of the file.
   */
  public Map<String, String> getDescriptors()
  {
    return Collections.unmodifiableMap(_descriptors);
  }

  /**
   * Set the name of the project.
   */
  public void setName(String name)
  {
    assert name != null;
    assert name.length() > 0;

    _name = name;
  }

  /**
   * Has the project been named?
   */
  public boolean hasName()
  {
    return _name != null;
  }

  /**
   * What is the name?
   */
  public String getName()
  {
    assert _name != null;
    return _name;
  }

  /**
   * What is the highest level used in the PROJECT.
   */
  public int maxLevel()
  {
    return _maxLevel;
  }

  /**
   * Get the number of groups in the project.
   */
  public int numGroups()
  {
    return _tcList.size();
  }

  /**
   * Check whether recompilation of the project has been forced.
   */
  public boolean modified()
  {
    return _modified;
  }

  /**
   * What is the hash of the project?
   */
  public String getHash()
  {
    // Project does not override hashCode, so the message identifies the instance even when the
    // project is unnamed.
    assert _hash != null : "No hash on project "+this.hashCode()+" / "+_name;
    return _hash;
  }

  /**
   * Set the hash of the project.
   */
  public void setHash(String hash)
  {
    assert hash != null;
    _hash = hash;
  }

  /**
   * Get the prior hash of the moreblox:base library used in this deployment.
   */
  public Option<String> getPriorMorebloxLibHash()
  {
    return Option.wrap(_morebloxLibHash);
  }

  /**
   * Set the prior hash of the moreblox:base library used in this deployment.
   */
  public void setPriorMorebloxLibHash(String hash)
  {
    assert hash != null;
    _morebloxLibHash = hash;
  }

  /**
   * Cache for getCurrentMorebloxLibHash. It stays none until a hash is found, so every call
   * retries the lookup while the library or its summary file is missing.
   */
  private Option<String> _morebloxStdLibHash = Option.none();

  /**
   * Get the current hash of the moreblox:base library used in this deployment.  This will
   * only be an actual hash if the library can be found.
   */
  public Option<String> getCurrentMorebloxLibHash()
  {
    String lib = "moreblox:base";
    if (_morebloxStdLibHash.isNone()) {
      // The hash is taken over the library's summary file, not its sources.
      Option<File> optLibDir = _libraries.findLibraryDirFile(lib);
      if (optLibDir.isSome()) {
        Option<String> optHash =
            FileUtils.md5(new File(optLibDir.unwrap(), ProjectSummary.SUMMARY_FILE_NAME));
        if (optHash.isSome()) {
          _morebloxStdLibHash = Option.some(optHash.unwrap());
        }
      }
    }

    return _morebloxStdLibHash;
  }

  /**
   * Has the moreblox:base library associated with this project changed?
   */
  public boolean morebloxStdLibChanged()
  {
    Option<String> optHash = getCurrentMorebloxLibHash();
    Option<String> optProjHash = getPriorMorebloxLibHash();
    // A missing prior or current hash counts as a change, so an unresolvable library always forces
    // this answer to true.
    return (optProjHash.isNone() || optHash.isNone() || !optHash.equals(optProjHash));
  }

  /**
   * Set the severities file
   */
  public void setSeveritiesFile(File sevFile)
  {
    _severitiesFile = sevFile;
  }

  /**
   * Has a severities file?
   */
  public boolean hasSeveritiesFile()
  {
    return _severitiesFile != null;
  }

  /**
   * Get the severities file.
   */
  public File getSeveritiesFile()
  {
    return _severitiesFile;
  }
  
  /**
   * Has the severities file changed?
   * Returns false only if it exists and hashes to the supplied value.
   * @param hash hash of severities file from prior build or null.
   */
  public boolean severitiesFileChanged(String hash) {
    // No severities file, an unreadable file, or a null hash from the prior build all report a
    // change.
    if (hasSeveritiesFile()) {
      Option<String> optHash = FileUtils.md5(getSeveritiesFile());
      if (optHash.isSome() && optHash.unwrap().equals(hash)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Add a to-compile element to the set of level elements housed
   * by this project container.
   */
  public void addToCompile(ToCompile tc)
  {
    assert tc != null;
    if (tc instanceof LibraryToCompile) {
      LibraryToCompile ltc = (LibraryToCompile)tc;
      // A library is indexed by level, by name and by hash. A repeated name overwrites the name
      // and hash entries, but the level list keeps both objects.
      int level = ltc.level();
      if (!_libraryLevelMap.containsKey(level))
        _libraryLevelMap.put(level, new LinkedList<LibraryToCompile>());
      _libraryLevelMap.get(level).add(ltc);
      _libraryMap.put(ltc.getName(), ltc);
      _libraryHashes.put(ltc.getName(), ltc.getHash());
    }
    // The id is the element's index in _tcList, set after the add so the first element gets 0.
    _tcList.add(tc);
    tc.setId(_tcList.size() - 1);
    // _maxLevel starts at -1, so a project without elements reports -1.
    if (tc.level() > _maxLevel)
      _maxLevel = tc.level();
  }

  /**
   * Get a map from library name to library structure.
   */
  public Map<String, LibraryToCompile> libraryMap()
  {
    return Collections.unmodifiableMap(_libraryMap);
  }

  /**
   * Get the hashes for all libraries in this project.
   */
  public Map<String, String> getLibraryHashes()
  {
    return Collections.unmodifiableMap(_libraryHashes);
  }

  /**
   * Add a root dependency to the list of library roots.
   */
  public void addRootLibrary(String name)
  {
    assert name != null;
    // Root libraries must already have been added through addToCompile, or this throws.
    if (_libraryMap.containsKey(name))
      _libraryRootSet.add(_libraryMap.get(name));
    else
      throw new InternalCompilerException("Library '" + name + "' does not exist in the project");
  }

  /**
   * Get the set of root libraries.
   */
  public Set<LibraryToCompile> libraryRootSet()
  {
    return Collections.unmodifiableSet(_libraryRootSet);
  }

  /**
   * Get the list of all the to-compile entities at all levels.
   */
  public List<ToCompile> toCompileList()
  {
    return Collections.unmodifiableList(_tcList);
  }

  /**
   * Force all of the groups to be compiled?
   */
  public void forceRecompile(boolean b)
  {
    // The project is marked modified whatever b is.
    _modified = true;
    for (ToCompile tc : _tcList)
      tc.forceRecompile(b);
  }

  /**
   * Determine whether the project has been modified since the last build.
   * If so, answer with the name of the group that has been modified to help
   * detect why recompilation might be occurring.
   */
  public Option<String> computeRecompileInfo(File outputDir)
  {
    assert outputDir != null;

    // Generated-code groups are ignored here, unlike in changed(). The first element in list order
    // that needs recompiling is reported.
    for (ToCompile tc : _tcList) {
      if (!(tc instanceof GenerateCodeToCompile)
          && tc.recompile(this, outputDir))
        return Option.some(tc.displayName());
    }

    return Option.none();
  }

  /**
   * Has the project changed in any way since the last build?
   */
  public boolean changed(File outputDir)
  {
    assert outputDir != null;

    // Every element counts here, including generated-code groups.
    for (ToCompile tc : _tcList) {
      if (tc.recompile(this, outputDir))
        return true;
    }

    return false;
  }

  /**
   * A raw, textual representation of the project.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder("Project:\n");

    for (ToCompile tc : toCompileList()) {
      sb.append("ToCompile: ");
      sb.append(tc);
      sb.append("\n");
    }

    return sb.toString();
  }

  /** 
   * Sync the project abstraction with the summary file re-used from the prior
   * build.
   */
  public void syncSummary(ProtoBuf.ProjectSummary summary)
  {
    assert summary != null;

    // Walks the to-compile list and the prior summary's groups in step. Only GenerateCodeToCompile
    // elements consume summary groups, and they consume only groups flagged as generated.
    ProtoBuf.CompileGroup current = null;
    Iterator<ProtoBuf.CompileGroup> it = summary.getCompileGroupList().iterator();
    // Once the summary runs out, the current element and every later one, of any kind, are forced
    // to recompile.
    boolean forceRemaining = false;
    for (ToCompile tc : _tcList) {
      if (forceRemaining) {
        tc.forceRecompile(true);
      } else if (tc instanceof GenerateCodeToCompile) {
        GenerateCodeToCompile gctc = (GenerateCodeToCompile)tc;
        // For example, with summary groups [G1 generated, N not generated, G2 generated] and
        // elements [gen A, library, gen B, gen C]: A takes G1, B skips N and takes G2, and C finds
        // nothing left, so C and all later elements are forced.
        while (true) {
          if (!it.hasNext()) {
            forceRemaining = true;
            tc.forceRecompile(true);
          } else {
            current = it.next();
            // skip groups that were not generated
            if (!current.getGenerated())
              continue;
          }

          // The matched group's bytecode block names become the blocks this element must generate.
          if (!forceRemaining) {
            List<String> names = new ArrayList<String>();
            for (ProtoBuf.ProjectFile pf : current.getBytecodeFileList()) {
              names.add(pf.getBlockName());
            }
            gctc.addBlocksToGenerate(names);
          }
          break;
        }
      }
    }
  }

  /**
   * Return the summary file that summarizes the storage of the modules of the
   * compiled project.
   */
  public static File summaryFile(File outputDir)
  {
    // This is the same file name whose hash is taken for moreblox:base in
    // getCurrentMorebloxLibHash.
    return new File(outputDir, ProjectSummary.SUMMARY_FILE_NAME);
  }

}
