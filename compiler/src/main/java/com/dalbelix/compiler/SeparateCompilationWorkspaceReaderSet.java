package com.dalbelix.compiler;

import com.dalbelix.common.VersionNumber;
import com.dalbelix.connect.WorkspaceReader;

/**
 * A {@link WorkspaceReaderSet} that retrieves only dummy {@link WorkspaceReader}s.
 * 
 */
public class SeparateCompilationWorkspaceReaderSet extends WorkspaceReaderSet {

  /**
   * Creates a new instance with one dummy {@link WorkspaceReader} with the given version.
   * 
   * @param maxLevel the maximum level of endorsement to consider.
   * @param version
   *          the version to use for the dummy {@link WorkspaceReader} at level 0 (other levels can only have empty
   *          workspaces in the context of separate compilation).
   */
  public SeparateCompilationWorkspaceReaderSet(int maxLevel, VersionNumber version) {
    assert maxLevel >= 0;
    assert version != null;

    _maxLevel = maxLevel;
    // One slot per level from 0 to maxLevel; for example, maxLevel 2 gives 3 slots.
    _workspaceReaders = new WorkspaceReader[maxLevel + 1];
    // Only level 0 gets a reader here; slots 1 to maxLevel stay null.
    _workspaceReaders[0] = WorkspaceReaders.empty(version);

    // Set last, after the reader array is filled.
    initialized = true;
  }

}
