package com.melbetec.port;

/**
 * Signals that a piece of work has finished.
 */
public interface DoneCallback {
    void onDone();
}
