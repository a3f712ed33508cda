// Stand-in for the maker's support library (com.dalbelix.connect).
package com.dalbelix.connect;

/**
 * Message types of the ConnectBlox protocol.
 */
public final class ConnectBlox {
  private ConnectBlox() {}

  /** A request to the server. */
  public static final class Request {}

  /** A response from the server. */
  public static final class Response {}
}
