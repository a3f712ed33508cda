/*
 * Singleton Logger that writes timestamped lines to a file stream. initialize must run before log,
 * since the writer starts null.
 */
package com.dalbelix.compiler.logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class RealLogger implements Logger
{
  //-- Constructor/Destructor ------------------------------
  private RealLogger()
  {
    _target = null;
    _printer = null;
    _dateFormat = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss.SSS");
  }
  
  //-- API -------------------------------------------------
  public static final Logger INSTANCE = new RealLogger();

  @Override
  public void initialize(FileOutputStream target)
  {
    assert target != null;
    
    // Any stream set earlier is closed before being replaced, and a failure to close is ignored.
    if (_target != null)
    {
      try
      {
        _target.close();
      }
      catch (IOException e)
      {}
    }
    
    _target = target;
    _printer = new PrintWriter(_target);
  }
  
  @Override
  public void log(Level level, Category cat, String message)
  {
    assert level != null;
    assert cat != null;
    assert message != null;
    
    // The time is read once, so every line of a multi-line message carries the same timestamp.
    Date d = new Date(System.currentTimeMillis());
    
    // Splits on LF or CRLF, and each piece becomes its own entry prefixed by time and level; the
    // category is not written.
    String[] lines = message.split("\\r?\\n");
    
    for (String line : lines)
      _printer.println("<" + _dateFormat.format(d) + "> " + level + ". " + line);
    
    // Flushes after each message so entries reach the stream at once.
    _printer.flush();
  }
  
  //-- Attributes ------------------------------------------
  private FileOutputStream _target;
  private PrintWriter _printer;
  
  private SimpleDateFormat _dateFormat;
}
