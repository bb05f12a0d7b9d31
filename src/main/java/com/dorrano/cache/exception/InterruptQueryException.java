package com.dorrano.cache.exception;

/**
 * A cached entry carries the interrupt marker: the query behind it failed.
 */
public class InterruptQueryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every read that can meet the marker must declare or handle it.
     */
    public InterruptQueryException(String message) {
        super(message);
    }
}
