package com.garnetor.soap;

/**
 * Exception thrown by <code>GenericAdaptor</code> when transport-specific error occurs.
*/
public class AdaptorException extends Exception
{
	
	/**
	* Constructor for adaptor exception.
	* @param s message describing the exception
	*/
	public AdaptorException (String s) { super (s); }

}
