/*
 * Wraps an input stream and stores an expected size. Reads pass straight through FilterInputStream
 * unchanged.
 */
package com.melbetec.port;

import java.io.FilterInputStream;
import java.io.InputStream;

public final class ProgressInputStream extends FilterInputStream {
    public final int expectedSize;

    public ProgressInputStream(InputStream inputStream, int i) {
        super(inputStream);
        this.expectedSize = i;
    }

    // Leaves the wrapped stream open.
    @Override
    public final void close() {
        int i = this.expectedSize;
    }
}
