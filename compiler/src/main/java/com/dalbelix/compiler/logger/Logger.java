package com.dalbelix.compiler.logger;

import java.io.FileOutputStream;

/**
 * <p>Describes an interface for a log mechanism.</p>
 * 
 * <p>Each log entry carries a {@link Level}.</p>
 * 
 * @see Level
 *
 */
public interface Logger
{
  //-- API -------------------------------------------------
  public void initialize(FileOutputStream target);
  
  /**
   * A message may span several lines.
   */
  public void log(Level level, Category cat, String message);
  
  //-- Types -----------------------------------------------
  /**
   * <p>The level is used to filter log entries.</p>
   */
  public static enum Level
  {
    /**
     * The levels are declared in order, from NONE to DEBUG_DETAIL.
     */
    NONE,
    INFO,
    DEBUG,
    DEBUG_DETAIL,
    ;
    
    private Level()
    {
    }
  }

  /**
   * MISC is the only category.
   */
  public static enum Category
  {
    MISC,
    ;
    
    private Category()
    {
    }
  }
}
