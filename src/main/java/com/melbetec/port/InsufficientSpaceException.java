package com.melbetec.port;

import java.io.IOException;

/**
 * An IOException that carries only a message.
 */
public final class InsufficientSpaceException extends IOException {
    public InsufficientSpaceException(String message) {
        super(message);
    }
}
