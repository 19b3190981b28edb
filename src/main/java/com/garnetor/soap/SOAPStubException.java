/*
 * Checked base exception for stub errors, carrying only a message.
 */
package com.garnetor.soap;

public class SOAPStubException extends Exception {
  public SOAPStubException (String s) {
    super (s);
  }
}
