package com.garnetor.soap;

/**
 * Thrown by a SOAPSender when the server cannot be reached or answers with an error status;
 * carries that status code.
 */
public class SOAPServerErrorException extends Exception {
  public int code;

  public SOAPServerErrorException (int code, String message) {
    super (code + " " + message);
    this.code = code;
  }
}
