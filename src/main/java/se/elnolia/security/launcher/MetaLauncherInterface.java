package se.elnolia.security.launcher;

import java.util.Properties;

/**
 * Hidden interface that drives the calls from the Launcher into the Installer.
 * It should not be publicly exposed.
 * 
 */

public interface MetaLauncherInterface {
    /** Should be running when the application is exiting. */
    public void onExit(VersionedLauncherInterface l);

    /**
     * Runs an application.
     * 
     * @param path_ref
     *            the reference to the resource that has been requested to get
     *            running.
     * @param name_ref
     *            a string representation of the module name.
     * @param arguments_ref
     *            additional program arguments.
     * @param parent_ref
     *            a reference to the parent application.
     * @return an instance of the application as it was started.
     * @throws LauncherException
     *             if the method was unable to launch the application.
     * */
    public Launchable runApplication(String path_ref, String name_ref, Properties arguments_ref, Launchable parent_ref)
            throws LauncherException;

    /** Trying to get hold of our Launcher to set the Exception handler on. */
    public VersionedLauncherInterface getLauncher(Launchable l);

    public void setExceptionHandler(Launchable l, ExceptionHandlerInterface eh);

}
