package com.dalbelix.compiler;

/**
 * Error that holds onto the protobuf representation of a native
 * exception.
 */
public class NativeError extends Error {
  private ProtoBuf.ExceptionContainer _exc;

  /**
   * Extends Error, so catch (Exception) handlers do not intercept it.
   */
  public NativeError(ProtoBuf.ExceptionContainer exc) {
    _exc = exc;
  }

  public ProtoBuf.ExceptionContainer getExceptionContainer() {
    return _exc;
  }
 
}
