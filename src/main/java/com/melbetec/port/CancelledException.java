package com.melbetec.port;

import java.io.IOException;

/**
 * IOException with a fixed message, thrown when a download is cancelled.
 */
public final class CancelledException extends IOException {
    public CancelledException() { super("cancelado"); }
}
