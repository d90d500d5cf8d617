package se.elnolia.security.launcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import se.elnolia.security.launcher.cache.CachedApplication;
import se.elnolia.security.launcher.cache.CachedFile;
import se.elnolia.security.launcher.testmode.TmUtilities;
import se.elnolia.security.launcher.testmode.TmUtilitiesExt;
import se.elnolia.security.launcher.util.PropertyConstants;
import se.elnolia.security.utils.EmLogger;

/** A Factory for creating applications/instances based on the information in a filemap
 *
 */
public enum ApplicationFactory {

    APPLICATION_FACTORY;
    private static final EmLogger LOG = EmLogger.LAUNCHER;
    private static int launchedApplications = 0;
    private HashMap<EmClassLoader, ApplicationClassLoader> classLoaders;
    private LauncherEventDispatcher launcherEventDispatcher = null;
    private static final String MGW_TYPE = "se.elnolia.same.main.Same";

    /**
     * Runs once, when the enum is first used, and builds the shared chain: the security loader
     * (parent: this class's loader), then the common loader (parent: security). Both delegate
     * shared interface types to LauncherInterface's loader. Because each constructor sets the
     * context class loader, the initializing thread ends with the common loader.
     */
    ApplicationFactory() {
        classLoaders = new HashMap<EmClassLoader, ApplicationClassLoader>(2);

        // Create security Classloader
        classLoaders.put(EmClassLoader.SECURITY_CLASS_LOADER, new ApplicationClassLoader(
            EmClassLoader.SECURITY_CLASS_LOADER.name(), new URL[0], ApplicationFactory.class.getClassLoader(),
            LauncherInterface.class.getClassLoader()));

        // Create Common-Application Classloader with the security classloader as parent
        classLoaders.put(EmClassLoader.COMMON_CLASS_LOADER, new ApplicationClassLoader(EmClassLoader.COMMON_CLASS_LOADER.name(), new URL[0],
            classLoaders.get(EmClassLoader.SECURITY_CLASS_LOADER), LauncherInterface.class.getClassLoader()));

        // Add urls needed by semla to the Common-Application Classloader
        ApplicationClassLoader commonCL = classLoaders.get(EmClassLoader.COMMON_CLASS_LOADER);        
        URL semlaUrl = TmUtilities.getSafeSemlaUrl();
        if ( semlaUrl != null ) {
        	commonCL.addURL(semlaUrl);
        }

        TmUtilities.setStubStarter(TmUtilitiesExt.findStubStarter(commonCL));
    }

    /** Creates (launches) an application.
     *
     * The application starts in a new thread.
     *
     * @param configuration cache containing all the file names and locations of jars needed by this cache.
     * @param cachedApplication the list of applications cached.
     * @param arguments Property object containing arguments
     * @return An object that implements the Launchable interface
     * @throws LauncherException
     */
    public Launchable createApplication(
        ApplicationConfiguration configuration, boolean is_appl,
        CachedApplication[] cachedApplication, Properties arguments,
        Launchable parent_ref, ClassLoader securityClassloader,
        VersionedLauncherInterface launcher)
        throws LauncherException {

        ApplicationClassLoader classloader = createClassLoader(configuration.getApplicationName(), cachedApplication, securityClassloader, false);

        // Register an EventListener that will receive all Launchable events.
        if (launcherEventDispatcher == null) {
            // Created on the first launch and reused for later ones.
            launcherEventDispatcher = new LauncherEventDispatcher();
            launcherEventDispatcher.push(launcherEventDispatcher);
        }

        // The clone keeps the configuration's parameters unaltered. Arguments then override
        // parameters that have the same key.
        Properties props = (Properties) (configuration.getApplicationParameters().clone());
        props.putAll(arguments);

        // Remove the port from the hostname for MGW applications
        LOG.fine("getApplicationClass : " + configuration.getApplicationClass());
        // removePortInHostname needs "hostname" to be set for this class; a missing one throws
        // NullPointerException.
        if (MGW_TYPE.equals(configuration.getApplicationClass())) {
            removePortInHostname(props);
        }

        LOG.fine("Doing new ApplicationWrapper: props: " + props);
        ApplicationWrapper wr = new ApplicationWrapper(classloader,
            configuration, is_appl,
            props.getProperty("hostname"), props, launcher,
            parent_ref);
        // Pre-increment makes the first group "Name-1". The count is shared by all launches.
        String groupName = configuration.getApplicationName() + '-'
            + ++launchedApplications;
        ThreadGroup tg = new ThreadGroup(groupName);
        Thread t = new Thread(tg, wr);
        t.start();

        // Blocks until the new thread has published the instance or failed. null means the start
        // failed.
        return wr.getInstance();
    }

    /**
     *
     * @param name name of the created classloader
     * @param cachedApplication the application files (index 0) and common application files (index 1)
     * @param parentLoader parent of the created classloader
     * @param forSecurity true if the security classloader should be returned
     * @return
     * @throws se.elnolia.security.launcher.LauncherException
     */
    public ApplicationClassLoader createClassLoader(final String name, CachedApplication[] cachedApplication, ClassLoader parentLoader, boolean forSecurity) throws LauncherException {

        // cachedApplication needs at least two elements: [0] holds application files and [1] holds
        // common files.
        URL[] theCommonURLs = null;
        URL[] theApplURLs = null;
        URL[] theSecURLs = new URL[0];

        // Get Common Application jar URLs
        theCommonURLs = getUrlsToCachedFiles(cachedApplication[1]);

        // Get Application jar URLs
        theApplURLs = getUrlsToCachedFiles(cachedApplication[0]);

        // If the SecurityClassLoader is requested, it gets both the common and application URLs
        if (forSecurity) {
            // Common URLs come first, then application URLs. With 2 common and 3 application URLs
            // the array has 5 entries: common at indices 0-1, application at 2-4.
            theSecURLs = new URL[theCommonURLs.length + theApplURLs.length];
            int i;
            for (i = 0; i < theCommonURLs.length; i++) {
                theSecURLs[i] = theCommonURLs[i];
            }
            for (; i < theCommonURLs.length + theApplURLs.length; i++) {
                theSecURLs[i] = theApplURLs[i - theCommonURLs.length];
            }
        }

        // Get Security specific ClassLoader and add urls to its list
        ApplicationClassLoader securityClassLoader = classLoaders.get(EmClassLoader.SECURITY_CLASS_LOADER);
        // When forSecurity is false, theSecURLs is empty and nothing is added.
        securityClassLoader.addURLs(theSecURLs);

        // If SecurityClassLoader is requested, then return it
        if (forSecurity) {
            return securityClassLoader;
        }

        // Get Common-Application ClassLoader and add urls to its list
        ApplicationClassLoader commonClassLoader = classLoaders.get(EmClassLoader.COMMON_CLASS_LOADER);
        // An application whose parent would be the launcher's own loader is hung under the common
        // loader instead, so it sees the common jars. Any other parent is kept. parentLoader must
        // not be null.
        if (parentLoader.equals(this.getClass().getClassLoader())) {
            LOG.fine("Changed parentLoader from classloader of 'this' : " + parentLoader + " to commonClassLoader " + commonClassLoader);
            parentLoader = commonClassLoader;
        }
        // A failure here is only logged, and the application loader is still created.
        try {
            commonClassLoader.addURLs(theCommonURLs);
        } catch (Exception e) {
            LOG.severe("Failed adding URL:s to common classloader!\n   URLs=" + Arrays.toString(theCommonURLs), e);

        }

        // Create Application specific ClassLoader
        return new ApplicationClassLoader(name, theApplURLs, parentLoader, LauncherInterface.class.getClassLoader());
    }
    
    LauncherEventDispatcher getLauncherEventDispatcher() {
        return launcherEventDispatcher;
    }

    public ApplicationClassLoader addUrlsToClassPath(EmClassLoader emClassLoader, URL[] urls){
    	logUrls("Adding the following URLs to " + emClassLoader.toString() + ": ", urls);
    	// Only the two loaders put in the constructor are in the map; any other key gives null
    	// here.
    	ApplicationClassLoader classLoader = classLoaders.get(emClassLoader);
    	classLoader.addURLs(urls);
    	logUrls("Classloader " + emClassLoader.toString() + " now contain the following URLs: ", classLoader.getURLs()); 
    	return classLoader;
    }

    /**
     * Returns an Array of URL's for all files that were cached
     * by the Download manager.
     *
     * @return an Array of URL's for all files that were cached
     *
     * @throws LauncherException
     */
    private URL[] getUrlsToCachedFiles(CachedApplication cachedApplication) throws LauncherException {

        Vector<URL> urls = new Vector<URL>();

        for (CachedFile f : cachedApplication) {
            LOG.finest(f.getFileName());
            try {
                // The empty host gives URLs such as "file:/opt/app/a.jar" for "/opt/app/a.jar".
                // One malformed name aborts the whole list.
                urls.add(new URL("file", "", f.getFileName()));
            } catch (MalformedURLException e) {

                throw new LauncherException(e);
            }
        }        

        return urls.toArray(new URL[0]);

    }

    private void logUrls(final String msg, final URL[] urls) {
        // The string is built only when FINEST is enabled, and entries are separated by "\n\r".
        if (LOG.getLogger().isLoggable(Level.FINEST)) {
            final StringBuffer sb = new StringBuffer(msg);
            for (URL url : urls) {
                sb.append(url.toString()).append("\n\r");
            }
            LOG.finest(sb.toString());
        }
    }

    /**
     * Removes the HTTP and HTTPS port from the hostname.
     * @param props
     */
    private void removePortInHostname(Properties props) {
        final String originalHostname = props.getProperty("hostname");
        // Removes ":" followed by either port constant from anywhere in the string, so "host:" +
        // HTTPS_PORT becomes "host". Other ports stay.
        final String updateHostname = originalHostname.replace(":" + String.valueOf(PropertyConstants.HTTP_PORT), "").
            replace(":" + String.valueOf(PropertyConstants.HTTPS_PORT), "");

        props.setProperty("hostname", updateHostname);
        LOG.fine("originalHostname: " + originalHostname + ", updateHostname :" + updateHostname);
    }
}
