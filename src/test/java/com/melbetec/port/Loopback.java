package com.melbetec.port;

import com.melbetec.port.stub.ReplacementServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** Sends every https URL opened in this JVM to the loopback replacement server, keeping the code's URLs. */
public final class Loopback {

    private Loopback() {
    }

    public static synchronized void route(ReplacementServer server) {
        // Kept in system properties: Robolectric may load this class again in another sandbox, while
        // the URL factory can be set once per JVM.
        System.setProperty("loopback.port", String.valueOf(server.port()));
        if (System.getProperty("loopback.routed") == null) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String file = "/" + url.getHost() + url.getFile();
                    return new URL("http", "127.0.0.1", Integer.getInteger("loopback.port"), file).openConnection();
                }
            });
            System.setProperty("loopback.routed", "true");
        }
    }
}
