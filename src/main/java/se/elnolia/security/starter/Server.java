package se.elnolia.security.starter;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import se.elnolia.security.launcher.ExceptionHandlerInterface;
import se.elnolia.security.launcher.Launchable;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.MetaLauncher;
import se.elnolia.security.launcher.MetaLauncherInterface;
import se.elnolia.security.launcher.VersionedLauncherAdapter;
import se.elnolia.security.launcher.VersionedLauncherInterface;
import se.elnolia.security.utils.EmLogger;

/**
 * The local launcher server of the starter. It runs the application of the
 * Starter that created it, then listens on a loopback port for later Starters
 * of the same user, host and display, which authenticate and have their
 * applications run in this JVM. It is the meta launcher of its launcher, and
 * stops, and ends its JVM, when no application is left running.
 */
public class Server implements Runnable, MetaLauncherInterface {

    private static final EmLogger LOG = EmLogger.STARTER;
    /**
     * Setting the system property se.elnolia.security.launcher.noExitOnError to true keeps onExit
     * from ending the JVM.
     */
    private static final boolean OK_TO_CALL_SYSTEM_EXIT = !Boolean.getBoolean("se.elnolia.security.launcher.noExitOnError");
    /**
     * Exact class names that resolveClass accepts. Hashtable is needed because deserializing a
     * Properties also resolves its superclass. A new type in a request, or in its fields, has to
     * be added here or its connection fails.
     */
    private static final List<String> CLIENT_CLASSES = Arrays.asList(AuthRequest.class.getName(),
            AuthSecret.class.getName(), Request.class.getName(), CloseConnectionRequest.class.getName(),
            Properties.class.getName(), Hashtable.class.getName(), "[B", "[Ljava.lang.Object;");

    private final String networkElement;
    private final ServerThreadGroup threadGroup;
    private final VersionedLauncherAdapter launcher;
    private ServerSocket serverSocket;
    private boolean up = false;

    /**
     * @param secretDirs the directories under rootPath where the secrets of the authentication are written
     * @param rootPath the root of the directories of the connection information
     * @param networkElement the NE of the Starter
     * @param remotePort the port of the NE
     * @param group the thread group of the server's threads
     */
    public Server(String[] secretDirs, String rootPath, String networkElement, String remotePort,
            ServerThreadGroup group) throws LauncherException {
        // For example, rootPath "/r" with {"u", "h"} gives "/r/u/h" on Unix.
        StringBuilder secretDir = new StringBuilder(rootPath);
        for (String dir : secretDirs) {
            secretDir.append(File.separator).append(dir);
        }
        Authenticator.getInstance().init(secretDir.toString(), networkElement);
        this.networkElement = networkElement;
        this.threadGroup = group;
        LOG.fine("Server for " + networkElement + ", port " + remotePort);
        launcher = new VersionedLauncherAdapter(getClass().getClassLoader());
        // Registers this server so that the launcher's onExit, and MetaLauncher, reach this
        // server.
        launcher.setMetaLauncher(this);
        MetaLauncher.setDelegate(this);
    }

    /**
     * Runs the application of the Starter that created this server.
     */
    public void handleRequestLocal(Properties arguments) throws LauncherException {
        runApplication(arguments.getProperty("applPath"), arguments.getProperty("hostname"), arguments, null);
    }

    public synchronized boolean isUp() {
        return up;
    }

    /**
     * Listens on a free loopback port and serves the Starters that connect to it.
     */
    public void run() {
        try {
            // Port 0 lets the system choose a free port. Binding to loopback only keeps other
            // hosts from connecting.
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // The port is published before up is set and before the waiters are woken.
            ConnInfoHandler.getInstance().setPortLocal(socket.getLocalPort());
            synchronized (this) {
                serverSocket = socket;
                up = true;
            }
        } catch (IOException e) {
            LOG.severe("The launcher server for " + networkElement + " could not listen: " + e.getMessage());
            return;
        } finally {
            // wake the Starter that waits for the server to come up
            synchronized (this) {
                // This also runs when binding fails, so a waiter must check isUp rather than
                // assume the server listens.
                notifyAll();
            }
        }
        LOG.info("The launcher server for " + networkElement + " listens on port " + serverSocket.getLocalPort());
        // The loop ends when onExit closes the socket. The accept that this interrupts then fails
        // without a warning.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                // Each connection gets its own thread in the server's group, so a slow client
                // blocks no other client.
                new Thread(threadGroup, new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "LauncherServerConnection").start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    LOG.warning("The launcher server could not accept a connection: " + e.getMessage());
                }
            }
        }
    }

    /*
     * One connection: an authentication, then runApplication requests until
     * the client closes the connection.
     */
    private void serve(Socket socket) {
        try {
            // The output stream and its header are flushed before the input stream is made,
            // because the ObjectInputStream constructor blocks until the peer's header arrives.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
                // only the classes that a Starter sends are read from a client
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!CLIENT_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not sent by a Starter");
                    }
                    return super.resolveClass(desc);
                }
            };
            // A connection must open with an AuthRequest; anything else closes it without an
            // answer.
            if (!(in.readObject() instanceof AuthRequest)) {
                return;
            }
            Response authentication = Authenticator.getInstance().authenticateTheClient(out, in, socket.getPort());
            out.writeObject(authentication);
            out.flush();
            // The client receives the failed response before the connection closes.
            if (authentication.getStatus() != 0) {
                LOG.warning("A client of the launcher server failed to authenticate");
                return;
            }
            // Any object that is not a Request ends the connection normally.
            for (Object request = in.readObject(); request instanceof Request; request = in.readObject()) {
                out.writeObject(handleRequest((Request) request));
                out.flush();
            }
        } catch (Exception e) {
            LOG.warning("The connection to a client of the launcher server failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                LOG.fine("Could not close a client connection: " + e.getMessage());
            }
        }
    }

    private Response handleRequest(Request request) {
        if (!"runApplication".equals(request.getMethod())) {
            return new Response(1, "Unknown request " + request.getMethod());
        }
        // The first parameter must be a Properties. Any other type throws, and serve then closes
        // the connection.
        Properties arguments = (Properties) request.getParams()[0];
        try {
            handleRequestLocal(arguments);
            return new Response(0, "OK");
        } catch (LauncherException e) {
            // For example, "Could not start" plus ": " and the cause's message. Without a cause,
            // nothing is appended.
            String message = e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage());
            // The properties of a LauncherException cannot be serialized
            Exception sent = new Exception(message);
            sent.setStackTrace(e.getStackTrace());
            return new Response(1, message, sent);
        }
    }

    public Launchable runApplication(String path, String name, Properties arguments, Launchable parent)
            throws LauncherException {
        return launcher.runApplication(path, name, arguments, parent);
    }

    /**
     * The launcher that runs the application, or null.
     */
    public VersionedLauncherInterface getLauncher(Launchable l) {
        // Only this server's single launcher can run the launchable.
        if (launcher.getRunningApplications().contains(l) || launcher.getRunningResources().contains(l)) {
            return launcher;
        }
        return null;
    }

    public void setExceptionHandler(Launchable l, ExceptionHandlerInterface eh) {
        VersionedLauncherInterface runner = getLauncher(l);
        if (runner != null) {
            runner.setExceptionHandler(l, eh);
        }
    }

    /**
     * Stops the server, and ends the JVM, when no application is left running.
     */
    public void onExit(VersionedLauncherInterface l) {
        // Checks the launcher's lists again and stops only when both are empty.
        if (!launcher.getRunningApplications().isEmpty() || !launcher.getRunningResources().isEmpty()) {
            return;
        }
        LOG.info("No application is left running; the launcher server for " + networkElement + " stops");
        synchronized (this) {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                LOG.warning("Could not close the launcher server socket: " + e.getMessage());
            }
        }
        // Runs after the socket is closed, and before the JVM may be ended.
        ConnInfoHandler.getInstance().deleteConnInfo();
        if (OK_TO_CALL_SYSTEM_EXIT) {
            System.exit(0);
        }
    }
}
