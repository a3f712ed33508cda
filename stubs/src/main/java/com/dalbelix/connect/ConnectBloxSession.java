// Stand-in for the maker's support library (com.dalbelix.connect).
package com.dalbelix.connect;

import com.dalbelix.common.ProtoBufSession;

/**
 * A session with a ConnectBlox server.
 */
public abstract class ConnectBloxSession<Req, Resp> extends ProtoBufSession<Req, Resp> {
}
