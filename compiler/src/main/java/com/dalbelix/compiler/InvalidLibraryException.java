/*
 * Checked exception that carries only a message string.
 */
package com.dalbelix.compiler;

public 
class InvalidLibraryException 
   extends Exception {

  public InvalidLibraryException(String msg) {
    super(msg);
  }
  
}
