package com.garnetor.soap;

/** 
 * Thrown when a problem with assigned value is discovered. Thrown by Method.setParam(), setReturnValue() and by QualifiedValue.setValue() methods.
 * @see Method#setParam(String, String, Object)
 * @see Method#setReturnValue(Object)
 * @see QualifiedValue#setValue(Object)
 */
public class InvalidValueException extends Exception {
    /**
     * Carries only a message, with no cause.
     */
    public InvalidValueException(String msg) {
	super(msg);
    }
}
