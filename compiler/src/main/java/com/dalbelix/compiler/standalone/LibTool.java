/*
 * A command-line tool that parses its options with JCommander, resolves libraries through
 * Libraries, and prints where each library was found. With no names given, it lists every entry in
 * the resolved map. With names given, it prints each library that is found and suggests near
 * matches for each one that is missing. The exit code is 0 unless a named library is missing, so
 * -q lets a script test for a library by its exit status alone. --dependencies also reads each
 * library's summary file and prints the dependency names.
 */
package com.dalbelix.compiler.standalone;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.google.common.base.Joiner;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.ProjectSummary;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.util.Libraries;
import com.dalbelix.datastructure.BKTreeMap;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple tool that lists the result of library resolution with the same logic
 * used by the compiler.  By default, lists all libraries but when provided
 * arguments, only lists those specific libraries.
 *
 */
public class LibTool
{
  /**
   * JCommander fills these fields from their annotations. Arguments that are not options are
   * collected into _libraries.
   */
  private static final class Parameters
  {
    @Parameter(description="libraries")
    private List<String> _libraries = new ArrayList<String>();

    @Parameter(names="--dependencies", 
               description="Display library dependencies.")
    private boolean _deps = false;

    @Parameter(names= {"-h", "--help", "-help"}, 
               description="Display the usage information and exit.")    
    private boolean _usage = false;

    @Parameter(names="-libPath", 
               description="Library path to search")
    private String _libPath = null;    

    @Parameter(names={"-q", "--quiet"}, 
               description="Do not display any information. Used when simply querying the exit code.")
    private boolean _quiet = false;
  }

  public static void printLibInfo(Parameters params,
                                  String name,
                                  Libraries.LibraryLocation libloc)
  {
    assert name != null;
    assert libloc != null;
    // In quiet mode nothing is printed, and that includes errors from reading the summary file.
    if (!params._quiet) {
      System.out.println(" Library '" + name +"'");
      System.out.println("   located in " + libloc.dir);
      System.out.println("   found under " + libloc.root);
      if (params._deps) {
        try {
          // When the read returns none, a version mismatch is reported. Read failures are printed
          // in place rather than thrown, so one bad summary does not stop the listing of the other
          // libraries.
          Option<ProtoBuf.ProjectSummary> summary =
            ProjectSummary.read(new File(libloc.dir,
                                         ProjectSummary.SUMMARY_FILE_NAME));
          if (summary.isSome()) {
            System.out.print("   dependencies: ");
            for (ProtoBuf.LibraryInfo info : summary.unwrap().getLibraryList()) {
              System.out.print("\"" + info.getName() + "\" ");
            }
            System.out.println("");
          }
          else {
            System.out.println("   *SUMMARY VERSION DOESN'T MATCH*");
          }
        }
        catch (ProjectSummary.InvalidSummaryException ise) {
          System.out.println("   *INVALID SUMMARY FILE: " +
                             ise.getLocalizedMessage() + "*");
        }
        catch (IOException ioe) {
          System.out.println("   *ERROR READING SUMMARY FILE: " +
                             ioe.getLocalizedMessage() + "*");
        }
      }
    }
  }
  
  public static void printApprox(Parameters params, String name,
                                 BKTreeMap<String, Libraries.LibraryLocation> map)
  {
    assert name != null;
    assert map != null;
    if (!params._quiet) {
      // The lookup collects entries within a bound of 4 from the name, grouped under integer keys.
      // The names are flattened into a LinkedHashSet, which drops duplicates and keeps the order
      // in which the result map is iterated.
      Map<Integer, Map<String, Libraries.LibraryLocation>> results = map.get(name, 4);
      Set<String> libraries = new LinkedHashSet<String>();
      for (Map.Entry<Integer, Map<String, Libraries.LibraryLocation>> entry :
           results.entrySet()) {
        libraries.addAll(entry.getValue().keySet());
      }
      System.out.println(" Could not find library '" + name + "'");
      // If nothing lies within the bound, only the "Could not find" line is printed.
      if (!libraries.isEmpty()) {
        System.out.println("   possible matches: " +
                           Joiner.on(", ").join(libraries));
      }
    }
  }
  
  public static void main(String[] args) {

    // This runs first, before the library path is set on CompilerOptions below.
    CompilerOptions.initialize();
    
    assert args != null;
    final Parameters params = new Parameters();
    final JCommander jc = new JCommander(params);
    jc.setProgramName("bloxlibraries");
    try {
      jc.parse(args);
      // Help prints the usage text and exits with 0 before any other option is checked.
      if (params._usage) {
        jc.usage();
        System.exit(0);
      }
    }
    catch (ParameterException pe) {
      System.err.println("Failed to parse command line arguments: " +
                         pe.getLocalizedMessage());
      System.exit(1);
    }
    // Handle case of quiet specified with another argument that implies
    // output.
    if ((params._deps) &&
        (params._quiet)) {
      System.err.println("--dependencies and --quiet arguments are not compatible.");
      System.exit(1);
    }

    // The path is applied before the Libraries instance is created, which is where the library map
    // below comes from.
    if (params._libPath != null) {
      CompilerOptions.setCommandlineLibPath(params._libPath);
    }
    
    int exitCode = 0;
    final Libraries libraries = Libraries.newInstance();
    final BKTreeMap<String, Libraries.LibraryLocation> map = libraries.getLibraries();
    if (params._libraries.isEmpty()) {
      if (!params._quiet) {
        System.out.println("Library search locations: " + 
                           Strings.listConjEnglish(libraries.getLibraryDirPaths()));
        System.out.println("Libraries in use: ");
      }
      // In quiet mode this loop still runs but prints nothing, and the exit code stays 0.
      for (Map.Entry<String, Libraries.LibraryLocation> entry : map) {
        printLibInfo(params, entry.getKey(), entry.getValue());
      }
    }
    else {
      for (String libname : params._libraries) {
        // containsKey is checked first, so the get() call that follows has a value to unwrap. For
        // example, asking for "a" and "b" when only "a" exists prints a, prints suggestions for b,
        // and exits with 1.
        if (map.containsKey(libname)) {
          printLibInfo(params, libname, map.get(libname).get());
        }
        else {
          printApprox(params, libname, map);
          exitCode = 1;
        }
      }
    }
    // Every named library is processed before the exit, so one missing library does not hide the
    // results for the rest.
    System.exit(exitCode);
  }
}
