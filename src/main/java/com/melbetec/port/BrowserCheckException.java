package com.melbetec.port;

import java.io.IOException;

/**
 * An IOException that carries only a message.
 */
public final class BrowserCheckException extends IOException {
    public BrowserCheckException(String message) {
        super(message);
    }
}
