package com.bridatro.rdf.cci.util.exception;

/**
 * A general exception for creating content view objects from structured information sources
 * e.g. ontology-base reasoner or sparql based queries 
 *
 */
public class ContentViewException extends Exception {

    /**
     * This is a checked exception, so callers must catch or declare it. Each constructor only
     * delegates to Exception.
     */
    public ContentViewException() {
    }

    public ContentViewException(String message) {
        super(message);
    }

    public ContentViewException(Throwable cause) {
        super(cause);
    }

    public ContentViewException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
