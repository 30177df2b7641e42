package com.melbetec.port;

import java.io.IOException;

/**
 * An IOException that carries only a message.
 */
public final class ArchiveException2 extends IOException {
    public ArchiveException2(String message) {
        super(message);
    }
}
