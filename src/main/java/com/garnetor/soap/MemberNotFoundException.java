package com.garnetor.soap;

/**
 * Thrown when you try to refer to a parameter which is not specified in the method schema.
 */
public class MemberNotFoundException extends Exception {
    /**
     * Carries only a message, with no cause.
     */
    public MemberNotFoundException(String msg) {
        super(msg);
    }
}
