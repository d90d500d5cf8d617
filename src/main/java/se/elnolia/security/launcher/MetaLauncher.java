package se.elnolia.security.launcher;

import java.util.Properties;

import se.elnolia.security.utils.EmLogger;

public class MetaLauncher implements MetaLauncherInterface {

    private static final EmLogger LOG = EmLogger.LAUNCHER;

    /**
     * Get the actual system Launcher that is responsible for the
     * application that was demanded.
     * @param l the application for which system the Launcher is chosen
     * */
    public VersionedLauncherInterface getLauncher(Launchable l) {
        return theServer.getLauncher(l);
    }

    public static void setDelegate(MetaLauncherInterface server) {
        theServer = server;
    }

    public Launchable runApplication(String path_ref, String name_ref, Properties arguments_ref, Launchable parent_ref)
            throws LauncherException {
        return (runApplicationStatic(path_ref, name_ref, arguments_ref, parent_ref));
    }

    /** Static variant that delegates to the active server.
     * @see {@link #runApplication}
     */
    public static Launchable runApplicationStatic(String path_ref, String name_ref, Properties arguments_ref,
            Launchable parent_ref) throws LauncherException {
        LOG.fine("calling the server from runApplicationStatic");
        return (theServer.runApplication(path_ref, name_ref, arguments_ref, parent_ref));
    }

    /**
     * @param vl the versioned launcher of the exiting application
     * */
    public void onExit(VersionedLauncherInterface vl) {
        onExitStatic(vl);
    }

    /** 
     * @see {@link #onExit}
     */
    public static void onExitStatic(VersionedLauncherInterface vl) {
        theServer.onExit(vl);
    }

    @Override
    public void setExceptionHandler(Launchable l, ExceptionHandlerInterface ehi) {
        theServer.setExceptionHandler(l, ehi);
    }

    /**
     * Active server, the delegate that all calls are forwarded to.
     */
    private static MetaLauncherInterface theServer = null;

}
