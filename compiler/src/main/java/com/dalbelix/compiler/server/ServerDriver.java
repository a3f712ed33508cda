package com.dalbelix.compiler.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.common.config.Configuration;
import com.dalbelix.common.config.Configurations;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.datastructure.Option;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Optional;

/**
 * Resolves the regular and admin ports once, at construction, and uses them either to run the
 * server or to send it commands over the loopback interface.
 */
public class ServerDriver
{

    private Option<Integer> _port = Option.none();
    private int _portNum;
    private int _adminPortNum;
    private boolean _console = false;
    private boolean _debug = false;

    public ServerDriver(boolean console, Option <Integer> port, boolean debug){
        this._console = console;
        this._port = port;
        this._debug = debug;
        Optional<Configuration> optConfig = Configurations.loadConfiguration("lb-server.config");
        setPortNumbers(optConfig);
    }

    protected void setPortNumbers(Optional<Configuration> optConfig)
    {
        final int adminOffset = 1;
        final int defaultPort = 5520;
        
        // Compute the port. In order of priority:
        // 1. use command line argument if it exists.
        // 2. use environment variable LB_BLOXCOMPILER_SERVER_PORT
        // 3. get from configuration file
        // 4. use default port
        if  (_port.isNone()) {
            // The environment variable is read only when no port was passed in, and it wins over
            // the configuration file.
            String s = System.getenv("LB_BLOXCOMPILER_SERVER_PORT");
            if (s != null)
                _portNum = Integer.parseInt(s);
            else if (optConfig.isPresent() && optConfig.get().contains("compiler.port")) {
                String value = optConfig.get().getString("compiler.port").get();
                _portNum = Integer.parseInt(value);
            } else
                _portNum = defaultPort;
        } else {
            _portNum = _port.unwrap().intValue();
        }

        // Compute the "admin" port. This is equal to the regular port plus 1 if not 
        // defined in the configuration.
        if (optConfig.isPresent() && optConfig.get().contains("compiler.adminPort")) {
            String value = optConfig.get().getString("compiler.adminPort").get();
            _adminPortNum = Integer.parseInt(value);
        } else {
            // The admin port is derived after the regular port, so any source of the regular port
            // moves it too. For example, the default 5520 gives an admin port of 5521 unless
            // compiler.adminPort is set.
            _adminPortNum = _portNum + adminOffset;
        }
    }

    /**
     * Starts the server in a new thread and, if a console was requested, runs
     * the server console. Returns the thread that runs the server.
     *
     * @throws Exception on a fatal error
     */
    private Thread startForThread() throws Exception
    {
        Server server = new Server (_portNum, _adminPortNum, _debug);
        Thread t = new Thread(server);
        t.start();
        // The console runs on the calling thread after the server thread has started, so this call
        // blocks until the console returns.
        if (_console) {
            ServerConsole console = new ServerConsole(server, System.console());
            console.run();
        }
        return t;
    }
    
    public void startSynchronous() throws Exception
    {
        Thread t = startForThread();
        // Blocks until the server thread ends; with a console, this happens only after the console
        // has returned.
        t.join();
    }

    /**
     * Stop the compiler servers by sending them a SHUTDOWN command.
     */
    public ServerStatus stop() throws Exception
    {
        System.err.println("Stopping Compiler Servers on admin port " + _adminPortNum);
        // Construct a Protobuf ServerCmd object
        ProtoBuf.ServerCmd.Builder cmdBuilder = ProtoBuf.ServerCmd.newBuilder();

        // Stop on the admin port
        cmdBuilder.setKind(ProtoBuf.ServerCmd.Kind.SHUTDOWN); // Send a Shutdown command in the ServerCmd message
        // Shutdown goes to the admin port, while status queries go to the regular port.
        ServerStatus status = sendServerCmd(cmdBuilder.build(), _adminPortNum);
        return status;
    }
    
    /**
     * Send a STATUS ServerCmd to the server on the regular port.
     *
     * @return the status reported by the server, or the communication failure
     */
    public ServerStatus serverStatus() throws Exception
    {
    	// Construct a Protobuf ServerCmd object
    	ProtoBuf.ServerCmd.Builder cmdBuilder = ProtoBuf.ServerCmd.newBuilder();
        
    	cmdBuilder.setKind(ProtoBuf.ServerCmd.Kind.STATUS); // Send a STATUS command in the ServerCmd message
    	return sendServerCmd(cmdBuilder.build(), _portNum);
    }
    
    /**
     * Send a ServerCmd to the local server on the given port.
     *
     * @return the resulting server status
     */
    private ServerStatus sendServerCmd(ProtoBuf.ServerCmd serverCmdMsg, int portNum) {
        // Construct an internal Protobuf MessageContainer object, and add the specific
    	// ServerCmd object.
        ProtoBuf.MessageContainer.Builder builder = ProtoBuf.MessageContainer.newBuilder();
        builder.setKind(ProtoBuf.MessageContainer.Kind.SERVER_CMD);  // Set SERVER_CMD field
        builder.setServerCmd(serverCmdMsg);                          // Add the actual ServerCmd message
        final ProtoBuf.MessageContainer request = builder.build();
        // A shutdown command expects no reply, so no read is done for it.
        final boolean shutdownCmd = (serverCmdMsg.getKind() == ProtoBuf.ServerCmd.Kind.SHUTDOWN);
    	
        try (Socket sock = new Socket()) {
        	// Always loopback: only a server on this host can be reached.
        	SocketAddress sockaddr = new InetSocketAddress(InetAddress.getLoopbackAddress(), portNum);
        	int timeoutMs = 2000;
        	// The 2000 ms limit applies to connecting; expiry surfaces as SocketTimeoutException
        	// and is reported as TIMEOUT.
        	sock.connect(sockaddr, timeoutMs);

        	// Open an output stream for writing the serialized data
            OutputStream ostream = new BufferedOutputStream(sock.getOutputStream());

    	    // Send the message, using helper class that prepends message size
            DelimitedMessageProtocol.send(ostream, request);

            // SHUTDOWN here means the request was written, not that the server confirmed it
            // stopped.
            if (shutdownCmd) // If we are sending shutdown command, then we are done.
                return ServerStatus.SHUTDOWN;
   
            InputStream istream = new BufferedInputStream(sock.getInputStream());
       	    try {
       	        // Read the response
       	    	Option<ProtoBuf.MessageContainer> optResponse = DelimitedMessageProtocol.receive(istream);
       	    	// A None from receive is reported as NO_RESPONSE rather than as a protocol error.
       	    	if (optResponse.isNone())
       	    		return ServerStatus.NO_RESPONSE;
       	    	ProtoBuf.MessageContainer response = optResponse.unwrap();
        		
       	    	// The response should be a server cmd result.
       	    	if (response.getKind() != ProtoBuf.MessageContainer.Kind.SERVER_CMD_RESULT)
       	    		return ServerStatus.INVALID_PROTO;
       	    	ProtoBuf.ServerCmdResult cmdResult = response.getServerCmdResult();
       	    	return ServerStatus.fromProtobuf(cmdResult.getKind());
       	    } catch (InvalidProtocolBufferException exc) {
       	    	return ServerStatus.INVALID_PROTO;
       	    }
        } catch (UnknownHostException e) {
            System.err.println("UnknownHostException: " + e.getMessage());
            return ServerStatus.UNKNOWN_HOST;
        } catch (SocketTimeoutException e) {
            System.err.println("SocketTimeoutException: " + e.getMessage());
            return ServerStatus.TIMEOUT;
        } catch (ConnectException e) {
            // Nothing is printed, since a refused connection is the usual result when no server is
            // running.
            return ServerStatus.CONNECTION_REFUSED;
        } catch (IOException e) {
            System.err.println("IOException: " + e.getMessage());
            return ServerStatus.IOERROR;
        } 
    }

}
