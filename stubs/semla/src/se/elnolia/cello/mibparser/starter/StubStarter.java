/*
 * Stand-in SEMLA: the part of the maker's SEMLA test tool (mibparser.jar) that the launcher's
 * test mode starts. It serves the directories of the test mode property HTTP_ROOT as a stubbed
 * node over plain HTTP on 127.0.0.1 port 80. The stubbed MIB/MOM node is not rebuilt.
 */
package se.elnolia.cello.mibparser.starter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import se.elnolia.security.launcher.testmode.TmProperty;
import se.elnolia.security.launcher.testmode.TmStarterInterface;

public class StubStarter implements TmStarterInterface {

    private static final int HTTP_PORT = 80;

    public String getStarterOneLinerPresentationMessage() {
        return "Stand-in SEMLA: stubbed web server of HTTP_ROOT";
    }

    public String getParameterUsageMessage(final String parameter) {
        return parameter + " is not used by the stand-in SEMLA";
    }

    /**
     * Serves the HTTP_ROOT directories: the first directory that has the requested
     * file answers; none: 404. The server runs on daemon threads; this returns once it listens.
     */
    public void startStubbedWebServer() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File found = null;
                for (String root : TmProperty.HTTP_ROOT.getArray()) {
                    File file = new File(root, exchange.getRequestURI().getPath());
                    if (found == null && file.isFile()) {
                        found = file;
                    }
                }
                if (found == null) {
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
        // Threads started by a daemon thread are daemon threads too
        final CountDownLatch started = new CountDownLatch(1);
        Thread starter = new Thread("StubbedWebServer") {
            @Override
            public void run() {
                server.start();
                started.countDown();
            }
        };
        starter.setDaemon(true);
        starter.start();
        started.await();
    }

    public Object setStubbedNode() {
        return null;
    }

    public void initStubbedNodeWithMib(final String mibFile) {
    }

    public void initStubbedNodeWithMom(final String momFile) {
    }

    public void initStubbedNode(final String mibFile, final String momFile) {
    }
}
