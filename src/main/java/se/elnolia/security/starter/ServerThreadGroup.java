package se.elnolia.security.starter;

import se.elnolia.security.utils.EmLogger;

/**
 * The thread group of the launcher server's threads. What these threads
 * do not catch is reported to the starter's log.
 */
public class ServerThreadGroup extends ThreadGroup {

    private static final EmLogger LOG = EmLogger.STARTER;

    public ServerThreadGroup() {
        super("LauncherServer");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LOG.severe("Uncaught exception in the launcher server thread " + thread.getName(), throwable);
    }
}
