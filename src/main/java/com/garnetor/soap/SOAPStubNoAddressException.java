/*
 * Subclass of SOAPStubException that adds nothing beyond its message.
 */
package com.garnetor.soap;

public class SOAPStubNoAddressException extends SOAPStubException {
  public SOAPStubNoAddressException (String s) {
    super (s);
  }
}
