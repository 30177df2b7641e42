/*
 * Reports that a task finished, or reports an error message with its IOException.
 */
package com.melbetec.port;

import java.io.IOException;

public interface TaskCallback {
    void onDone();
    void reportError(String text, IOException e);
}
