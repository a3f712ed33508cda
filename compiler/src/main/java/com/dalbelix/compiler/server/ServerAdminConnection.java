/*
 * Serves one admin socket by reading framed requests in a loop and answering anything other than a
 * SERVER_CMD with a shared error message. A SHUTDOWN command closes the compiler server, the admin
 * server and this socket. The loop ends when the peer closes the stream or a handler returns null,
 * and the finally block then closes both streams and the socket.
 */
package com.dalbelix.compiler.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.compiler.ProtoBuf.MessageContainer;
import com.dalbelix.compiler.ProtoBuf.ServerCmd;
import com.dalbelix.datastructure.Option;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ServerAdminConnection 
  implements Runnable 
{
  private Socket _socket;
  private Server _compServer;
  private ServerAdmin _adminServer;
  /**
   * Built once and reused for every error reply; this is possible because built protobuf messages
   * are immutable.
   */
  private static final MessageContainer _errorResponse = 
    createErrorResponse();

  public static MessageContainer createErrorResponse()
  {
    MessageContainer.Builder builder = MessageContainer.newBuilder();
    builder.setKind(MessageContainer.Kind.MESSAGE_ERROR);
    MessageContainer response = builder.build();
    return response;
  }

  public ServerAdminConnection(Socket socket, Server compServer, 
                               ServerAdmin adminServer)
  {
    _socket = socket;
    _compServer = compServer;
    _adminServer = adminServer;
  }

  /**
   * Returns the reply to send, or null to stop reading; any command kind other than SHUTDOWN gets
   * the error response.
   */
  public MessageContainer processServerCmd(ServerCmd request)
  {
    switch(request.getKind()) {
      case SHUTDOWN: {
        try {
          System.err.println("Trying to shut down server");
          // The closes run in this order; if one throws, the closes after it are skipped and the
          // error response is returned instead of null, so the loop keeps reading.
          _compServer.close();
          _adminServer.close();
          _socket.close();
        } catch (IOException e) {
          System.err.println("IOException in shutting down server");
          return _errorResponse;
        }
        System.err.println("Servers have been decapitated and should " +
                           "die soon");
        // a null response ends the connection loop
        return null;
      }
      default: {
        return _errorResponse;
      }
    }
  }

  public void run() {
    InputStream istream = null;
    OutputStream ostream = null;
    try {
      istream = new BufferedInputStream(_socket.getInputStream());
      ostream = new BufferedOutputStream(_socket.getOutputStream());

      boolean done = false; 
      while (!done) {
        MessageContainer response = null; 
        Option<MessageContainer> optRequest = 
          Option.<MessageContainer>none();
        try {
          // A malformed message leaves optRequest as none and queues the error response, and the
          // loop then reads again.
          optRequest = DelimitedMessageProtocol.receive(istream);
        } catch (InvalidProtocolBufferException exc) {
          response = _errorResponse;
        }
        // A clean end of stream leaves both optRequest none and response null, which ends the
        // loop.
        if (optRequest.isSome()) {
          MessageContainer request = optRequest.unwrap();
          switch (request.getKind()) {
            case SERVER_CMD: {
              response = processServerCmd(request.getServerCmd());
              break;
            }
            default: {
              response = _errorResponse;
            }
          } // end switch
        }
        if(response != null) {
          DelimitedMessageProtocol.send(ostream, response);
        } else {
          done = true;
        }
      } // end while
      istream.close();
      ostream.close();
      _socket.close();
    } catch (IOException exc) {
      exc.printStackTrace();
    } finally {
      try {
        if (ostream != null){
          ostream.close();
        }
      } catch (IOException exc) {
        exc.printStackTrace();
      }
      try {
        if(istream != null){
          istream.close();
        }
      } catch (IOException exc) {
        exc.printStackTrace();
      }
      try {
        _socket.close();
      } catch (IOException exc) {
        exc.printStackTrace();
      }
    }

  }
}
