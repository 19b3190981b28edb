package com.garnetor.soap;

public class HeaderProcessingException extends Exception {
    /**
     * Creates a new exception
     * @param message The exception message
     */
    public HeaderProcessingException(String message) {
        super(message);
    }
}
