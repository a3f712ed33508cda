// Stand-in for the maker's support library (com.dalbelix.connect).
package com.dalbelix.connect;

import com.dalbelix.common.protocol.CommonProto;

import java.util.Collection;
import java.util.Map;

/**
 * Read access to the predicates of a workspace.
 */
public interface WorkspaceReader {
  /**
   * Kinds of reader failure.
   */
  enum ReaderErrorSort {
    /** The reader has been closed. */
    NOT_OPEN,
    /** The workspace version is missing or invalid. */
    VERSION
  }

  /**
   * A failure of a workspace reader.
   */
  class Exception extends java.lang.Exception {
    public Exception(ReaderErrorSort sort) {
      super(sort.toString());
    }

    public Exception(ReaderErrorSort sort, String message) {
      super(message);
    }
  }

  /**
   * @return the info of the named predicates that exist, keyed by qualified name.
   */
  Map<String, CommonProto.PredicateInfo> getPredicates(Collection<String> names) throws Exception;

  void close() throws Exception;
}
