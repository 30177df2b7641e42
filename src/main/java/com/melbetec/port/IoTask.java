package com.melbetec.port;

import java.io.IOException;

/**
 * A unit of blocking work that returns a result string and may throw IOException.
 */
public interface IoTask {
    String run() throws IOException;
}
