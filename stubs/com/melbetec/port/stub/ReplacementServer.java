/*
 * Stand-in for the outside servers the app talks to (the GitHub releases API and asset downloads,
 * the MediaFire page and its direct link, the update server). None of them can be reached here, so
 * this small loopback HTTP server serves their files from a site folder instead: a request for
 * /<host>/<path> answers the file <siteRoot>/<host>/<path>. The start runner and the tests route the
 * code's https URLs here, so the URLs in the code stay as written.
 *
 * The update server's code redemption (resgatar.php) is an access check: this stand-in always refuses.
 */
package com.melbetec.port.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReplacementServer implements AutoCloseable {

    private final HttpServer server;
    private final File siteRoot;
    private volatile long cutAfter = -1;

    public ReplacementServer(File siteRoot) throws IOException {
        this.siteRoot = siteRoot;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The next GET sends only this many body bytes, then the connection drops. */
    public void cutAfter(long bytes) {
        cutAfter = bytes;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream ignored = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/resgatar.php")) {
                refuse(exchange);
                return;
            }
            File file = new File(siteRoot, path);
            if (!file.getCanonicalPath().startsWith(siteRoot.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "not found");
                return;
            }
            long length = file.length();
            long start = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String from = range.substring(6, range.indexOf('-'));
                start = from.isEmpty() ? 0 : Long.parseLong(from);
            }
            if (start > length) {
                send(exchange, 416, "range not satisfiable");
                return;
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json")
                    ? "application/json" : file.getName().endsWith(".html") ? "text/html" : "application/octet-stream");
            if (start > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, head ? -1 : length - start);
            if (head) {
                return;
            }
            long limit = cutAfter;
            cutAfter = -1;
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[8192];
                long sent = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    if (limit >= 0 && sent + read > limit) {
                        out.write(buffer, 0, (int) (limit - sent));
                        out.flush();
                        throw new IOException("connection cut");
                    }
                    out.write(buffer, 0, read);
                    sent += read;
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The code redemption never grants: every code is answered as expired. */
    private void refuse(HttpExchange exchange) throws IOException {
        send(exchange, 200, "{\"erro\":\"vencido\"}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
