package com.garnetor.soap;

/**
 * An exception raised by the service implementation, as a stub receives it; names the class of
 * the original exception.
 */
public class SOAPApplicationException extends SOAPStubException {
  public String exceptionClass;

  public SOAPApplicationException (String exceptionClass, String message) {
    super (exceptionClass + ": " + message);
    this.exceptionClass = exceptionClass;
  }
}
