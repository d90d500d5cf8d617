package se.elnolia.security.launcher;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Observer;
import java.util.Properties;

import se.elnolia.security.launcher.download.DownloadListener;

/**
 * API for starting an application or a resource inside the same JVM.
 * 
 */

public interface LauncherInterface {

    /**
     * Runs an application.
     * 
     * @param path_ref
     *            The URL of the application to start
     * @param name_ref
     *            The application name, may be any string
     * @param arguments_ref
     *            The arguments for the application
     * @param parent_ref
     *            the parent application reference
     * @return The Launchable object representing the running application.
     */
    public Launchable runApplication(String path_ref, String name_ref, Properties arguments_ref, Launchable parent_ref)
            throws LauncherException;

    /**
     * Runs a resource.
     * 
     * @see se.elnolia.security.launcher.LauncherInterface#runApplication(String,
     *      String, Properties, Launchable)
     * 
     * @param path
     *            resulting resource url
     * @param name
     *            the NE name currently in focus
     * @param args
     *            the properties that possibly drive the download process
     * @param parent
     *            a common application reference
     * @return The Launchable object representing the running resource.
     * @throws LauncherException
     */
    public Launchable runResource(String path, String name, Properties args, Launchable parent) throws LauncherException;

    /**
     * Checks if an NE has the same version as the one of the given application.
     * 
     * @param neAddress
     *            an IP address of the NE.
     * @param l
     *            the application reference.
     * @return <code>true</code> if the versions are the same.
     */

    public boolean hasNESameVersion(String neAddress, Launchable l);

    /**
     * Checks if an NE has the same security state as the one of the given
     * application.
     * 
     * @param NEAddress
     *            an IP address of the NE.
     * @param l
     *            the application reference.
     * @return <code>true</code> if the security states are the same.
     */

    public boolean hasNESameSecurityState(String NEAddress, Launchable l);

    /**
     * Download a specified file from an NE.
     * 
     * @param fileURL
     *            the URL of the file on the NE.
     * @param dl
     *            a callback object for receiving status on the download
     */

    public String getFile(URL fileURL, DownloadListener dl) throws LauncherException;

    /**
     * If called <b>after</b> successful return of runApplication(), it will
     * notify the Launcher that the application has finished its work.
     */
    public void onExit(Launchable l);

    /*
     * The following methods regard the current application state as seen by the
     * Launcher.
     */

    /**
     * Get all running applications currently registered by the launcher.
     */
    public Collection<Launchable> getRunningApplications();

    /**
     * Get all running resources currently registered by the launcher.
     */
    public Collection<Launchable> getRunningResources();

    /**
     * Gets the version of an application, i.e. an application revision.
     * 
     * @param l
     *            the application reference
     * 
     * @return application version parameters as a property instance where each
     *         key/value pair represent a parameter name and a value.
     */
    public Properties getApplVersion(Launchable l);

    /**
     * Gets the configuration files of an application.
     * 
     * @param l
     *            the application reference
     * 
     * @return a collection of ApplicationFileInterface instances.
     */

    public Collection<ApplicationFileInterface> getConfigurationFiles(Launchable l);

    /**
     * Instructs the Launcher to switch NE and to change the NEAddress for
     * future lookup.
     * 
     * @param neAddr
     *            the NE to switch to
     * @param l
     *            the application that will be up with the new information
     * @throws LauncherException
     */
    public void NESwitch(String neAddr, Launchable l) throws LauncherException;

    /**
     * Set the exception handler for the given application.
     */
    public void setExceptionHandler(Launchable l, ExceptionHandlerInterface eh);

    /**
     * Revision B of this interface.
     */
    public static interface RevB extends LauncherInterface {

        /**
         * Overload of getFile from LauncherInterface that also takes a product number, a product
         * revision and a file name alongside the URL and the DownloadListener callback. Because
         * the parameter list differs, it does not replace the base getFile, so any class
         * implementing RevB or a later revision, up to RevLATEST, must provide both versions. Like
         * the base method, it returns a String and reports failure through LauncherException.
         * Because it is declared here and not in LauncherInterface, classes that implement only
         * the base interface are not required to provide it. Callers holding only a
         * LauncherInterface reference can reach it only through a reference typed as RevB or a
         * later revision.
         */
        public String getFile(URL fileUrl, String productNumber, String productRevision, String filename,
                DownloadListener cb) throws LauncherException;

        /**
         * Gets the files the application is using.
         * 
         * @param af
         *            Application file reference
         * 
         * @return a Collection of files that the application is running. Thus
         *         the collection consists of instances of ApplicationFileInterface
         */
        public Collection<ApplicationFileInterface> getUsedJars(ApplicationFileInterface af);

        /**
         * Get the product number of the running launcher.
         */
        public String getProductNumber();
    }

    /**
     * Revision C of this interface, adding handling of file permissions.
     * 
     */
    public interface RevC extends LauncherInterface.RevB {

        /**
         * get a file and assign correct permissions to it.
         * 
         * @param theLocalFile
         *            the local file to download to
         * @param theURL
         *            to get the file from 
         * 
         * @return the file handle that the caller requested
         * @throws Exception
         */
        File getAndChmodFile(File theLocalFile, URL theURL) throws Exception;

    }

    /**
     * Revision D of this interface.
     */
    public interface RevD extends LauncherInterface.RevC {

        /**
         * Assigns correct permissions to a local file.
         * 
         * @param theLocalFile the local file handle
         * @return true for success, otherwise false
         */
        public boolean chmodFile(File theLocalFile);

    }

    /**
     * Revision E of this interface, enriched with observer registration
     * methods.
     * 
     */
    public interface RevE extends LauncherInterface.RevD {
        
        /**
         * Registers an observer for launcher events.
         * @param eventListener a handle for the application to listen into
         * the events.
         */
        public void addObserver(Observer eventListener);

        /**
         * 
         * @see se.elnolia.security.launcher.LauncherInterface.RevE#addObserver(java.util.Observer)
         */
        public void removeObserver(Observer eventListener);
    }

    /**
     * The latest revision of this interface.
     */
    public interface RevLATEST extends LauncherInterface.RevE   {

    }

}
