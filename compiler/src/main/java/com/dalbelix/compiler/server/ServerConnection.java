/*
 * Serves one compiler client connection, reading framed requests until the client says bye or the
 * stream ends. It answers status and version requests itself and passes every other request to a
 * BloxCompilerService created when first needed. That service talks back to the client through a
 * ServerCallBack on the same streams, so callback requests and replies travel on the socket
 * between a request and its response. The streams are opened in the constructor and closed at the
 * end of run, so each instance serves a single run.
 */
package com.dalbelix.compiler.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.compiler.BloxCompilerService;
import com.dalbelix.compiler.CallBackHelper;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Main;
import com.dalbelix.compiler.ProtoBuf.GetVersionResult;
import com.dalbelix.compiler.ProtoBuf.MessageContainer;
import com.dalbelix.compiler.ProtoBuf.MessageContainer.Builder;
import com.dalbelix.compiler.ProtoBuf.MessageContainer.Kind;
import com.dalbelix.compiler.ProtoBuf.ServerCmd;
import com.dalbelix.compiler.ProtoBuf.ServerCmdResult;
import com.dalbelix.datastructure.Option;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Optional;

public class ServerConnection 
  implements Runnable
{
  private final Socket _socket;
  private final int _port;
  private final boolean _debug;
  private InputStream _istream;
  private OutputStream _ostream;
  /**
   * Empty until the first request that needs the service, then kept, so the version exchange
   * happens once per connection.
   */
  private Option<BloxCompilerService> _optService;

  public ServerConnection(Socket socket, int port, boolean debug)
  {
    assert(socket != null);
    assert(port > 0);

    _optService = Option.<BloxCompilerService>none();
    _socket = socket;
    _port = port;
    _debug = debug;
    try {
      _istream = new BufferedInputStream(_socket.getInputStream());
      _ostream = new BufferedOutputStream(_socket.getOutputStream());
    } catch (IOException exc) {
      System.err.println("Failed to get input and output streams from " + _socket);
      exc.printStackTrace();
      // Null streams mark the connection as unusable; run checks for them and returns without
      // reading.
      _istream = null;
      _ostream = null;
    }
  }

  private BloxCompilerService getService()
  {
    if (_optService.isNone()) {
      ServerCallBack callback = new ServerCallBack(_istream, _ostream);
      CallBackHelper callBackHelper = new CallBackHelper(callback);
      // The client's version is fetched through the callback before the service is built. A string
      // that VersionNumber cannot parse throws, and run's catch then closes the connection.
      GetVersionResult result = callBackHelper.runGetVersion();
      Optional<VersionNumber> optVersion = VersionNumber.newInstance(result.getVersion());
      if (!optVersion.isPresent())
        throw new InternalCompilerException("Invalid version retrieved from server callback " +
              result.getVersion());
      _optService = 
        Option.<BloxCompilerService>some(
            new BloxCompilerService(callback, 
                                    Option.<Integer>some(_port),
                                    optVersion.get(),
                                    _debug));
    }
    return _optService.unwrap();
  }

  /**
   * Synchronized on this connection, so a second call to run waits for the first and then finds
   * the streams null.
   */
  public synchronized void run()
  {
    if (_istream == null || _ostream == null) {
      System.err.println("Tried to use an invalid or closed ServerConnection on "+_socket);
    } else {
      try {
        boolean done = false; 
        while (!done) {
          Option<MessageContainer> optRequest = 
            Option.<MessageContainer>none();
          MessageContainer response = null; 
          try {
            optRequest = DelimitedMessageProtocol.receive(_istream);
          } catch (InvalidProtocolBufferException exc) {
            Builder builder = MessageContainer.newBuilder();
            builder.setKind(MessageContainer.Kind.MESSAGE_ERROR);
            response = builder.build();
          }
          if (optRequest.isSome()) {
            MessageContainer request = optRequest.unwrap();
            Kind msgKind = request.getKind();
            // K_BYE leaves response null, which ends the loop without a reply.
            if (msgKind != Kind.K_BYE) {
              if (msgKind == Kind.SERVER_CMD) {
                ServerCmd serverCmd = request.getServerCmd();
                // Only STATUS is answered, with RUNNING; any other server command leaves response
                // null and ends the connection.
                if (serverCmd.getKind() == ServerCmd.Kind.STATUS) {
                  MessageContainer.Builder builder = MessageContainer.newBuilder();
                  builder.setKind(MessageContainer.Kind.SERVER_CMD_RESULT);
                  ServerCmdResult.Builder cmdResultBuilder = ServerCmdResult.newBuilder();
                  cmdResultBuilder.setKind(ServerCmdResult.Kind.RUNNING);
                  builder.setServerCmdResult(cmdResultBuilder.build());
                  response = builder.build();
                }
              }
              else if (msgKind == Kind.GET_VERSION) {
                GetVersionResult.Builder builder =
                  GetVersionResult.newBuilder().
                    setBuildNumber(Main.getBuildNumber()).
                    setVersion(Main.getVersion().toString());
                response = MessageContainer.newBuilder()
                                           .setKind(MessageContainer.Kind.GET_VERSION_RESULT)
                                           .setGetVersionResult(builder.build()).build();
              } else {
                // The service may call back to the client before returning, so its reply is
                // written only after those exchanges finish.
                response = getService().run(request);
              }
            }
          }
          if(response != null) {
            DelimitedMessageProtocol.send(_ostream, response);
          } else {
            done = true;
          }
        } // end while
      } catch (Exception exc) {
        exc.printStackTrace();
      } finally {
        try {
          _ostream.close();
          // Nulling the streams makes a later run report an invalid connection instead of touching
          // closed streams.
          _ostream = null;
        } catch (IOException exc) {
          exc.printStackTrace();
        }
        try {
          _istream.close();
          _istream = null;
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
};
