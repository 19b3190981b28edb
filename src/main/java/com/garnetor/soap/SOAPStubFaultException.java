/*
 * Stub exception that carries the SOAP fault message. Its default text is "SOAP Fault".
 */
package com.garnetor.soap;

public class SOAPStubFaultException extends SOAPStubException {
  public SOAPMessage fault;
  
  public SOAPStubFaultException (SOAPMessage fault) {
    this ("SOAP Fault", fault);
  }
  
  public SOAPStubFaultException (String message, SOAPMessage fault) {
    super (message);
    this.fault = fault;
  }
}
