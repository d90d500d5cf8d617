/*
 * Turns a configuration path on an NE into a running Launchable and keeps track of what runs.
 * launch builds the NE URL, readApplicationConfiguration downloads and parses the configuration
 * file (addReferredFile follows EM_APPLICATION_SEE entries into other files), and then launch
 * either reuses a running ReusableLaunchable of the same version or has the Cache prepare the
 * files and ApplicationFactory build the class loader and the application. Started instances are
 * recorded through putApplicationConfiguration in the applications or resources map, and removed
 * again by onExit. Both maps are guarded by this instance's monitor, while observers are notified
 * outside it. The NE queries and NESwitch look up the recorded configuration of a Launchable.
 */
package se.elnolia.security.launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import se.elnolia.security.launcher.cache.Cache;
import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.cache.CachedApplication;
import se.elnolia.security.launcher.cache.CachedJarFile;
import se.elnolia.security.launcher.cache.StubbedVerifyListener;
import se.elnolia.security.launcher.download.DownloadListener;
import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.download.SimpleDownloadListener;
import se.elnolia.security.launcher.download.StubbedDownloadListener;
import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.launcher.parser.ConfigurationAccess;
import se.elnolia.security.launcher.parser.ConfigurationAccessFactory;
import se.elnolia.security.launcher.parser.CustomApplParameters;
import se.elnolia.security.launcher.parser.EmApplication;
import se.elnolia.security.launcher.parser.EmApplicationConfiguration;
import se.elnolia.security.launcher.parser.EmApplicationFile;
import se.elnolia.security.launcher.parser.EmApplicationSee;
import se.elnolia.security.launcher.parser.ParserInputEmptyException;
import se.elnolia.security.launcher.ui.SplashWindow;
import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.launcher.util.LauncherTool;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.PropertyConstants;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.launcher.util.SecurityLogTool;
import se.elnolia.security.utils.EmLogger;

/**
 * The launcher: starts the applications and resources that an NE describes in
 * its configuration files inside this JVM, and serves them while they run.
 */
public class Launcher implements VersionedLauncherInterface {

    private static final EmLogger LOG = EmLogger.LAUNCHER;

    private static final String LAUNCHER_JAR_NAME = "launcher.jar";

    /**
     * Filled only by getInstance; an instance made through the public constructor is not stored
     * here.
     */
    private static Launcher theInstance = null;

    private final PropertyManager propertyManager;

    // The running applications and resources with their configurations
    private final Map<Launchable, ApplicationConfiguration> applications = new LinkedHashMap<Launchable, ApplicationConfiguration>();
    private final Map<Launchable, ApplicationConfiguration> resources = new LinkedHashMap<Launchable, ApplicationConfiguration>();

    private final LauncherObservable observable = new LauncherObservable();

    private MetaLauncherInterface metaLauncher;

    private SplashWindow splash;

    public Launcher() {
        this(Launcher.class.getClassLoader());
    }

    private Launcher(ClassLoader classLoader) {
        propertyManager = PropertyManager.getInstance(classLoader);
    }

    /**
     * Gets the one launcher of this JVM.
     *
     * @param classLoader the class loader that the launcher reads its properties through
     */
    public static synchronized Launcher getInstance(ClassLoader classLoader) {
        // The class loader of the first call wins; later calls get the same instance whatever
        // loader they pass.
        if (theInstance == null) {
            theInstance = new Launcher(classLoader);
        }
        return theInstance;
    }

    public static LauncherException createLauncherException(String message, EProps props, Throwable cause) {
        return new LauncherException(message, props, cause);
    }

    public Launchable runApplication(String path, String hostname, Properties arguments, Launchable parent)
            throws LauncherException {
        return launch(path, hostname, arguments, parent, true);
    }

    public Launchable runResource(String path, String hostname, Properties arguments, Launchable parent)
            throws LauncherException {
        return launch(path, hostname, arguments, parent, false);
    }

    /*
     * Reads the configuration file at NE + path, fetches and verifies its files
     * and starts the application in it, or reuses a running one of the same version.
     */
    private Launchable launch(String path, String hostname, Properties arguments, Launchable parent,
            boolean isApplication) throws LauncherException {
        // openSplash also stores the window in splash, so getProgressListener keeps returning this
        // window even after the finally block has closed it.
        SplashWindow splashWindow = (SplashWindow) openSplash();
        try {
            Cache cache = new Cache(splashWindow.getDownloadListener(), splashWindow.getVerifyListener(), propertyManager);
            // The NE URL is the protocol argument, or PROPERTY_HTTP when none is given, then the
            // separator and the hostname; readConfigurationFile later appends path to its external
            // form, so path carries its own leading slash.
            URL ne = new URL(arguments.getProperty(PropertyConstants.PROPERTY_PROTOCOL, PropertyConstants.PROPERTY_HTTP)
                    + PropertyConstants.PROPERTY_PROTOCOL_SEPARATOR + hostname);
            ApplicationConfiguration configuration = readApplicationConfiguration(cache, ne, path);

            // Reuse is checked before any file is prepared, so a reused application costs only the
            // configuration download; the configuration has still been registered in
            // ConfigurationFileList by then.
            Launchable reusable = findReusableApplication(configuration);
            if (reusable != null) {
                LOG.info("Reusing the running application " + configuration.getApplicationName());
                ((ReusableLaunchable) reusable).reuse(path, arguments, this, parent);
                return reusable;
            }

            // The application files and the security files are prepared as two separate sets; the
            // class loader for the security files is created under the application's name before
            // the application itself.
            CachedApplication[] cached = cache.prepareApplication(configuration);
            CachedApplication[] securityFiles = cache.prepareApplication(new SecurityConfiguration(configuration,
                    propertyManager));
            ApplicationFactory.APPLICATION_FACTORY.createClassLoader(configuration.getApplicationName(), securityFiles,
                    getClass().getClassLoader(), true);
            Launchable launchable = ApplicationFactory.APPLICATION_FACTORY.createApplication(configuration,
                    isApplication, cached, arguments, parent, getClass().getClassLoader(), this);
            if (launchable == null) {
                throw new LauncherException(Localizer.getString("application_cannot_start") + ": "
                        + configuration.getApplicationClass());
            }
            return launchable;
        } catch (Exception e) {
            // Every failure, including the LauncherException thrown just above and one from reuse,
            // is wrapped again with the path and host in the message and the original as cause.
            throw createLauncherException("Could not start " + path + " from " + hostname + ": " + e.getMessage(),
                    null, e);
        } finally {
            // Runs on success, reuse and failure alike, so no splash window stays open.
            splashWindow.close();
        }
    }

    /**
     * Besides building the configuration, this sets the global security state, the launcher-update
     * flag and the ConfigurationFileList entry for path, all before anything is started.
     */
    private ApplicationConfiguration readApplicationConfiguration(Cache cache, URL ne, String path) throws Exception {
        ConfigurationAccess access = readConfigurationFile(cache, ne, path);
        EmApplication application = access.getEmApplication();
        ConfigurationFile configurationFile = new ConfigurationFile(application.getCustomApplName(),
                application.getCustomApplInitClass());
        configurationFile.addTheConfigurationFile(describeConfigurationFile(access, path));

        Properties parameters = new Properties();
        // With a duplicate parameter name, the later entry overwrites the earlier one.
        for (CustomApplParameters parameter : access.getCustomApplParameters()) {
            parameters.setProperty(parameter.getParameterName(), parameter.getValue());
        }
        configurationFile.setApplicationParameters(parameters);

        for (EmApplicationFile file : access.getEmApplicationFile()) {
            configurationFile.addApplicationFile(applicationFile(file));
        }
        for (EmApplicationFile file : access.getEmCommonApplicationFile()) {
            configurationFile.addCommonApplicationFile(applicationFile(file));
        }
        // Each SEE entry must resolve to a file, else addReferredFile throws and the whole start
        // fails.
        for (EmApplicationSee see : access.getEmApplicationSee()) {
            addReferredFile(cache, ne, see, configurationFile);
        }
        // The launcher file goes with the application files, so that the cache
        // chooses between the executing launcher and the one on the NE
        Collection<EmApplicationFile> launcherFiles = access.getEmLauncherFile();
        // The flag reflects only the configuration read last, by any launch.
        SecurityLogTool.isUpdateLauncher = !launcherFiles.isEmpty();
        // Each launcher entry is passed to setLauncherFile in order and also added to the
        // application files, so getUsedJars lists it too.
        for (EmApplicationFile file : launcherFiles) {
            ApplicationFileInterface launcherFile = applicationFile(file);
            configurationFile.setLauncherFile(launcherFile);
            configurationFile.addApplicationFile(launcherFile);
        }

        configurationFile.setNEAddress(ne);
        SecurityState securityState = new SecurityState(ne);
        configurationFile.setSecurityState(securityState);
        // The global state is replaced by that of the NE read last.
        ConfigurationFileList.setGlobalSecurityState(securityState);
        ConfigurationFileList.addConfigurationFile(path, configurationFile);

        // These three properties are what findReusableApplication compares with Properties.equals;
        // a null from any getter makes setProperty throw NullPointerException, which launch wraps.
        Properties version = new Properties();
        version.setProperty("CUSTOM_APPL_NAME", application.getCustomApplName());
        version.setProperty("CUSTOM_APPL_PROD_NO", application.getCustomApplProdNo());
        version.setProperty("CUSTOM_APPL_REV", application.getCustomApplRev());
        return new ApplicationConfiguration(path, configurationFile, version);
    }

    /*
     * The jar that an EM_APPLICATION_SEE entry names is described in another
     * configuration file, or in one that file refers to in turn.
     */
    private void addReferredFile(Cache cache, URL ne, EmApplicationSee see, ConfigurationFile configurationFile)
            throws Exception {
        // Joins directory and name with exactly one slash: "/cfg" or "/cfg/" with "a.xml" both
        // give "/cfg/a.xml".
        String path = see.getFilePath() + (see.getFilePath().endsWith("/") ? "" : "/") + see.getFileName();
        ConfigurationAccess referred = readConfigurationFile(cache, ne, path);
        // The referred file is recorded even when it only forwards the entry to yet another file.
        configurationFile.addAReferredConfigurationFile(describeConfigurationFile(referred, path));
        // A file entry whose name equals the reference name is taken first; only without one are
        // SEE entries with the same reference name followed, recursively.
        for (EmApplicationFile file : referred.getEmApplicationFile()) {
            if (file.getFileName().equals(see.getRefName())) {
                configurationFile.addApplicationFile(applicationFile(file));
                return;
            }
        }
        for (EmApplicationSee next : referred.getEmApplicationSee()) {
            if (next.getRefName().equals(see.getRefName())) {
                addReferredFile(cache, ne, next, configurationFile);
                return;
            }
        }
        // Reached when neither a file nor a forwarding SEE entry in the referred file matches the
        // reference name.
        throw new ConfigurationException(see.getRefName() + " is not described in " + path, null);
    }

    /*
     * Downloads a configuration file and keeps it in the cache under the
     * product number and revision of its EM_APPLICATION_CONFIG_FILE.
     */
    private ConfigurationAccess readConfigurationFile(Cache cache, URL ne, String path) throws Exception {
        String content = cache.getConfigurationFileAsString(new URL(ne.toExternalForm() + path));
        ConfigurationAccess access = parse(content);
        EmApplicationConfiguration version = access.getEmApplicationConfiguration();
        // Cached under the part after the last slash, "b.xml" here; a path without a slash is used
        // whole.
        cache.cacheConfigurationFile(content, version.getCustomApplProdNo(), version.getCustomApplRev(),
                path.substring(path.lastIndexOf('/') + 1));
        return access;
    }

    private static ConfigurationAccess parse(String content) throws ParserInputEmptyException {
        ConfigurationAccess access = ConfigurationAccessFactory.getConfigurationAccess();
        access.setFileContent(content);
        return access;
    }

    private static ApplicationFile describeConfigurationFile(ConfigurationAccess access, String path) throws Exception {
        EmApplicationConfiguration version = access.getEmApplicationConfiguration();
        // "/config/app.xml" gives name "app.xml" and directory "/config/"; without a slash,
        // lastIndexOf gives -1, so the name is the whole path and the directory is empty.
        int nameStart = path.lastIndexOf('/') + 1;
        return new ApplicationFile(path.substring(nameStart), path.substring(0, nameStart),
                version.getCustomApplProdNo(), version.getCustomApplRev());
    }

    private static ApplicationFile applicationFile(EmApplicationFile file) {
        return new ApplicationFile(file.getFileName(), file.getFilePath(), file.getFileProdNo(), file.getFileRev());
    }

    /**
     * Only running applications are searched, never resources; with several matches, the earliest
     * started wins, as the LinkedHashMap keeps insertion order.
     */
    private synchronized Launchable findReusableApplication(ApplicationConfiguration configuration) {
        for (Map.Entry<Launchable, ApplicationConfiguration> running : applications.entrySet()) {
            if (running.getKey() instanceof ReusableLaunchable
                    && running.getValue().getApplicationVersion().equals(configuration.getApplicationVersion())) {
                return running.getKey();
            }
        }
        return null;
    }

    private synchronized ApplicationConfiguration getConfiguration(Launchable l) {
        ApplicationConfiguration configuration = applications.get(l);
        // An instance present in both maps is answered from applications.
        return configuration != null ? configuration : resources.get(l);
    }

    /**
     * Records a started application or resource and its configuration.
     */
    public void putApplicationConfiguration(Launchable instance, ApplicationCacheInterface configuration,
            boolean isApplication) {
        // Only the map update is locked; observers are notified after the lock is released. A
        // configuration that is not an ApplicationConfiguration fails the cast with
        // ClassCastException.
        synchronized (this) {
            (isApplication ? applications : resources).put(instance, (ApplicationConfiguration) configuration);
        }
        observable.notifyObservers(instance);
    }

    public void onExit(Launchable l) {
        boolean noneLeft;
        synchronized (this) {
            applications.remove(l);
            resources.remove(l);
            // Decided under the same lock as the removal, so it reflects the maps right after this
            // instance left; an unknown instance still notifies observers and can trigger
            // metaLauncher.onExit.
            noneLeft = applications.isEmpty() && resources.isEmpty();
        }
        observable.notifyObservers(l);
        if (noneLeft && metaLauncher != null) {
            metaLauncher.onExit(this);
        }
    }

    public synchronized Collection<Launchable> getRunningApplications() {
        // A copy, so callers can iterate without holding the lock while other threads start or
        // stop applications.
        return new ArrayList<Launchable>(applications.keySet());
    }

    public synchronized Collection<Launchable> getRunningResources() {
        return new ArrayList<Launchable>(resources.keySet());
    }

    public synchronized boolean runsApp(Launchable app) {
        return applications.containsKey(app);
    }

    public Properties getApplVersion(Launchable l) {
        ApplicationConfiguration configuration = getConfiguration(l);
        return configuration == null ? null : configuration.getApplicationVersion();
    }

    public Collection<ApplicationFileInterface> getConfigurationFiles(Launchable l) {
        ApplicationConfiguration configuration = getConfiguration(l);
        // The main configuration file comes first, then the referred ones; an unknown instance
        // yields an empty list.
        Collection<ApplicationFileInterface> files = new ArrayList<ApplicationFileInterface>();
        if (configuration != null) {
            files.add(configuration.getConfigurationFile().getTheConfigurationFile());
            files.addAll(configuration.getConfigurationFiles());
        }
        return files;
    }

    public synchronized Collection<ApplicationFileInterface> getUsedJars(ApplicationFileInterface af) {
        Collection<ApplicationConfiguration> running = new ArrayList<ApplicationConfiguration>(applications.values());
        running.addAll(resources.values());
        Collection<ApplicationFileInterface> jars = new Vector<ApplicationFileInterface>();
        for (ApplicationConfiguration configuration : running) {
            // The first running configuration whose main file equals af contributes its
            // application and common files; with no match the result is empty.
            if (configuration.getConfigurationFile().getTheConfigurationFile().equals(af)) {
                jars.addAll(configuration.getApplicationFiles());
                jars.addAll(configuration.getCommonApplicationFiles());
                break;
            }
        }
        return jars;
    }

    public URL getNEAddress(Launchable callerApplication) {
        ApplicationConfiguration configuration = getConfiguration(callerApplication);
        return configuration == null ? null : configuration.getNEAddress();
    }

    /**
     * Keeps the protocol of the current NE and puts neAddress in place of the host; a null
     * configuration throws NullPointerException here, which the callers catch.
     */
    private static URL otherNE(ApplicationConfiguration configuration, String neAddress) throws MalformedURLException {
        return new URL(configuration.getNEAddress().getProtocol() + PropertyConstants.PROPERTY_PROTOCOL_SEPARATOR
                + neAddress);
    }

    /**
     * True if the configuration file of the application, read from the other
     * NE, has the same product number and revision.
     */
    public boolean hasNESameVersion(String neAddress, Launchable l) {
        ApplicationConfiguration configuration = getConfiguration(l);
        try {
            // A fresh cache with stubbed listeners, so the comparison shows no progress.
            Cache cache = new Cache(new StubbedDownloadListener(), new StubbedVerifyListener(), propertyManager);
            String content = cache.getConfigurationFileAsString(new URL(otherNE(configuration, neAddress)
                    .toExternalForm() + configuration.getPath()));
            // Rebuilds the description of the other NE's file (name, directory, product number,
            // revision) and compares it with the recorded main file through
            // ApplicationFile.equals.
            return describeConfigurationFile(parse(content), configuration.getPath()).equals(
                    configuration.getConfigurationFile().getTheConfigurationFile());
        } catch (Exception e) {
            // Any failure, including an unknown instance, counts as a different version.
            LOG.warning("Could not compare the version of " + neAddress + ": " + e.getMessage());
            return false;
        }
    }

    public boolean hasNESameSecurityState(String neAddress, Launchable l) {
        ApplicationConfiguration configuration = getConfiguration(l);
        try {
            // The state of the other NE is built fresh and compared with the state recorded when
            // the configuration was read.
            return new SecurityState(otherNE(configuration, neAddress)).equals(
                    configuration.getConfigurationFile().getSecurityState());
        } catch (Exception e) {
            LOG.warning("Could not compare the security state of " + neAddress + ": " + e.getMessage());
            return false;
        }
    }

    public void NESwitch(String neAddress, Launchable l) throws LauncherException {
        // Only the version is checked; an unknown instance makes hasNESameVersion return false, so
        // this throws RevisionMismatchException rather than failing below.
        if (!hasNESameVersion(neAddress, l)) {
            throw new RevisionMismatchException("The application configuration on " + neAddress
                    + " does not have the revision of the running application");
        }
        ApplicationConfiguration configuration = getConfiguration(l);
        try {
            // Only the NE address changes; files, parameters and security state stay as read from
            // the first NE, and later getNEAddress calls return the new address.
            configuration.setNEAddress(otherNE(configuration, neAddress));
        } catch (MalformedURLException e) {
            throw new LauncherException(e);
        }
    }

    /**
     * Downloads a file into the cache directory, under the path of its URL.
     *
     * @return the path of the local file
     */
    public String getFile(URL fileURL, DownloadListener dl) throws LauncherException {
        String cacheDirectory = propertyManager.getString("se.elnolia.security.launcher.cachedirname", true);
        // The URL path is placed under the cache directory: "/dir/x.jar" becomes
        // "<cache>/dir/x.jar".
        return download(new File(cacheDirectory, fileURL.getPath()), fileURL, dl).getPath();
    }

    /**
     * Gets a file with the given product number and revision through the cache.
     *
     * @return the path of the cached file
     */
    public String getFile(URL fileURL, String fileName, String productNumber, String productRevision,
            DownloadListener dl) throws LauncherException {
        String path = fileURL.getPath();
        // The directory is the URL path up to and including its last slash, "/dir/" for
        // "/dir/x.jar".
        ApplicationFile file = new ApplicationFile(fileName, path.substring(0, path.lastIndexOf('/') + 1),
                productNumber, productRevision);
        return new Cache(dl, new StubbedVerifyListener(), propertyManager).getFile(file, fileURL, true).getFileName();
    }

    public File getAndChmodFile(File theLocalFile, URL theURL) throws Exception {
        return download(theLocalFile, theURL, new SimpleDownloadListener());
    }

    private File download(File localFile, URL url, DownloadListener listener) throws LauncherException {
        try {
            // The result of mkdirs is not checked; a file without a parent makes getParentFile
            // return null, and the NullPointerException ends up wrapped below.
            localFile.getParentFile().mkdirs();
            new DownloadManager().downloadToFile(url, localFile, listener);
        } catch (Exception e) {
            throw createLauncherException("Could not download " + url + ": " + e.getMessage(), null, e);
        }
        // The chmod result is ignored, so the file is returned even when read access could not be
        // set.
        chmodFile(localFile);
        return localFile;
    }

    /**
     * Gives all users read access to the file, off Windows.
     */
    public boolean chmodFile(File theLocalFile) {
        if (EmasUtilities.runningOnWindows()) {
            return true;
        }
        try {
            // Success means the chmod process exited with 0; failing to start it or being
            // interrupted while waiting returns false.
            return Runtime.getRuntime().exec(new String[] { "chmod", "a+r", theLocalFile.getPath() }).waitFor() == 0;
        } catch (Exception e) {
            LOG.warning("Could not set read access on " + theLocalFile + ": " + e.getMessage());
            return false;
        }
    }

    public void setExceptionHandler(Launchable l, ExceptionHandlerInterface eh) {
        LauncherEventDispatcher dispatcher = ApplicationFactory.APPLICATION_FACTORY.getLauncherEventDispatcher();
        // Without a dispatcher the handler is not set, and nothing reports it.
        if (dispatcher != null) {
            dispatcher.setExceptionHandler(l, eh);
        }
    }

    public void addObserver(Observer eventListener) {
        observable.addObserver(eventListener);
    }

    public void removeObserver(Observer eventListener) {
        observable.deleteObserver(eventListener);
    }

    public void setMetaLauncher(MetaLauncherInterface metaLauncher) {
        this.metaLauncher = metaLauncher;
    }

    public ProgressListenerInterface getProgressListener() {
        // Null until the first openSplash.
        return splash;
    }

    /**
     * Opens a splash window that shows the progress of a start.
     */
    public ProgressListenerInterface openSplash() {
        ApplicationFileInterface executingLauncher = getExecutingLauncher();
        // The splash shows the product number and revision of the executing launcher jar.
        SplashWindow window = new SplashWindow(executingLauncher.getProductNumber(), executingLauncher.getRevision());
        window.showSplash();
        splash = window;
        return window;
    }

    public String getVersion() {
        return getExecutingLauncher().getRevision();
    }

    public String getProductNumber() {
        return getExecutingLauncher().getProductNumber();
    }

    /*
     * The product number and revision in the manifest of the executing launcher jar.
     */
    private ApplicationFileInterface getExecutingLauncher() {
        try {
            // On a CacheException the version falls back to "UNKNOWN", which getVersion and
            // getProductNumber then return.
            return new CachedJarFile(LauncherTool.getCurrentLauncherPath(), true).getAttributes();
        } catch (CacheException e) {
            LOG.warning("Could not read the version of the executing launcher: " + e.getMessage());
            return new ApplicationFile(LAUNCHER_JAR_NAME, "", "UNKNOWN", "UNKNOWN");
        }
    }
}
