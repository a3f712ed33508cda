package com.dalbelix.compiler.util;

import com.google.common.base.Joiner;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Systems;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.Stack;
import java.util.regex.Pattern;

public final class FileUtils {
  public static final Charset UTF8 = Charset.forName("UTF-8");
  private FileUtils() {}
  
  /**
   * Reads in a given file.
   *
   * @param path  the path to the file to be read
   *
   * @returns the contents of the file
   *
   * @precondition path != null
   */
  public static String read(File path)
  throws IOException {
    assert(path != null);
    // The reader overload closes the stream once everything has been read.
    return read(new BufferedReader(
        new InputStreamReader(new FileInputStream(path), UTF8)));
  }

  /**
   * Reads stdin.
   * @returns the contents of stdin
   */
  public static String readStdIn() throws IOException {
    return read(new BufferedReader(new InputStreamReader(System.in, UTF8)));
  }


  /** Computes the MD5 hex string of the given file.
   *
   * @precondition file != null
   */
  public static Option<String> md5(File file)
  {
    assert file != null;

    FileInputStream inStream = null;
    try {
      inStream = new FileInputStream(file);
      int numRead = 0;
      byte[] bytes = new byte[1024];
      MessageDigest md5Digest;

      try {
        md5Digest = java.security.MessageDigest.getInstance("MD5");
      }
      catch (NoSuchAlgorithmException nsae) {
        throw new InternalCompilerException("Could not obtain MD5 digest implementation");
      }

      // Reads until end of file. A -1 at end of file is never passed to
      // update.
      do {
        numRead = inStream.read(bytes, 0, 1024);
        if (numRead >= 0) {
          md5Digest.update(bytes, 0, numRead);
        }
      } while (numRead != -1);

      // Read failures yield none instead of an exception. Only a missing MD5 provider throws.
      return Option.some(Strings.hexFromBytes(md5Digest.digest()));
    }
    catch (FileNotFoundException fne) {
      // if file somehow disappears or permissions aren't available
      return Option.none();
    }
    catch (IOException fne) {
      // if file somehow disappears or permissions aren't available
      System.out.println(fne.getMessage());
      return Option.none();
    }
    finally {
      if (inStream != null) {
        try {
          inStream.close();
        }
        catch (IOException ioe) {
          // don't care
        }
      }
    }
  }

  /**
   * Reads the given input.
   *
   *Returns the contents of the file as a String. Closes the reader.
   *@param reader a Reader to read
   *@return the contents of the file
   *@throws IOException
   *
   * @precondition reader != null
   */
  public static String read(Reader reader)
  throws IOException {
    assert(reader != null);
    StringBuilder result = new StringBuilder(1000);
    char[] buffer = new char[1024];

    int count = 0;
    try {
      while((count = reader.read(buffer)) != -1) {
        result.append(buffer, 0, count);
      }
    } finally {
      // Closes the caller's reader, whether or not reading completed without an exception.
      reader.close();
    }

    return result.toString();
  }

  /**
   * Normalizes the given path to standard Unix style paths. If on windows the
   * path should instead be separated by backslash delimiters.
   */
  public static String normalizePath(String path) {
    // on windows the backslash separator has to be escaped for the regex
    String sepRegex = File.separatorChar == '\\' ? "\\\\" : File.separator;

    // On Windows the separator is a backslash, which must be escaped in the regex.
    String[] parts = path.split(sepRegex);
    // Empty parts from leading or doubled separators drop out, as do ".". For example,
    // "/a/./b//../c" becomes "/a/c".
    String[] norm = normalizeFileParts(parts);
    String result = Joiner.on(File.separator).join(norm);

    // Splitting loses the leading separator of an absolute path, so it is restored here.
    if(path.startsWith(File.separator)) {
      return File.separator + result;
    } else {
      return result;
    }
  }

  /**
   * ".." cancels the part before it. Unmatched ".." parts are kept, e.g. ["..", "a", ".."] gives
   * [".."].
   */
  public static String[] normalizeFileParts(String[] parts) {
    LinkedList<String> resultList = new LinkedList<String>();

    for(int i = 0; i < parts.length; i++) {
      String part = parts[i];

      if(part.equals(".") || part.isEmpty()) {
        continue;
      }
      else if(part.equals("..")) {
        if(resultList.isEmpty() || resultList.getLast().equals("..")) {
          resultList.add("..");
        } else {
          resultList.removeLast();
        }
      } else {
        resultList.add(parts[i]);
      }
    }

    String[] resultArr = new String[resultList.size()];
    return resultList.toArray(resultArr);
  }

  public static String getTrivialPath() {
    return ".";
  }
  
  /**
   * Produce an "equivalent" path of target relative to base.  If base and 
   * target are the same, getTrivialPath() is returned.  Otherwise, there is
   * a loss of information from the base path.  So if a path is absolute
   * and we want it as a relative path from the user's perspective
   * target should always be the absolute path.
   */
  public static String getRelativePath(String targetPath, String basePath, boolean dotPrefix) {
    assert(targetPath != null);
    assert(basePath != null);
    String pathSeparator = File.separator;
    
    // paths as relative is only coded for Unix-like OSs right now.
    if(!Systems.isUnix()) {
      throw new IllegalStateException("Only unix-like os's supported");
    }

    // Both paths must be absolute, so component matching starts at the root.
    if (!basePath.startsWith(pathSeparator)) {
      throw new IllegalArgumentException(basePath+" doesn't look like an absolute path") ;
    }
    
    if (!targetPath.startsWith(pathSeparator)) {
      throw new IllegalArgumentException(targetPath+" doesn't look like an absolute path") ;
    }    
    
    String[] baseRaw = basePath.split(Pattern.quote(pathSeparator),0);
    String[] targetRaw = targetPath.split(Pattern.quote(pathSeparator),0);
    
    String base[] = normalizeFileParts(baseRaw);
    String target[] = normalizeFileParts(targetRaw);

    /* 
     * Figure out where paths diverge
     */
    int commonIndex = 0;
    // Example: base /a/b/c and target /a/d give commonIndex 1 and two steps up, so the result is
    // "../../d".
    for (int i = 0; i < target.length && i < base.length; i++) {
      if (target[i].equals(base[i])) {
        commonIndex++;
      } else {
        break ;
      }
    }

    assert(commonIndex <= base.length);
    
    /* Check if the output path should always start with ./ */
    boolean pathWillContainDotDot = commonIndex < base.length;
    boolean pathIsTrivial = commonIndex == base.length && commonIndex == target.length ;
    if (pathIsTrivial) {
      return getTrivialPath(); 
    }
    
    /*
     * Build up the relative path with a series of '../'s until we have some 
     * way to just move forward on the target path.
     */
    StringBuilder relative = new StringBuilder();
    
    if (dotPrefix && !pathWillContainDotDot) {
      relative.append(".");
      relative.append(pathSeparator);
    }
    
    // When target is an ancestor of base, the result ends with a separator, e.g. "../".
    int numDirsUp = base.length - commonIndex ;
    for (int i = 1; i <= numDirsUp; i++) {
      relative.append("..");
      relative.append(pathSeparator);
    }
    
    /*
     * Once we can just move forward, do so by copying the relative
     * path left over from base
     */
    for (int i = commonIndex; i < target.length; i++) {
      if (i > commonIndex) {
        relative.append(pathSeparator);
      }
      relative.append(target[i]);
    }
    
    return relative.toString() ;
  }

  // Returns true if directory a is an ancestor of p.  a is an ancestor of p
  // if a is a part of the absolute path of p.  For example /tmp/foo
  // is an ancestor of /tmp/foo/bar/baz.  However, /tmp/fo is not an
  // ancestor of /tmp/foo
  public static boolean isAncestorOf(String a, String p) {
    assert a != null;
    assert p != null;

    if (!(new File(a).isAbsolute())) {
      throw new IllegalArgumentException(a+"is not an absolute path.") ;
    }

    if (!(new File(p).isAbsolute())) {
      throw new IllegalArgumentException(p+"is not an absolute path.") ;
    }

    // With dotPrefix, descendants start with "./" and an equal path gives ".", so only paths that
    // must go up start with "..". Equal paths count as ancestors.
    return !getRelativePath(p, a, true).startsWith("..");
  }

  // requires that d1,d2 \in {a[0],a[1],...,a[n-1]} where the a[i] are
  // ancestors of f and n > 0.  Returns the ancestor a[i] of f that is
  // furthest from f (i.e., the ancestor a[i] for which the string
  // a[i] is shortest).  Called 'tightest' because this is the ancestor
  // that corresponds to the ancestor directory that is toughest to
  // reach from f (i.e., this is the ancestor that requires walking up
  // the directory tree the furthest.)
  public static String tightestAncestor(String f, String d1, String d2) {
    assert f != null;
    assert d1 != null;
    assert d2 != null;

    boolean d1_ancestor = isAncestorOf(d1,f);
    boolean d2_ancestor = isAncestorOf(d2,f);

    if (!d1_ancestor && !d2_ancestor) {
      throw new IllegalArgumentException("Neither "+d1+" nor "+d2+
                                         " is an ancestor of "+f);
    }

    if (d1_ancestor && !d2_ancestor) {
      return d1;
    } else if (!d1_ancestor && d2_ancestor) {
      return d2;
    } else {
      // both are ancestors
      if (isAncestorOf(d1,d2)) {
        return d1;
      } else if (isAncestorOf(d2,d1)) {
        return d2;
      } else {
        throw new InternalCompilerException("Impossible");
      }
    }
  }

  // Takes a source file (src) with absolute path P/f where P is the
  // project directory, and returns an absolute path corresponding to
  // file P'/f, where P' is the project output directory.  If multiple
  // source parent directories are given then it uses the project
  // output directory that corresponds to the immediate ancestor
  // directory of src.
  //
  // @precondition src is absolute
  // @precondition src/srcParentDir is in the same filesystem.
  public static File outputFileOf(File src,
                                  File projDir,
                                  File outDir,
                                  String outFileBaseName) {
    assert src != null;
    assert projDir != null;
    assert outDir != null;
    assert outFileBaseName != null;
    assert outFileBaseName.length() > 0;

    assert src.isAbsolute(); assert projDir.isAbsolute(); assert outDir.isAbsolute();

    // Example: projDir /p, outDir /p/out and src /p/x/f give /p/out/x/<outFileBaseName>. A source
    // directly in /p gives /p/out/./<outFileBaseName>.
    String ancestor = tightestAncestor(
        src.getParentFile().getAbsolutePath(),
        projDir.getAbsolutePath(),
        outDir.getAbsolutePath());
    String relativePath = getRelativePath(src.getParentFile().getAbsolutePath(), ancestor, false);
    return new File(new File(outDir,relativePath), outFileBaseName);    
  }

  /**
   * Copies a file from src to dest, checking for aliasing.
   *
   * @param src The source File
   * @param dest The destination File
   * @pre src and dest are non-null
   */
  public static void copyFileIfDifferentPaths(File src, File dest) throws IOException {
    assert(src!=null);
    assert(dest!=null);
    
    // Canonical paths resolve symlinks and "..", so copying a file onto itself is skipped.
    // Canonicalization can itself throw IOException.
    if (!src.getCanonicalPath().equals(dest.getCanonicalPath())) {
      org.apache.commons.io.FileUtils.copyFile(src, dest);
    }
  }

  /*
   * Analagous to Java's File.mkdir, except we create all directory components.
   */
  public static boolean createDirectory(File file) {
    Stack<File> directoriesToCreate = new Stack<>();

    File parentFile = file.getAbsoluteFile();
    // Walks up to the first existing ancestor, then creates directories top-down. It stops at the
    // first failure and leaves the directories already made. An existing path returns true.
    while(!parentFile.exists()) {
      directoriesToCreate.push(parentFile);
      parentFile = parentFile.getParentFile();
    }

    while(!directoriesToCreate.empty()) {
      File dir = directoriesToCreate.pop();
      if(!dir.mkdir()) {
        return false;
      }
    }

    return true;
  }

  public static boolean deleteFile(File dir) {
    // Children are deleted first so the directory is empty before its own delete. Failures on
    // children are ignored, and only the final delete is reported. isDirectory follows symbolic
    // links, so a link to a directory has its target's contents deleted.
    if( dir.isDirectory() ) {
      File[] files = dir.listFiles();
      // listFiles returns null if the directory cannot be read
      if( files != null ) {
        for(int i = 0; i < files.length; i++) {
          deleteFile( files[i] );
        }
      }
    }

    return dir.delete();
  }
}
