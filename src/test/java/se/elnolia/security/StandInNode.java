package se.elnolia.security;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the stand-in node's tree (stubs/node/root) in this JVM, on a free loopback port.
 * Directories given first are searched first, so that a test can replace a file of the node.
 */
public class StandInNode {

    public static final File ROOT = new File("stubs/node/root");

    private final HttpServer server;

    public StandInNode(final File... overlays) throws IOException {
        // Port 0 lets the system pick a free port, so several nodes can run at once.
        this(0, overlays);
    }

    /** A node on the given port; 80 is the only one that the Starter and its dialog accept. */
    public StandInNode(int port, final File... overlays) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File found = null;
                for (File root : overlays) {
                    // The first overlay that holds the path wins; once found is set, the later
                    // overlays are skipped.
                    found = found != null ? found : file(root, exchange);
                }
                found = found != null ? found : file(ROOT, exchange);
                if (found == null) {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] content = Files.readAllBytes(found.toPath());
                    exchange.sendResponseHeaders(200, content.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(content);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    private static File file(File root, HttpExchange exchange) {
        // The request path is resolved under root as it stands; a directory or a missing file
        // gives null, so the next root is tried.
        File file = new File(root, exchange.getRequestURI().getPath());
        return file.isFile() ? file : null;
    }

    /** The host name and port of the node, as the launcher takes them. */
    public String hostname() {
        // The port is the one actually bound, so a node created with port 0 reports its real port.
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public URL url() throws IOException {
        return new URL("http://" + hostname());
    }

    public void stop() {
        server.stop(0);
    }
}
