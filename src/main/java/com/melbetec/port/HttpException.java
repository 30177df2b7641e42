/*
 * An IOException that keeps the HTTP status code. The one-argument form uses "HTTP " followed by
 * the status as its message.
 */
package com.melbetec.port;

import java.io.IOException;

public final class HttpException extends IOException {
    public final int statusCode;

    public HttpException(int status, String message) {
        super(message);
        this.statusCode = status;
    }

    public HttpException(int status) {
        this(status, "HTTP " + status);
    }
}
