/*
 * Runs an interactive command loop for the compiler server on the calling thread's console. It
 * prints profiler histograms or reports and lists the commands; on q, quit or exit it closes the
 * server and exits the process. Each line is tested against every command in turn rather than with
 * else-if, and input that matches no command produces no output.
 */
package com.dalbelix.compiler.server;

import com.google.common.base.Charsets;
import com.dalbelix.compiler.CompilerOptions;

import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ServerConsole {

  private final Server _server;
  private final Console _console;

  public ServerConsole(Server server, Console console)
  {
    _server = server;
    _console = console;
  }

  public void run()
  {
    boolean done = false;
    _console.printf("Enter 'q' to shutdown the BloxCompiler server. \n");
    while (!done) {
      String cmd = _console.readLine("BloxCompiler> ");
      // A null line means console input has ended, so the loop stops without shutting the server
      // down.
      if (cmd == null) break;
      cmd = cmd.trim();

      // Histograms are offered only while LB_BLOXCOMPILER_PROFILE is set, and that variable's
      // value is the file they are written to.
      if (cmd.startsWith("histograms") && System.getenv("LB_BLOXCOMPILER_PROFILE") != null) {
        // Arguments are split on single spaces, so 'histograms compiler' gives parts[1] equal to
        // compiler.
        String[] parts = cmd.split(" ");
        if(parts.length < 2) {
          System.out.println("please specify 'compiler' or 'linker' as argument");
        } else if(parts[1].equals("compiler")) {
          CompilerOptions.getProfiler().histograms("COMPILER", 
                                                   new File(System.getenv("LB_BLOXCOMPILER_PROFILE")));
        } else if(parts[1].equals("linker")) {
          CompilerOptions.getProfiler().histograms("LINKER", 
                                                   new File(System.getenv("LB_BLOXCOMPILER_PROFILE")));
        } else {
          System.out.println("Unrecognized argument "+parts[1]);
        }
      }

      if (cmd.startsWith("report")) {
        String[] parts = cmd.split(" ");
        File file = null;
        // A third token names a file, so 'report linker out.txt' sends the linker report to
        // out.txt; with two tokens the report goes to standard error.
        if(parts.length == 3 && parts[2] != null) {
          file = new File(parts[2]);
        }
        String report = null; 
        if(parts.length < 2) {
          System.out.println("please specify 'compiler' or 'linker' as argument");
        } else if(parts[1].equals("compiler")) {
          report = CompilerOptions.getProfiler().report("COMPILER");
        } else if(parts[1].equals("linker")) {
          report = CompilerOptions.getProfiler().report("LINKER");
        } else {
          System.out.println("Unrecognized argument "+parts[1]);
        }
        if(file != null) {
          try {
            FileOutputStream fos = 
            new FileOutputStream(file, true);
            OutputStreamWriter osw = 
                new OutputStreamWriter(fos, Charsets.UTF_8);
            try {
              osw.append(report);
            } finally {
              osw.close();
            }
          } catch (Exception e) {
            System.err.println("Could not write report to " + file + ": " + e);
          }
        } else {
          System.err.println(report);
        }
      }

      if ("help".equals(cmd)) {
        System.out.println("commands: ");
        System.out.println("  help              prints this help message");
        System.out.println("  report            prints profiling report, if" +
          " LB_BLOXCOMPILER_PROFILE has been set");
        System.out.println("  histograms        writes profiling histogram data to the file" +
          " specified by LB_BLOXCOMPILER_PROFILE, if it has been set");
        System.out.println("  exit, quit, q     orderly shutdown the server");
      }
      if ("q".equals(cmd)  || "quit".equals(cmd) || "exit".equals(cmd)) {
        done = true;
        try {
          _server.close();
        } catch (IOException exc) {
          exc.printStackTrace();
        } finally {
          // Exiting in finally ends the process with status 0 even when closing the server throws.
          System.exit(0);
        }
      }
    }
  }
}
