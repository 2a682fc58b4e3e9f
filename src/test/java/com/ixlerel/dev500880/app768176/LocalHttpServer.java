/*
 * Stands in for remote HTTP servers in tests, serving fixed bodies from memory on a loopback port
 * the system picks. serve registers a body and content type under a path, url builds the address
 * from the bound port, and the handler answers each request from those maps. Every request is
 * counted by path, served or not, and hitsOf reads that count. The handler runs on the server's
 * threads while the test registers paths, hence the concurrent maps.
 */
package com.ixlerel.dev500880.app768176;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The servers the app talks to (stream status pages, podcast feeds, remote audio files), played by
 * the JDK's HTTP server on loopback with the test's own files. A path not served answers 404.
 */
final class LocalHttpServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Keyed by request path; counts requests that got 404 too.
     */
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    LocalHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = bodies.get(path);
            if (body == null) {
                // -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // Content length is fixed to the body's size before it is written.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Later calls for the same path replace the earlier body and type.
     */
    LocalHttpServer serve(String path, String contentType, byte[] body) {
        bodies.put(path, body);
        types.put(path, contentType);
        return this;
    }

    LocalHttpServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * 0 for a path never requested.
     */
    int hitsOf(String path) {
        AtomicInteger count = hits.get(path);
        return count != null ? count.get() : 0;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
