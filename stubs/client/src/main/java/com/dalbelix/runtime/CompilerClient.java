// Stand-in for the database runtime, the client of the compiler daemon (bloxcompiler daemonStart).
// The runtime is the maker's host program; this plain command holds an empty workspace and does
// what the runtime does on the daemon's socket: it sends one COMPILE or PARSE request for a logic
// file and answers the daemon's call-backs (version, predicate info, workspace path).
package com.dalbelix.runtime;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.ProtoBuf.MessageContainer;
import com.dalbelix.compiler.ProtoBufPrettyPrinter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Usage: {@code CompilerClient [-port N] compile|parse FILE}; the port defaults to the daemon's
 * 5520. Prints the daemon's answer and exits with 1 if it reports errors or an exception.
 */
public class CompilerClient
{
  /** The runtime version this stand-in reports when the daemon asks for it. */
  public static final String VERSION = "4.0";

  public static void main(String[] args) throws IOException
  {
    int port = 5520;
    int i = 0;
    if (args.length > 1 && args[0].equals("-port")) {
      port = Integer.parseInt(args[1]);
      i = 2;
    }
    if (args.length != i + 2 || !(args[i].equals("compile") || args[i].equals("parse"))) {
      System.err.println("usage: CompilerClient [-port N] compile|parse FILE");
      System.exit(2);
    }
    File file = new File(args[i + 1]);
    MessageContainer answer = request(port, newRequest(args[i].equals("compile"), file));
    System.exit(print(answer) ? 0 : 1);
  }

  /**
   * A COMPILE (of an active block: stage FINAL, lifetime DATABASE) or PARSE request for the file;
   * the block is named after the file without its extension.
   */
  public static MessageContainer newRequest(boolean compile, File file) throws IOException
  {
    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    String name = file.getName();
    String block = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    MessageContainer.Builder request = MessageContainer.newBuilder();
    if (compile) {
      request.setKind(MessageContainer.Kind.COMPILE).setCompile(
        ProtoBuf.Compile.newBuilder()
          .setBlockName(block)
          .setInputText(text)
          .setFileName(file.getPath())
          .setRunStage(ProtoBuf.Stage.newBuilder().setBuiltin(ProtoBuf.Stage.BuiltIn.FINAL))
          .setLifetime(CommonProto.Lifetime.DATABASE));
    } else {
      request.setKind(MessageContainer.Kind.PARSE).setParse(
        ProtoBuf.Parse.newBuilder().setBlockName(block).setInputText(text));
    }
    return request.build();
  }

  /**
   * Sends the request to the daemon on the loopback port, answers its call-backs until it
   * gives its answer, says goodbye and returns the answer.
   */
  public static MessageContainer request(int port, MessageContainer request) throws IOException
  {
    Path workspace = Files.createTempDirectory("workspace");
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      DataOutputStream out =
        new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      send(out, request);
      while (true) {
        // each message: its size as a 4-byte big-endian int, then its bytes
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        MessageContainer message = MessageContainer.parseFrom(bytes);
        MessageContainer.Builder reply = MessageContainer.newBuilder();
        switch (message.getKind()) {
          case GET_VERSION:
            reply.setKind(MessageContainer.Kind.GET_VERSION_RESULT).setGetVersionResult(
              ProtoBuf.GetVersionResult.newBuilder().setVersion(VERSION));
            break;
          case GET_PREDICATE_INFO:
            // the workspace is empty: none of the asked predicates is there
            reply.setKind(MessageContainer.Kind.GET_PREDICATE_INFO_RESULT).setGetPredicateInfoResult(
              ProtoBuf.GetPredicateInfoResult.getDefaultInstance());
            break;
          case GET_WORKSPACE_PATH:
            reply.setKind(MessageContainer.Kind.GET_WORKSPACE_PATH_RESULT).setGetWorkspacePathResult(
              ProtoBuf.GetWorkspacePathResult.newBuilder().setPath(workspace.toString()));
            break;
          default:
            send(out, MessageContainer.newBuilder().setKind(MessageContainer.Kind.K_BYE).build());
            return message;
        }
        send(out, reply.build());
      }
    } finally {
      Files.delete(workspace);
    }
  }

  private static void send(DataOutputStream out, MessageContainer message) throws IOException
  {
    out.writeInt(message.getSerializedSize());
    message.writeTo(out);
    out.flush();
  }

  /** Prints the answer; returns false if it reports errors or an exception. */
  public static boolean print(MessageContainer answer)
  {
    ProtoBufPrettyPrinter printer = new ProtoBufPrettyPrinter();
    boolean ok;
    if (answer.getKind() == MessageContainer.Kind.COMPILE_RESULT) {
      ProtoBuf.CompileResult result = answer.getCompileResult();
      ok = !result.hasException();
      for (ProtoBuf.CompilationUnitContainer unit : result.getOutputsList()) {
        ok &= unit.getCode() != ProtoBuf.CompilationUnitContainer.Code.ERRORS;
      }
      printer.printCompileResult(result);
    } else if (answer.getKind() == MessageContainer.Kind.PARSE_RESULT) {
      ProtoBuf.ParseResult result = answer.getParseResult();
      ok = result.getCode() == ProtoBuf.ParseResult.Code.SUCCESS
        || result.getCode() == ProtoBuf.ParseResult.Code.WARNINGS;
      System.out.println("Parse: " + result.getCode());
      if (result.hasProblems()) {
        printer.printCompilationProblems(result.getProblems());
      }
      if (result.hasException()) {
        printer.printExceptionContainer(result.getException());
      }
    } else {
      System.out.println("Answer: " + answer.getKind());
      return false;
    }
    System.out.println(printer.result());
    return ok;
  }
}
