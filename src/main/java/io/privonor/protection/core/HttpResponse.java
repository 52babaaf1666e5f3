/*
 * Immutable result of one call: status code, body text and an optional error.
 */
package io.privonor.protection.core;

public class HttpResponse {

    public final int code;
    public final String body;
    public final ResponseError error;

    public HttpResponse(final int code, final String body, final ResponseError error) {
        this.code = code;
        this.body = body;
        this.error = error;
    }
}
