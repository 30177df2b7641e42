/*
 * Supplies a no-op progress listener and a helper that throws a checked IOException from code
 * whose signature declares no IOException.
 */
package com.melbetec.port;

import java.io.IOException;

/**
 * Progress listener that ignores progress; also throws an IOException without declaring it.
 */
public final class SneakyIoThrower implements ProgressListener {

    /**
     * The generic rethrow lets the compiler infer an unchecked type, so the IOException escapes
     * undeclared; callers write no throws clause yet receive an IOException.
     */
    public static void failWithMessage(String message) {
        try {
            throw new IOException(message);
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    @Override public void onProgress(long delta) {}

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
        throw (T) failure;
    }
}
