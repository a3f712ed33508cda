/*
 * Static helpers for workspace readers: one builds a random path for a throwaway workspace under a
 * per-user directory in the system temp directory, and the other returns a reader that carries
 * only a version number and has no predicates. The empty reader's getWorkspacePath turns a fresh
 * random path into a new directory on each call, throwing if that directory cannot be created.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.VersionNumber;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.connect.WorkspaceReader;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

public final class WorkspaceReaders {
  /**
   * Only static members are used, so no instances are made.
   */
  private WorkspaceReaders() {
    // no - op
  }

  public static String tempWorkspaceName() {
    Random randomNumbers = new Random();
    String tmpDir = System.getProperty("java.io.tmpdir");

    tmpDir +=  File.separator + "moreblox_tmpdirs_" +
      System.getProperty("user.name");
    File fDir = new File(tmpDir);

    // Creates only the per-user directory, one level deep, and only when it is missing; the temp
    // directory itself must already exist.
    if (!fDir.exists() && !fDir.mkdir()) {
      throw new Error("Could not create directory named '" + tmpDir + "'");
    }

    // The path is only built here, not created; nextInt can be negative, so the name may contain a
    // minus sign.
    String wsName = tmpDir + File.separator + "ws" + randomNumbers.nextInt();
    return wsName;
  }

  public static WorkspaceReader empty(VersionNumber version) {
    assert version != null;

    // Each call returns a new reader, not a shared one.
    return EmptyWorkspaceReader.getInstance(version);
  }

  private static final class EmptyWorkspaceReader implements WorkspaceReader {
    /**
     * Only close changes this flag; getPredicates and getWorkspacePath ignore it.
     */
    private boolean _open = true;
    final private VersionNumber _version;

    private EmptyWorkspaceReader(final VersionNumber version) {
      assert version != null;

      _version = version;
    }

    public static EmptyWorkspaceReader getInstance(final VersionNumber version) {
      assert version != null;

      return new EmptyWorkspaceReader(version);
    }

    public VersionNumber getVersion() throws WorkspaceReader.Exception {
      return _version;
    }

    @Override
    public Map<String, CommonProto.PredicateInfo> getPredicates(
      Collection<String> names
    )
      throws WorkspaceReader.Exception
    {
      assert names != null;

      // Every lookup returns an empty map, whatever names are asked for.
      return Collections.emptyMap();
    }

    public Optional<File> getWorkspacePath() throws WorkspaceReader.Exception {
      /*
       * The workspace corresponding to this workspace reader
       * has the version number but is empty. Return a freshly
       * created empty directory.
       */
      File tmpDir = new File(WorkspaceReaders.tempWorkspaceName());
      // mkdir fails if the random name already exists, so a collision surfaces as this exception
      // rather than reusing a directory.
      if (!tmpDir.mkdir()) {
        throw new InternalCompilerException("Could not create directory " +
                "named '" + tmpDir + "'");
      }
      return Optional.of(tmpDir);
    }

    public boolean isOpen() {
      return _open;
    }

    @Override
    public void close() throws WorkspaceReader.Exception {
      _open = false;
    }
  }
}
