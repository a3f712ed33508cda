/*
 * Runs the compiler's TCP server. The constructor binds the listening socket and starts a loopback
 * admin server on its own thread; run hands the accept loop to a cached thread pool and blocks
 * until it ends. Each accepted socket becomes a ServerConnection on that same pool. close sets the
 * shared _quit flag and closes the socket, so the blocked accept throws and the loop then sees the
 * flag.
 */
package com.dalbelix.compiler.server;

import com.dalbelix.compiler.Main;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Server
  implements Runnable
{
  private final int _port;
  private final AtomicBoolean _quit = new AtomicBoolean(false);
  private final ExecutorService _executor;

  /**
   * Accept loop for one listening socket; the flag decides whether accepted sockets disable
   * Nagle's algorithm so small frames go out without delay.
   */
  private class ServerCallable 
    implements Callable<Boolean>
  {
    private final ServerSocket _server;
    private final boolean _tcp;

    private ServerCallable(ServerSocket server, boolean tcp)
    {
      assert(server != null);
      _server = server;
      _tcp = tcp;
    }

    public Boolean call() 
    {
      try {
        System.err.println(
          "BloxCompiler " + Main.getVersion() + " "+
          "is listening for connections at " +
          _server.toString());
        while (!_quit.get()) {
          try {
            Socket socket = _server.accept();
            if (_tcp) {
              socket.setTcpNoDelay(true);
            }
            // Connections share the executor with the accept loop, and the cached pool adds a
            // thread for each, so a long-running connection does not hold up accepting.
            _executor.submit(
              new ServerConnection(socket, _port, _debug));
          } catch (SocketException sexc) {
            System.err.println("Closing Compiler Server sockets");
          } catch (IOException exc) {
            exc.printStackTrace();
          }
        }
      } finally {
        try {
          if (!_server.isClosed()){
            _server.close();
          }
        } catch (IOException exc) {
          exc.printStackTrace();
        }
      }
      return true;
    }
  };

  private final Collection<ServerCallable> _callables;
  /**
   * Set by the public constructor after this(port) returns and read for each new connection, so it
   * is in place before run starts accepting.
   */
  private boolean _debug = false;

  private Server(int port) throws IOException 
  {
    assert(port >= 0);

    _port = port;
    _callables = new ArrayList<ServerCallable>();
    _executor = Executors.newCachedThreadPool();
    try {
      _callables.add(
        new ServerCallable(
          new ServerSocket(port),
          true));
    } catch (BindException be) {
      System.err.println("Unable to bind port " + port + ". " + 
                         "Perhaps there is already another compilation" + 
                         " server running?");
      // A port already in use ends the whole process with status 1 instead of leaving a server
      // with no socket.
      System.exit(1);
    }
  }

  public Server(int port, int adminPort, boolean debug) 
    throws IOException
  {
    this(port);
    _debug = debug;
    ServerAdmin adminServer = new ServerAdmin(adminPort, this);
    Thread t = new Thread(adminServer);
    t.start();
  }

  public void run()
  {
    try {
      // Returns once every accept loop has ended, which normally follows close.
      _executor.invokeAll(_callables);
    } catch (InterruptedException ie) {
      System.err.println("Compiler server interrupted: " + 
                         ie.getMessage());
    }
    System.err.println("The Compiler server is dead");
  }

  /**
   * Signals the accept loops to stop, closes their sockets (which ends the
   * blocked accepts) and shuts down the executor.
   */
  public void close()
    throws IOException
  {
    _quit.set(true);
    for (ServerCallable callable : _callables) {
      callable._server.close();
    }
    if(_executor != null) {
      _executor.shutdown();
    }
  }
}
