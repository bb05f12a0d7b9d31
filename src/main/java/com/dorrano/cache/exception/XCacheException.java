/*
 * Checked exception for cache and summary backends, built from a message, a cause, or both, so a
 * wrapped driver error keeps its stack trace.
 */
package com.dorrano.cache.exception;

/**
 * Any failure of a cache or summary backend.
 */
public class XCacheException extends Exception {

    private static final long serialVersionUID = 1L;

    public XCacheException(String message) {
        super(message);
    }

    public XCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public XCacheException(Throwable cause) {
        super(cause);
    }
}
