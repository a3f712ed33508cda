/*
 * Listens on a loopback-only socket for admin connections and runs each one as a
 * ServerAdminConnection on a two-thread pool. Each connection gets this object and the compiler
 * server, so a shutdown command can close both. close sets _quit and closes the socket, which
 * makes the blocked accept throw and ends the loop.
 */
package com.dalbelix.compiler.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerAdmin implements Runnable {
  private AtomicBoolean _quit = new AtomicBoolean(false);
  private ServerSocket _server;
  private Server _compServer;
  private ExecutorService _executor;

  public ServerAdmin(int port, Server compServer) 
    throws IOException
  {
    _executor = null;
    // Binding to the loopback address refuses connections from other hosts; a backlog of 0 makes
    // ServerSocket use its default queue length.
    _server = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    _compServer = compServer;
    System.err.println(
      "BloxCompiler Admin is listening for connections at " + 
      _server.toString());
  }

  public void run() {
    // The pool is created here, so a close before run finds it null and only closes the socket.
    _executor = Executors.newFixedThreadPool(2);
    try {
      while (!_quit.get()) {
        try {
          Socket socket = _server.accept();
          _executor.submit(
            new ServerAdminConnection(socket, _compServer, this));
        } catch (SocketException sexc) {
          System.err.println("Closing Admin Server sockets");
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
    System.err.println("The Admin server is dead");
  }

  public void close()
    throws IOException
  {
    _quit.set(true);
    if (_executor != null) {
      _executor.shutdown();
    }
    _server.close();
  }
}
