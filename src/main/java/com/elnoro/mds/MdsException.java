/*
 * Unchecked exception for MDS failures that may carry a numeric status. Only the
 * message-and-status constructor sets it, so getStatusCode returns null for all others.
 */
package com.elnoro.mds;

public final class MdsException extends RuntimeException {
    private Integer statusCode = null;

    public MdsException(String message) {
        super(message);
    }

    public MdsException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public MdsException(String message, Throwable cause) {
        super(message, cause);
    }

    public MdsException(Throwable cause) {
        super(cause);
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * Passes an existing MdsException through unchanged and wraps anything else as its cause.
     */
    public static MdsException from(Throwable throwable) {
        return (throwable instanceof MdsException) ? (MdsException) throwable : new MdsException(throwable);
    }
}
