/*
 * Checked exception for failures reading a service file or choosing, loading or constructing its
 * parser.
 */
package com.garnetor.soap;

public class ServiceParsingException extends Exception {
  
  public ServiceParsingException(String s) {
    super(s);
  }
}
