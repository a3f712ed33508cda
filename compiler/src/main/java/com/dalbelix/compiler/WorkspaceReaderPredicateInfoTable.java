/*
 * Answers predicate-info lookups by picking the workspace reader that a WorkspaceReaderSet holds
 * for the requested level and asking it for the named predicates. Instances come only from
 * newInstance, and the reader set must already be initialized, because getWorkspaceReaderForLevel
 * asserts that.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.connect.WorkspaceReader;
import com.dalbelix.datastructure.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A PredicateInfoTable that uses a WorkspaceReaderSet in the background
 * to resolve predicates.
 *
 */
public class WorkspaceReaderPredicateInfoTable implements PredicateInfoTable {

  private final WorkspaceReaderSet _wsReaders;

  private WorkspaceReaderPredicateInfoTable(WorkspaceReaderSet wsReaders) {
    assert wsReaders != null;

    _wsReaders = wsReaders;
  }

  public
  static WorkspaceReaderPredicateInfoTable
  newInstance(WorkspaceReaderSet wsReaders) {
    assert wsReaders != null;
    return new WorkspaceReaderPredicateInfoTable(wsReaders);
  }

  @Override
  public Map<String, CommonProto.PredicateInfo> lookupNames(
    Collection<String> names, int level) {

    Option<WorkspaceReader> optReader = _wsReaders.getWorkspaceReaderForLevel(level);

    // A level with no reader, including one above the set's maximum level, yields an empty map
    // rather than an error.
    if (optReader.isSome()) {
      WorkspaceReader wsReader = optReader.unwrap();
      try {
        return wsReader.getPredicates(names);
      } catch (WorkspaceReader.Exception wsre) {
        // The checked reader exception is rethrown unchecked, carrying only its message.
        throw new RuntimeException(wsre.getMessage());
      }
    } else {
      return Collections.emptyMap();
    }
  }
}
