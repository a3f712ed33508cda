// Stand-in for the database runtime, the client of the compiler daemon (bloxcompiler daemonStart).
// The runtime is the maker's host program; this plain command holds a workspace and does what the
// runtime does on the daemon's socket: it sends COMPILE requests for logic files in turn (each
// file that compiles adds its compilation units to the workspace), or a PARSE, GET_VERSION,
// GET_PREDICATE_NAME or GET_BLOCK_NAME request, and answers the daemon's call-backs (version,
// predicate info from the workspace's units, workspace path).
package com.dalbelix.runtime;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.PredicateInfoSummary;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: {@code CompilerClient [-port N] compile FILE... | parse FILE | version
 * | predicateName EXPR | blockName EXPR}; the port defaults to the daemon's 5520. Prints the
 * daemon's answers and exits with 1 if a compile or parse answer reports errors or an exception.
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
    String command = args.length > i ? args[i] : "";
    int rest = args.length - i - 1;
    if (!(command.equals("compile") ? rest >= 1
          : command.equals("version") ? rest == 0
          : rest == 1 && (command.equals("parse") || command.equals("predicateName")
                          || command.equals("blockName")))) {
      System.err.println(
        "usage: CompilerClient [-port N] compile FILE... | parse FILE | version"
        + " | predicateName EXPR | blockName EXPR");
      System.exit(2);
    }
    Path workspace = Files.createTempDirectory("workspace");
    List<ProtoBuf.CompilationUnit> units = new ArrayList<>();
    boolean ok = true;
    try {
      MessageContainer.Builder request = MessageContainer.newBuilder();
      switch (command) {
        case "compile":
        case "parse":
          for (int f = i + 1; f < args.length; f++) {
            ok &= requestFile(port, command.equals("compile"), new File(args[f]), workspace, units);
          }
          break;
        case "version":
          request.setKind(MessageContainer.Kind.GET_VERSION);
          break;
        case "predicateName":
          request.setKind(MessageContainer.Kind.GET_PREDICATE_NAME).setGetPredicateName(
            ProtoBuf.GetPredicateName.newBuilder()
              .setPrednameExpr(args[i + 1]).setWorkspacePath(workspace.toString()));
          break;
        default:
          request.setKind(MessageContainer.Kind.GET_BLOCK_NAME).setGetBlockName(
            ProtoBuf.GetBlockName.newBuilder()
              .setBlocknameExpr(args[i + 1]).setWorkspacePath(workspace.toString()));
      }
      if (request.hasKind()) {
        System.out.print(request(port, request.build(), workspace, units));
      }
    } finally {
      Files.delete(workspace);
    }
    System.exit(ok ? 0 : 1);
  }

  /**
   * Sends a COMPILE or PARSE request for the file and prints the answer; a file that compiles adds
   * its compilation units to the workspace. Returns false if the answer reports errors.
   */
  public static boolean requestFile(int port, boolean compile, File file, Path workspace,
                                    List<ProtoBuf.CompilationUnit> units) throws IOException
  {
    MessageContainer answer = request(port, newRequest(compile, file), workspace, units);
    if (!print(answer)) {
      return false;
    }
    // a parse answer has no compile result, so no units
    for (ProtoBuf.CompilationUnitContainer unit : answer.getCompileResult().getOutputsList()) {
      units.add(unit.getCompUnit());
    }
    return true;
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
   * Sends the request to the daemon on the loopback port, answers its call-backs from the
   * workspace (its directory and the compilation units it holds) until the daemon gives its
   * answer, says goodbye and returns the answer.
   */
  public static MessageContainer request(int port, MessageContainer request, Path workspace,
                                         List<ProtoBuf.CompilationUnit> units) throws IOException
  {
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
            reply.setKind(MessageContainer.Kind.GET_PREDICATE_INFO_RESULT).setGetPredicateInfoResult(
              new PredicateInfoSummary(units).getPredicateInfoResult(message));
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
