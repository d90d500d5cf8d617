/*
 * Exercises Authenticator's handshake over a loopback socket. startServerSide runs
 * authenticateTheClient for one connection on an executor thread. Each test plays the client,
 * either through authenticateTowardsServer or by writing the protocol messages by hand. In the
 * hand-written exchange the client sends an AuthRequest and reads a suffix string. It then reads
 * the secret file named from the address and that suffix and sends one byte and an AuthSecret. The
 * Response it gets back has status 0 for accepted and 1 for refused.
 */
package se.elnolia.security.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthenticatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ServerSocket serverSocket;
    private Authenticator authenticator;
    private Future<Response> serverSide;

    @Before
    public void startServerSide() throws Exception {
        authenticator = new Authenticator();
        authenticator.init(folder.getRoot().getPath(), "10.0.0.1");
        // Port 0 lets the system pick a free port, which tests read back with getLocalPort.
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        serverSide = executor.submit(new Callable<Response>() {
            public Response call() throws Exception {
                Socket socket = serverSocket.accept();
                // Each side creates and flushes its output stream before its input stream.
                // ObjectInputStream's constructor blocks until it has read the other side's stream
                // header, so opening inputs first on both ends would deadlock.
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                // The AuthRequest is read and dropped here, so authenticateTheClient starts right
                // after it.
                in.readObject(); // the AuthRequest
                Response response = authenticator.authenticateTheClient(out, in, socket.getPort());
                // Sends the result to the client and also returns it through the Future, so a test
                // can check the status on both ends.
                out.writeObject(response);
                out.flush();
                return response;
            }
        });
    }

    @After
    public void stop() throws Exception {
        // Closing the server socket ends an accept that no client reached.
        executor.shutdownNow();
        serverSocket.close();
    }

    @Test
    public void theRightSecretIsAccepted() throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());

        assertTrue(authenticator.authenticateTowardsServer(socket, in, out));
        assertEquals(0, serverSide.get().getStatus());
        socket.close();
    }

    @Test
    public void aTamperedSecretIsRefused() throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());

        out.writeObject(new AuthRequest("intruder"));
        out.flush();
        String suffix = (String) in.readObject();
        byte[] secret = Files.readAllBytes(new File(folder.getRoot(), ".secret_string10.0.0.1" + suffix).toPath());
        // Changing only the first byte keeps the length right but the content wrong, so status 1
        // is expected on both ends.
        secret[0]++;
        // The server below reads exactly one byte with in.read() before the secret object, so this
        // byte is part of the exchange.
        out.write(0);
        out.writeObject(new AuthSecret(secret));
        out.flush();

        assertEquals(1, ((Response) in.readObject()).getStatus());
        assertEquals(1, serverSide.get().getStatus());
        socket.close();
    }

    @Test
    public void aSuffixThatLeadsOutOfTheSecretDirectoryIsRefused() throws Exception {
        File other = folder.newFile("private");
        Files.write(other.toPath(), "private".getBytes("UTF-8"));
        Files.setPosixFilePermissions(other.toPath(), PosixFilePermissions.fromString("rw-------"));
        // With a directory named by the file prefix plus "x", the suffix "x/../private" resolves
        // to the file private in the same folder. That file is readable and has mode rw-------.
        folder.newFolder(".secret_string10.0.0.1x");
        final ServerSocket otherServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Executors.newSingleThreadExecutor().submit(new Callable<Object>() {
            public Object call() throws Exception {
                Socket socket = otherServer.accept();
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                in.readObject(); // the AuthRequest
                // authenticateTowardsServer must refuse this suffix and return false, even though
                // this server answers with status 0.
                out.writeObject("x/../private");
                out.flush();
                in.read();
                Object secret = in.readObject();
                out.writeObject(new Response(0, "OK"));
                out.flush();
                return secret;
            }
        });
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), otherServer.getLocalPort());
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());

        assertFalse(authenticator.authenticateTowardsServer(socket, in, out));
        // Checks that refusing the suffix left the file it names in place.
        assertTrue(other.exists());
        socket.close();
        otherServer.close();
    }
}
