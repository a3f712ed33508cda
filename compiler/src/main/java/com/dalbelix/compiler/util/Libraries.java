package com.dalbelix.compiler.util;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.ProjectSummary;
import com.dalbelix.datastructure.BKTreeMap;
import com.dalbelix.datastructure.LevenshteinDistance;
import com.dalbelix.datastructure.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Finds libraries once, at construction, by scanning every library path directory and everything
 * below it for a project summary file. Each library is keyed by the name read from that file, and
 * the first directory found for a name keeps it.
 */
public final class Libraries
{
  public final String _defaultLibraryPath;

  public final String LB_LIBRARY_PATH;

  /**
   * Location of a library: its directory and the root directory under which
   * it was found.
   */
  public static class LibraryLocation
  {
    public final File dir;
    public final File root;
    
    public LibraryLocation(File dir, File root)
    {
      assert dir != null;
      assert root != null;
      this.dir = dir;
      this.root = root;
    }
  }
  
  // libraries are identified by name
  // value of the map points to a LibraryLocation
  private BKTreeMap<String, LibraryLocation> _libraryMap;

  private Libraries()
  {
    // Cache the values of the environment variables that are used.
    String lbLibPathTmp = System.getenv("LB_LIBRARY_PATH");
    // A blank or whitespace-only LB_LIBRARY_PATH counts as unset, so the search path falls back to
    // the command line path or the default path.
    if (lbLibPathTmp != null) 
    {
      lbLibPathTmp = lbLibPathTmp.trim();
      if (lbLibPathTmp.length() == 0)
      {
        lbLibPathTmp = null;
      }
    }
    LB_LIBRARY_PATH = lbLibPathTmp;
    
    // determine LB_STANDARD_LIBRARY
    String LB_STANDARD_LIBRARY = System.getenv("LB_STANDARD_LIBRARY");
    if (LB_STANDARD_LIBRARY != null && LB_STANDARD_LIBRARY.length() > 0)
    {
      this._defaultLibraryPath = LB_STANDARD_LIBRARY;
    }
    else
    {
      // determine DALBELIX_HOME:
      String DALBELIX_HOME = System.getenv("DALBELIX_HOME");
      String suffix = "share" + File.separator + "dalbelix" + File.separator +
          "BlockResources";
      if (DALBELIX_HOME != null && DALBELIX_HOME.length() > 0)
      {
        // Allow a trailing separator on DALBELIX_HOME.
        this._defaultLibraryPath =
            DALBELIX_HOME.endsWith(File.separator)
              ? DALBELIX_HOME + suffix
              : DALBELIX_HOME + File.separator + suffix;
      }
      else
      {
        // With neither variable set, the current working directory is the default search root.
        this._defaultLibraryPath = ".";
      }
    }
    
    // The Levenshtein-keyed map is what lets findApproxLibraryName match misspelled names. add
    // returns a map that must be assigned back, as findLibraries does.
    this._libraryMap = BKTreeMap.empty(LevenshteinDistance.INSTANCE);
    
    // Path elements are scanned in order, so for duplicate names an earlier element wins and the
    // default path, which comes last, loses.
    for (String path : getLibraryDirPaths())
    {
      File dir = new File(path);
      // Each path element is its own root, and the root is only used in duplicate warnings.
      findLibraries(dir, dir);
    }
  }
  
  public static Libraries newInstance()
  {
    return new Libraries();
  }

  /**
   * Recursively searches for libraries under the given directory.
   * Warns if it finds more than one library with the same name.
   *
   * @param dir directory to start searching in
   * @param root the description of root directory under which we should search
   *             used in the error message.
   */
  private void findLibraries(File dir, File root)
  {
    assert dir != null;
    assert root != null;
    
    if (!dir.isDirectory())
    {
      // An empty element, as split from "a::b", is skipped without a warning.
      if (!"".equals(dir.getPath().trim()))
      {
        System.out.println("WARNING: LB_LIBRARY_PATH element '" + dir +
                           "' is not a directory");
      }
      return;
    }
    
    File summaryFile = new File(dir, ProjectSummary.SUMMARY_FILE_NAME);
    if (summaryFile.exists())
    {
      FileInputStream inStream = null;
      try
      {
        inStream = new FileInputStream(summaryFile);
        Option<String> optName = ProjectSummary.readName(inStream);
        if (optName.isSome())
        {
          String name = optName.unwrap();

          Optional<LibraryLocation> optLoc = _libraryMap.get(name);
          if (optLoc.isPresent())
          {
            LibraryLocation loc = optLoc.get();
            // Reaching the same directory again, for example through nested path elements, is not
            // reported. Only a different absolute directory with the same name is reported.
            if (!loc.dir.getAbsoluteFile().toPath().normalize().equals(dir.getAbsoluteFile().toPath().normalize()))
            {
              System.out.println(
                  "WARNING: more than one library named " + name +
                  " encountered.  First in '" + loc.dir.toString() +
                  "' found while searching under '" + loc.root.toString() +
                  "', this one in '" + dir + "'" +
                  " found while searching under '" + root.toString() + "'");
            }
          }
          else
          {
            _libraryMap = _libraryMap.add(name, new LibraryLocation(dir, root));
          }
        }
        else
        {
          System.out.println("WARNING: ignored summary file because it is " +
                             "missing a name field: " +
                             summaryFile.getAbsolutePath());
        }
      }
      catch (FileNotFoundException e)
      {
        System.out.println("WARNING: ignored summary file because it could " +
                           "not be opened: " +
                           summaryFile.getAbsolutePath());
      }
      catch (IOException ioe)
      {
        System.out.println("WARNING: ignored summary file because it could " +
                           "not be read: " +
                           summaryFile.getAbsolutePath());
      }
      catch (ProjectSummary.InvalidSummaryException e)
      {
        System.out.println("WARNING: ignored summary file because it is " +
                           "invalid: " +
                           summaryFile.getAbsolutePath());
      }
      finally
      {
        try
        {
          if (inStream != null)
          {
            inStream.close();
          }
        }
        catch (IOException e)
        {
        }
      }
    }

    // The scan continues below a found library, so nested libraries are registered too.
    if (dir.canRead())
    {
      // recursive search for more libraries
      File[] subdirs = dir.listFiles();
      for (File f : subdirs)
      {
        if (f.isDirectory())
        {
          findLibraries(f, root); // recurse
        }
      }
    }
  }

  /**
   * @return the path under which to search for libraries
   */
  public List<String> getLibraryDirPaths()
  {
    // the search order is:
    // 1) command line arg
    // 2) LB_LIBRARY_PATH
    // 3) standard blox path

    // here the precedence of #1 over #2 is assumed
    String commandlineLibPath = CompilerOptions.getCommandlineLibPath();

    String libraryPathStr = null;

    // A whitespace-only command line path is ignored, so LB_LIBRARY_PATH applies.
    if (commandlineLibPath != null && commandlineLibPath.trim().length() > 0)
      libraryPathStr = commandlineLibPath;
    else if (LB_LIBRARY_PATH != null)
      libraryPathStr = LB_LIBRARY_PATH;

    if (libraryPathStr != null && libraryPathStr.length() > 0)
    {
      // The default path is always appended last. For example, "a:b" on Unix gives ["a", "b",
      // default].
      libraryPathStr += File.pathSeparator + _defaultLibraryPath;
    }
    else
    {
      libraryPathStr = _defaultLibraryPath;
    }

    return Arrays.asList(libraryPathStr.split(File.pathSeparator));
  }

  /**
   * Returns the library directory that corresponds to the input library name.
   */
  public Option<File> findLibraryDirFile(String libraryName)
  {
    Optional<LibraryLocation> optLoc = _libraryMap.get(libraryName);
    if (!optLoc.isPresent())
    {
      return Option.none();
    }
    return Option.some(optLoc.get().dir);
  }

  // This uses the edit distance (at most 4) as an approximate match.
  public Collection<String> findApproxLibraryName(String libraryName) 
  {
    // Matches are grouped by edit distance. The set merges the groups, keeps each name once and
    // keeps the order in which the map returns them.
    Map<Integer, Map<String, LibraryLocation>> results = 
      _libraryMap.get(libraryName, 4);
    Set<String> libraries = new LinkedHashSet<String>();
    for (Map.Entry<Integer, Map<String, LibraryLocation>> entry : results.entrySet())
    {
      libraries.addAll(entry.getValue().keySet());
    }
    return libraries;
  }

  public BKTreeMap<String, LibraryLocation> getLibraries()
  {
    return _libraryMap;
  }
}
