package com.garnetor.soap;

/** Exception thrown when demarshalling of SOAP data fails.
*/
public class DemarshallException extends Exception {

	/** Constructor for <code>DemarshallException</code>.
	 * @param s - String that has the description of the Error
	 */
  public DemarshallException (String s) {super (s);}

}
