/*
 * Runtime exception for internal compiler errors that may carry the AST node where the error
 * arose. Each constructor passes a cause to the superclass, wrapping a plain message in a new
 * RuntimeException. getMessage returns the cause's message until initMessage, given the source
 * text, replaces it with a report naming the block, the start line and a code fragment.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.Region;
import com.dalbelix.datastructure.Option;

import datalog.ast.Locatable;

import java.io.IOException;
import java.io.StringWriter;

public 
class InternalCompilerException 
   extends RuntimeException {

  private final Option<Locatable> _optNode;
  /**
   * Stays absent until initMessage succeeds on an exception that has a node.
   */
  private Option<String> _optMessage = Option.none();
  
  public InternalCompilerException(Exception cause) {
    super(cause);
    assert (cause != null);
    _optNode = Option.none();
  }

  public InternalCompilerException(Locatable node, Exception cause) {
    super(cause);
    assert (cause != null);
    assert (node != null);
    _optNode = Option.some(node);
  }

  public InternalCompilerException(Locatable node, String msg) {
    super(new RuntimeException(msg));
    assert (msg != null);
    assert (node != null);
    _optNode = Option.some(node);
  }
 
  public InternalCompilerException(String msg) {
    super(new RuntimeException(msg));
    assert (msg != null);
    _optNode = Option.none();
  }
  
  public Option<Locatable> getNode() {
    return _optNode;
  }

  @Override
  public String getMessage() {
    if (_optMessage.isSome()) {
      return _optMessage.unwrap();
    } else {
      // Without a detailed message, the cause's message is used; the message-only constructors
      // make that the given text.
      return getCause().getMessage();
    }
  }
  
  /**
   * Does nothing when no node was given. With a start line above zero the report shows a code
   * fragment from the source, otherwise the node's string form and "unknown line".
   */
  public void initMessage(String sourceCode) {
    assert (sourceCode != null);
    if (_optNode.isSome()) {
      try {
        Locatable node = _optNode.unwrap();
        StringWriter writer = new StringWriter();
        writer.write("caused by: ");
        writer.write(getCause().getClass().getName());
        writer.write(": ");
        writer.write(getCause().getMessage());
        writer.write(System.getProperty("line.separator"));
        writer.write("exception triggered at: ");
        String block = node.getBlockName();
        writer.write(block);
        writer.write(": ");
        Region r = node.findBestParentRegion();
        if (r.getStartLine() > 0) {
          writer.write("line ");
          writer.write(String.valueOf(r.getStartLine()));
          writer.write("");
        } else {
          writer.write("unknown line");
        }
        writer.write(System.getProperty("line.separator"));
        if (r.getStartLine() > 0) {
          ProblemReportingUtils.printCodeFragment(sourceCode, r, writer);
        } else {
          writer.write(node.toString());
        }
        _optMessage = Option.some(writer.toString());
      } catch (IOException exc) {
        exc.printStackTrace();
      }
    }
  }
}
