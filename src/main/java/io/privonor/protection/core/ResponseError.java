/*
 * Immutable error detail. It is built either from explicit text and code, or from an exception
 * whose message it copies with code 0.
 */
package io.privonor.protection.core;

public class ResponseError {

    public final String title;
    public final String message;
    public final int code;
    public final Exception exception;

    public ResponseError(final String title, final String message, final int code) {
        this.title = title;
        this.message = message;
        this.code = code;
        this.exception = null;
    }

    public ResponseError(final String title, final Exception exception) {
        this.title = title;
        // A null exception throws NullPointerException here.
        this.message = exception.getMessage();
        this.code = 0;
        this.exception = exception;
    }

    /**
     * Leaves the title null.
     */
    public ResponseError(final Exception exception) {
        this(null, exception);
    }
}
