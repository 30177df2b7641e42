package com.melbetec.port;

import java.io.IOException;

/**
 * IOException that also keeps its message in a public field.
 */
public final class DownloadException2 extends IOException {
    public final String message;
    public DownloadException2(String msg) { super(msg); this.message = msg; }
}
