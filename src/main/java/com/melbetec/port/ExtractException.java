package com.melbetec.port;

import java.io.IOException;

/**
 * An IOException that carries only a message.
 */
public final class ExtractException extends IOException {
    public ExtractException(String message) {
        super(message);
    }
}
