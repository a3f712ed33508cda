/*
 * Helpers for resolving file paths against a base directory, turning a colon-separated path list
 * into absolute paths joined by the platform separator, and creating a uniquely named directory.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.Function1;
import com.dalbelix.datastructure.Lists;
import com.dalbelix.datastructure.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Files {

  /**
   * Construct a path.  If path is relative, then the result is based on the base
   * parameter.  Otherwise, path is used directly.
   */
  public 
  static 
  File mkFileAt(File base, String path) {
    assert (base != null);
    assert (path != null);
    File p = new File(path);
    if (p.isAbsolute())
      // path is absolute - base not needed
      return p;
    else 
      // path is relative - base is needed
      return new File(base.getPath(), path);
  }

  public 
  static 
  File mkFileAt(File base, File path) {
    assert path != null;
    return mkFileAt(base, path.getPath());
  }

  public static List<String> parsePaths(String paths, char separator) {
		assert (paths != null);
		// Any backslash is rejected outright, since the list is split without escape handling.
		if (paths.contains("\\"))
			throw new RuntimeException("Strings.parsePaths does not handle escape characters.");
	  // String.split treats the separator as a regular expression and drops trailing empty
	  // entries, so "a:b::" yields [a, b].
	  return Collections.unmodifiableList(
	      Arrays.asList(paths.split(Character.toString(separator))));
  }

  /**
   * Example: base /work and "lib:/opt/x" give "/work/lib" and "/opt/x" joined by
   * File.pathSeparator.
   */
  public static String relativeToAbsolutePaths(final File base, String paths) {
		List<String> relPaths = parsePaths(paths, ':');
		List<String> absPaths = Lists.map(relPaths, new Function1<String,String>() {
			@Override
			public String apply(String x) {
				return Files.mkFileAt(base, x).getAbsolutePath();
			}});
    return Strings.join(absPaths, File.pathSeparator);
  }

	private static Random rand = new java.util.Random();
		/**
		 * Appends a random integer to the prefix and retries up to 10 times while mkdirs returns
		 * false, for instance because the name already exists; then throws IOException.
		 */
		public static File mkTempDirs(String dirNamePrefix) throws IOException {
			final int TRIES = 10;
			File dir = null;
			boolean done = false;
			for (int i = 0; (i < TRIES) && !done; i++) {
				dir = new File(dirNamePrefix + "." + Integer.toString(rand.nextInt()));
				done = dir.mkdirs();
			}

			if (done)
				return dir;
			else
				throw new IOException("Could not create directory based on " + dirNamePrefix);
		}

}
