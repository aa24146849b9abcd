/*
 * Serves files under stubs/podcast over plain HTTP so tests can fetch episodes and pages from a
 * local host. Each request path is resolved against ROOT; a missing file gets an empty 404, and
 * any other file is read whole and written in 512-byte pieces, each flushed, with a 100 ms pause
 * after each piece while slow is set.
 */
package com.mivorio.dev459376.app636508;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The podcast host for the tests: serves stubs/podcast on 127.0.0.1:8089, as
 * `python3 -m http.server 8089 -d stubs/podcast` does for a run. slow sends the body in small
 * pieces; html answers every file as text/html.
 */
final class PodcastServer {
    static final File ROOT = new File("stubs/podcast");
    private final HttpServer server;
    /**
     * Volatile because the test thread flips these flags while the server's own thread reads them
     * during a transfer.
     */
    volatile boolean slow;
    volatile boolean html;

    PodcastServer() throws IOException {
        // The port is fixed, so a second instance cannot bind until stop() has run on the first;
        // backlog 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(ROOT, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        // Every file that is not treated as a page is labelled audio/wav, whatever its extension.
        boolean page = html || file.getName().endsWith(".html");
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
        // The length is declared before writing, so the pieces must add up to it exactly: a
        // 1300-byte file goes out as 512, 512 and 276 bytes.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int done = 0; done < body.length; done += 512) {
                out.write(body, done, Math.min(512, body.length - done));
                out.flush();
                if (slow) {
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
        exchange.close();
    }

    void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
