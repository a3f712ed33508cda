package com.dalbelix.compiler;

import com.dalbelix.connect.WorkspaceReader;
import com.dalbelix.datastructure.Option;

/**
 * A base class for a WorkspaceReaderSet that provides basic functionality
 * for managing workspace readers by level.
 */
public abstract class WorkspaceReaderSet {

  protected boolean initialized = false;

  /**
   * the maximum level in the branch tree that we have a reader for.
   */
  protected int _maxLevel = 0;

  /**
   * an array of workspace readers in ascending order starting at 0.
   * missing levels have null in the corresponding position.
   */
  protected WorkspaceReader[] _workspaceReaders;

  /**
   * Produces an empty array of workspace readers to be used in a
   * subclass. Each element in the array is null.
   * @param maxLevel the maximum level in the branch tree for which there is a reader
   */
  public void initializeWithLevel(int maxLevel) {
    assert maxLevel >= 0;

    // Repeat calls are ignored, so the first maxLevel wins. initializeWithWorkspaceReaders does
    // not check this flag and overwrites the array.
    if (initialized) {
      return;
    }

    _maxLevel = maxLevel;
    // Slots 0 through maxLevel inclusive, all null, so every level reports None until a subclass
    // fills it.
    _workspaceReaders = new WorkspaceReader[_maxLevel + 1];
    initialized = true;
  }

  /**
   * Sets the maximum level of the branch tree and sets those readers that
   * are given. Note that the new WSReaderSet can have readers only up to a 
   * limited level. levels with no corresponding WSReader are deemed irrelevant
   * to code compilation
   * 
   * @param readers readers in increasing order from level 1.
   */
  public void initializeWithWorkspaceReaders(WorkspaceReader... readers) {
    assert readers != null;

    _maxLevel = readers.length;

    // level 0 is left without a reader
    _workspaceReaders = new WorkspaceReader[_maxLevel + 1];

    // readers[i-1] goes to level i. For example, two readers fill levels 1 and 2 in an array of
    // length 3.
    for (int i = 1; i <= _maxLevel; i++) {
      _workspaceReaders[i] = readers[i-1];
    }
    initialized = true;
  }

  /**
   * Returns the workspace reader for the specified level if it has one.
   * Returns None for levels having null readers.
   * @param level of the branch tree
   * @return the workspace reader
   */
  public Option<WorkspaceReader> getWorkspaceReaderForLevel(final int level) {
    assert level >= 0;
    assert initialized : this.getClass().toString();

    // The range check repeats the assert so that an out-of-range level still yields None when
    // assertions are disabled.
    if (level >= 0 && level <= _maxLevel && _workspaceReaders[level] != null) {
      return Option.some(_workspaceReaders[level]);
    }
    return Option.none();
  }

  /**
   * closes all the open workspace readers if there is any
   */
  public void shutdownWorkspaceReaders() {
    if (_workspaceReaders != null) {
      for (int i = 0; i <= _maxLevel; i++) {
        if (_workspaceReaders[i] != null) {
          try {
            // A failed close is swallowed so that every remaining reader still gets closed. The
            // array and the initialized flag stay as they are.
            _workspaceReaders[i].close();
            // consider the workspace closed
            // in any case at this point
          } catch (WorkspaceReader.Exception e) { }
        }
      }
    }
  }
}
