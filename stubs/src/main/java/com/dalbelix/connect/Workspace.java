// Stand-in for the maker's support library (com.dalbelix.connect).
package com.dalbelix.connect;

/**
 * A workspace that can be read and destroyed.
 */
public abstract class Workspace implements WorkspaceReader {
  /**
   * Deletes the workspace.
   */
  public abstract void destroy() throws WorkspaceReader.Exception;
}
