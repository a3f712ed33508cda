/*
 * Frames protobuf MessageContainer values on a byte stream as a 4-byte big-endian length followed
 * by the serialized message. send writes one frame, and receive reads one, returning none when the
 * stream ends cleanly before a frame starts.
 */
package com.dalbelix.compiler.server;

import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;
import com.dalbelix.common.Streams;
import com.dalbelix.compiler.ProtoBuf.MessageContainer;
import com.dalbelix.datastructure.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DelimitedMessageProtocol
{
  public static Option<MessageContainer> receive(InputStream istream) 
    throws IOException
  {
    assert(istream != null);

    byte[] bytes = new byte[Ints.BYTES];
    int numRead = Streams.reliableRead(istream, bytes);

    // Zero header bytes means the peer closed between frames, while one to three bytes means the
    // length header was cut short.
    if (numRead < Ints.BYTES) {
      if (numRead == 0)
        return Option.none();
      else
        throw new IOException(
          "expected to read " + Ints.BYTES +
          " bytes indicating the size of a message, received " + numRead);
    } else {
      int size = Ints.fromByteArray(bytes);
      // Limiting the stream to size bytes keeps the parse from consuming the next frame; for
      // example, a size of 300 arrives as the header bytes 00 00 01 2C.
      return Option.some(MessageContainer.parseFrom(ByteStreams.limit(istream,size)));
    }
  }

  public static void send(OutputStream ostream, MessageContainer container) 
    throws IOException
  {
    int size = container.getSerializedSize();
    ostream.write(Ints.toByteArray(size));
    container.writeTo(ostream);
    // Flushing pushes the whole frame past any buffering, so the peer's blocking receive can
    // complete.
    ostream.flush();
  }
}
