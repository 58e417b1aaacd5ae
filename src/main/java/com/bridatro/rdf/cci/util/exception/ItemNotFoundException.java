package com.bridatro.rdf.cci.util.exception;

/**
 * Thrown when a requested item cannot be found.
 */
public class ItemNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception that carries only a message and never a cause.
     */
    public ItemNotFoundException(String message) {
        super(message);
    }

}
