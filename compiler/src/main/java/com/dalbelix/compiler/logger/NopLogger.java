/*
 * Single-instance Logger whose initialize and log do nothing, so every logging call is discarded.
 */
package com.dalbelix.compiler.logger;

import java.io.FileOutputStream;

public enum NopLogger implements Logger
{
  INSTANCE
  ;
  
  @Override
  public void initialize(FileOutputStream target)
  {}
  
  @Override
  public void log(Level level, Category cat, String message)
  {}
}
