// Stand-in for the maker's support library (com.dalbelix.common).
package com.dalbelix.common;

/**
 * A session that exchanges protobuf requests of type Req for responses of type Resp.
 */
public abstract class ProtoBufSession<Req, Resp> {
  /**
   * A failure of the session.
   */
  public static class Exception extends java.lang.Exception {
    public Exception(String message) {
      super(message);
    }
  }

  public abstract void close() throws Exception;
}
