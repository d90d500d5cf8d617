/*
 * Before each test, a Server with the same dirs, root and address as the ConnInfoHandler singleton
 * handles the first application itself and then starts on its own thread. Its port is then written
 * and read back through ConnInfoHandler. runApplication plays a later Starter over that port:
 * authentication first, then a runApplication Request and a CloseConnectionRequest. Tests check
 * the Launcher's running applications and the Response for a wrong secret or a missing
 * application. They also check that the port file and listening socket are gone after the last
 * exit.
 */
package se.elnolia.security.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.elnolia.security.StandInNode;
import se.elnolia.security.launcher.Launchable;
import se.elnolia.security.launcher.Launcher;

/**
 * The server as the Starter creates and drives it, with the stand-in node served in this JVM.
 */
public class ServerTest {

    /**
     * Under root these become host/display, where the port and secret files are found.
     */
    private static final String[] SECRET_DIRS = { "host", "display" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The test checks one running application right after the server's first request, so this
     * instance sees what the Server starts.
     */
    private final Launcher launcher = Launcher.getInstance(getClass().getClassLoader());
    private StandInNode node;
    private String root;
    private Properties arguments;
    private int port;

    @Before
    public void startTheFirstApplication() throws Exception {
        // Sends the launcher's cache to a temporary folder; exitAll clears the property again.
        System.setProperty("se.elnolia.security.launcher.cachedirname", folder.newFolder("cache").getPath());
        node = new StandInNode();
        root = new File(folder.getRoot(), ".launcher").getPath();
        arguments = new Properties();
        arguments.setProperty("applPath", "/em/sample/sample_config.xml");
        arguments.setProperty("protocol", "http");
        arguments.setProperty("hostname", node.hostname());

        ConnInfoHandler connInfoHandler = ConnInfoHandler.getInstance();
        connInfoHandler.init(SECRET_DIRS, root, "127.0.0.1");
        Server server = new Server(SECRET_DIRS, root, "127.0.0.1", "", new ServerThreadGroup());
        // The first application starts before the server thread runs, so each test begins with
        // exactly one running application.
        server.handleRequestLocal(arguments);
        new Thread(server).start();
        // Waits on the server's monitor until isUp is true. The check before each wait also covers
        // a notify that came before waiting.
        synchronized (server) {
            while (!server.isUp()) {
                server.wait();
            }
        }
        // The port is written only once the server is up.
        connInfoHandler.prepareForWrite(SECRET_DIRS, root, "127.0.0.1");
        connInfoHandler.setPort();
        port = connInfoHandler.getPort();
    }

    @After
    public void exitAll() {
        // Exits each running application and reports it with onExit, so the launcher's list
        // empties.
        for (Launchable running : launcher.getRunningApplications()) {
            running.exit();
            launcher.onExit(running);
        }
        node.stop();
        System.clearProperty("se.elnolia.security.launcher.cachedirname");
    }

    /** Connects as a Starter does; sends the secret of the server, or a tampered one. */
    private Response runApplication(Properties runArguments, boolean tamper) throws Exception {
        Socket socket = new Socket("localhost", port);
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        try {
            // The request names a user and this socket's local port.
            out.writeObject(new AuthRequest("user@" + socket.getLocalPort()));
            out.flush();
            String suffix = (String) in.readObject();
            // The secret file name joins the address with the suffix the server sent.
            byte[] secret = Files.readAllBytes(new File(root, "host/display/.secret_string127.0.0.1" + suffix).toPath());
            if (tamper) {
                secret[0]++;
            }
            out.write(0);
            out.writeObject(new AuthSecret(secret));
            out.flush();
            Response authentication = (Response) in.readObject();
            // A refused authentication ends the exchange before the request is sent, so nothing
            // can start.
            if (authentication.getStatus() != 0) {
                return authentication;
            }
            // The run arguments and this JVM's system properties are sent as the two request
            // parameters.
            out.writeObject(new Request("runApplication", new Object[] { runArguments, System.getProperties() }));
            Response response = (Response) in.readObject();
            out.writeObject(new CloseConnectionRequest());
            return response;
        } finally {
            socket.close();
        }
    }

    @Test
    public void aLaterStarterHasItsApplicationRunInThisJvm() throws Exception {
        assertTrue(port > 0);
        assertEquals(1, launcher.getRunningApplications().size());

        Response response = runApplication(arguments, false);

        assertEquals(response.getMsg(), 0, response.getStatus());
        assertEquals(2, launcher.getRunningApplications().size());
    }

    @Test
    public void aWrongSecretIsRefusedAndStartsNothing() throws Exception {
        assertEquals(1, runApplication(arguments, true).getStatus());
        assertEquals(1, launcher.getRunningApplications().size());
    }

    @Test
    public void anApplicationThatTheNodeLacksIsAnsweredWithItsError() throws Exception {
        // The clone keeps protocol and hostname and changes only applPath, so any failure comes
        // from the path.
        Properties missing = (Properties) arguments.clone();
        missing.setProperty("applPath", "/em/missing_config.xml");

        Response response = runApplication(missing, false);

        assertEquals(1, response.getStatus());
        assertTrue(response.getMsg(), response.getMsg().contains("/em/missing_config.xml"));
        // The error Response carries the exception, and its message equals the response message.
        assertEquals(response.getMsg(), response.getExc().getMessage());
    }

    @Test
    public void theServerStopsWhenTheLastApplicationExits() throws Exception {
        File portFile = new File(root, "host/display/.portinfo127.0.0.1");
        assertTrue(portFile.isFile());

        // Called directly so the effect can be checked inside the test. The later @After run finds
        // no running applications.
        exitAll();

        assertFalse(portFile.exists());
        try {
            // A ConnectException means nothing accepts on the port any more. A successful connect
            // falls through to the AssertionError.
            new Socket("localhost", port).close();
            throw new AssertionError("the server still listens");
        } catch (java.net.ConnectException expected) {
            // stopped
        }
    }
}
