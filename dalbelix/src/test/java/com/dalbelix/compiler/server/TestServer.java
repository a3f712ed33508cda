/*
 * Starts a compiler server on a free port in a background thread, checks its status, sends compile
 * requests through CompilerClient and stops it; a second test checks the status when nothing
 * listens. freePorts also reserves the next port, which the test uses for an admin connection. The
 * workspace folder and the units list are shared across the requests. As the asserts show,
 * rules.logic fails until types.logic has been compiled into the same workspace, and only
 * successful requestFile calls add units.
 */
package com.dalbelix.compiler.server;

import com.dalbelix.compiler.ProtoBuf.CompilationUnit;
import com.dalbelix.compiler.ProtoBuf.CompilationUnitContainer;
import com.dalbelix.compiler.ProtoBuf.MessageContainer;
import com.dalbelix.datastructure.Option;
import com.dalbelix.runtime.CompilerClient;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class TestServer {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A free port whose successor (the admin port) is free too. */
    private static int freePorts() throws Exception {
        while (true) {
            // Binding port 0 lets the system pick a free port, and the second socket tries the one
            // after it; if that is taken, the IOException sends the loop round for another pair.
            // Both sockets are closed on return, so the ports are free but not held.
            try (ServerSocket s = new ServerSocket(0);
                 ServerSocket admin = new ServerSocket(s.getLocalPort() + 1)) {
                return s.getLocalPort();
            } catch (java.io.IOException busy) {
            }
        }
    }

    private File logic(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void startStatusCompileStop() throws Exception {
        int port = freePorts();
        ServerDriver driver = new ServerDriver(false, Option.some(port), false);
        // startSynchronous blocks while the server runs, so it gets its own thread; a checked
        // exception is rethrown unchecked, which ends only that thread.
        Thread daemon = new Thread(() -> {
            try {
                driver.startSynchronous();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        daemon.start();
        ServerStatus status = driver.serverStatus();
        // Polls at most 100 times at 100 ms, about 10 seconds, while connections are refused; any
        // other status ends the wait early.
        for (int i = 0; i < 100 && status == ServerStatus.CONNECTION_REFUSED; i++) {
            Thread.sleep(100);
            status = driver.serverStatus();
        }
        assertEquals(ServerStatus.RUNNING, status);
        // the daemon outlives an admin connection that closes without asking for a shutdown
        new Socket(InetAddress.getLoopbackAddress(), port + 1).close();
        // The pause gives the daemon time to handle the closed admin connection before its status
        // is read again.
        Thread.sleep(500);
        assertEquals(ServerStatus.RUNNING, driver.serverStatus());

        Path workspace = tmp.newFolder("workspace").toPath();
        List<CompilationUnit> units = new ArrayList<>();
        File file = logic("ok.logic", "p(x) -> int(x).\n");
        MessageContainer answer =
            CompilerClient.request(port, CompilerClient.newRequest(true, file), workspace, units);
        assertEquals(MessageContainer.Kind.COMPILE_RESULT, answer.getKind());
        // Only one file was sent, so output 0 is its result; its block name is the file name
        // without .logic.
        CompilationUnitContainer unit = answer.getCompileResult().getOutputs(0);
        assertEquals(CompilationUnitContainer.Code.SUCCESS, unit.getCode());
        assertEquals("ok", unit.getCompUnit().getBlockName());

        // rules.logic uses the predicates that types.logic put into the workspace
        File types = logic("types.logic", "employee(x), employee_id(x:i) -> int(i).\n"
                           + "salary[e] = s -> employee(e), float(s).\n");
        File rules = logic("rules.logic", "rich(e) -> employee(e).\n"
                           + "rich(e) <- salary[e] = s, s > 100000.0.\n");
        // Before types.logic is in the workspace, rules.logic fails, and neither that failure nor
        // the direct request above adds to units.
        assertFalse(CompilerClient.requestFile(port, true, rules, workspace, units));
        assertTrue(units.isEmpty());
        assertTrue(CompilerClient.requestFile(port, true, types, workspace, units));
        assertTrue(CompilerClient.requestFile(port, true, rules, workspace, units));
        // One unit each for types.logic and rules.logic.
        assertEquals(2, units.size());

        assertEquals(ServerStatus.SHUTDOWN, driver.stop());
        // The daemon thread must end within 10 seconds of the shutdown, which shows
        // startSynchronous returned.
        daemon.join(10000);
        assertFalse(daemon.isAlive());
    }

    @Test
    public void statusWithoutServer() throws Exception {
        // freePorts closes its sockets before returning, so nothing listens on the port it gives.
        assertEquals(ServerStatus.CONNECTION_REFUSED,
                     new ServerDriver(false, Option.some(freePorts()), false).serverStatus());
    }
}
