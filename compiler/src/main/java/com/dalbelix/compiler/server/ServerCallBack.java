/*
 * Lets the compiler service send a request back to the client over the connection's own streams
 * and block until the client's single framed reply arrives.
 */
package com.dalbelix.compiler.server;

import com.dalbelix.compiler.BloxCompilerServiceCallBack;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.ProtoBuf.MessageContainer;
import com.dalbelix.datastructure.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ServerCallBack 
  implements BloxCompilerServiceCallBack
{
  private final InputStream _istream;
  private final OutputStream _ostream;

  public ServerCallBack(InputStream istream, OutputStream ostream)
  {
    assert(istream != null);
    assert(ostream != null);

    _istream = istream;
    _ostream = ostream;
  }

  public MessageContainer run(MessageContainer request)
  {
    assert(request != null);

    try {
      DelimitedMessageProtocol.send(_ostream, request);

      Option<MessageContainer> optResponse = DelimitedMessageProtocol.receive(_istream);

      // If the client closes the stream instead of replying, there is no answer to return, so the
      // call fails with an InternalCompilerException.
      if (optResponse.isSome())
        return optResponse.unwrap();
      else
        throw new InternalCompilerException(
            "No response received for request!");
    } catch (IOException exc) {
      // I/O failures are rethrown unchecked; inside ServerConnection's loop they reach its catch,
      // and the connection is closed.
      throw new RuntimeException(exc);
    }
  }
}
