/*
 * Wraps an input stream and stores an expected size. Reads pass straight through FilterInputStream
 * unchanged.
 */
package com.melbetec.port;

import java.io.FilterInputStream;
import java.io.InputStream;

public final class NonClosingInputStream extends FilterInputStream {
    public final int expectedSize;

    public NonClosingInputStream(InputStream inputStream, int expectedSize) {
        super(inputStream);
        this.expectedSize = expectedSize;
    }

    // Leaves the wrapped stream open.
    @Override
    public final void close() {
    }
}
