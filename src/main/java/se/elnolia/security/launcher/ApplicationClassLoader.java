package se.elnolia.security.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import se.elnolia.security.launcher.testmode.TmOverrideLib;
import se.elnolia.security.launcher.testmode.TmUtilities;
import se.elnolia.security.utils.EmLogger;

/** An extended URLClassLoader where an application can be loaded within an own
 * class loading domain. 
 * 
 */


public class ApplicationClassLoader extends URLClassLoader {

    private static final EmLogger LOG = EmLogger.LAUNCHER;
    private ClassLoader interfaceClassLoader = null;
    private final String name;
    private static final String PACKAGE_PREFIX = "se.elnolia.security";
    private static final String[] launcherPackages = new String[]{"starter", "empatcher", "launcher", "utils"};
  

    public ApplicationClassLoader(String name, URL[] urls, ClassLoader parent, ClassLoader icl) {
        // Starts with no URLs so that every URL passes through addURLs and addURL, with their
        // duplicate check, test-mode drop and override.
        super(new URL[]{}, parent);
        /**
         * The URL's containing stuff that is for this ApplicationCl.
         */
        addURLs(urls);
        this.name = name;
        interfaceClassLoader = icl;

        // Side effect: any thread that constructs an ApplicationClassLoader gets it as its context
        // class loader.
        setContextClassLoader();
    }

    /**
     * Adds one or many URL's to the URL search path, skipping URLs that are already present.
     * The added URLs are searched after the ones that have already been added.
     * @param urls
     */
    public void addURLs(URL[] urls) {
        // A URL equal to one already present keeps its earlier position, so search order is the
        // order of first addition.
        URL[] existingUrls = getURLs();
        for (int i = 0; i < urls.length; i++) {
            boolean exists = false;
            for (int j = 0; j < existingUrls.length; j++) {
                if (urls[i].equals(existingUrls[j])) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                addURL(urls[i]);
            }
        }
    }

    /**
     * Adds a URL to the URL search path.
     * @param url
     */
    @Override
    public void addURL(URL url) {
        // In test mode with jar loading disabled the URL is dropped, so classes and resources
        // resolve only through the parent.
        if (TmUtilities.isClassLoadingFromJarsDisabled()) {
            LOG.finest("URL \"" + url.toString() +
                "\" is not added to the list of URLs that are searched for classes and resources.");
            return;
        }
        // An override replaces the requested URL, and the override is what gets stored.
        URL overrideUrl = TmOverrideLib.getOverrideUrl(url);
        if (overrideUrl != null) {
            url = overrideUrl;
        }
        super.addURL(url);
    }

    /** {@inheritDoc}
     */
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class loadedClass = findLoadedClass(name);

        if (useLauncherClassloading(name)) {
            LOG.finest("Class " + name + " will be loaded bottom-up.");
            try {
                if (interfaceClassLoader != null) {
                    // These shared launcher types come from the interface loader, so the launcher
                    // and the application see the same Class objects. A copy defined here would
                    // make casts between them fail with ClassCastException.
                    if (name.equals("se.elnolia.security.launcher.MetaLauncher")
                        || name.equals("se.elnolia.security.launcher.LauncherException")
                        || name.equals("se.elnolia.security.launcher.Launchable")
                        || name.equals("se.elnolia.security.launcher.ReusableLaunchable")
                        || name.equals("se.elnolia.security.launcher.download.DownloadListener")
                        || name.startsWith("nexguitests")
                        || name.endsWith("Interface")) {
                        // ReusableLaunchable is delegated only when the copy this class sees was
                        // defined by the interface loader. Otherwise the search falls through to
                        // this loader and then to the parent.
                        if (name.equals(ReusableLaunchable.class.getName())) {
                            ClassLoader classLoader =
                                ReusableLaunchable.class.getClassLoader();
                            if (classLoader != null && classLoader.equals(interfaceClassLoader)) {
                                LOG.fine("The ReusableLaunchable is class loaded by the interface classloader");
                                loadedClass = interfaceClassLoader.loadClass(name);
                            } else {
                                LOG.fine("The ReusableLaunchable is NOT class loaded by the interface classloader");
                            }
                        } else {
                            loadedClass = interfaceClassLoader.loadClass(name);
                        }
                    }
                }
            } catch (ClassNotFoundException cnfe) {
                // OK. Not in interface ClassLoader
            }
            if (loadedClass == null) {
                try {
                    loadedClass = findClass(name);
                } catch (ClassNotFoundException cnfe) {
                    // OK. Not in this ClassLoader
                }
            }
            if (loadedClass == null) {
                // This is the last resort for launcher packages. A ClassNotFoundException from the
                // parent reaches the caller.
                loadedClass = getParent().loadClass(name);
            }
        } else { // Use standard java parent first loading
            LOG.finest("Class " + name + " will be loaded top-down.");
            if (getParent() != null) {
                try {
                    loadedClass = getParent().loadClass(name);
                } catch (ClassNotFoundException cnfe) {
                    // OK. Not in parent ClassLoader
                }
            }
            if (loadedClass == null) {
                loadedClass = findClass(name);
            }
        }
        return loadedClass;
    }

    /**
     * Check if this class or package should be loaded using "launcher semantics",
     * that is this classloader is searched before the parent classloader.
     *
     * @param name The name of the class in question.
     * @return true if launcher specific loading should be used
     *         false if standard java loading should be used.
     */
    private boolean useLauncherClassloading(String name) {
        boolean toReturn = false;

        // If class is in launcher package, use LauncherClassLoading.
        if (name.startsWith("nexguitests")) {
            toReturn = true;
        } else if (name.contains("se.elnolia.security.launcher.util.DynamicX509TrustManager")) {
            toReturn = false;
        } else {
            for (String packageSuffix : launcherPackages) {
                String fullPackageName = PACKAGE_PREFIX + "." + packageSuffix;
                // This is a plain string prefix with no trailing dot.
                // "se.elnolia.security.utils.EmLogger" matches "se.elnolia.security.utils", and so
                // would a package named "se.elnolia.security.utilsx".
                if (name.startsWith(fullPackageName)) {
                    toReturn = true;
                    break;
                }
            }
        }
        return toReturn;
    }

    public void setContextClassLoader() {
        Thread.currentThread().setContextClassLoader(this);

    }

    /** {@inheritDoc}
     */
    @Override
    public InputStream getResourceAsStream(String name) {
        // Both lookups always run, so getParent() must be non-null. The stream not chosen is
        // closed below.
        InputStream localIS = getLocalResourceAsStream(name);
        InputStream parentIS = getParent().getResourceAsStream(name);
        InputStream is = null;
        // Resources under se/elnolia/security prefer this loader's jars, while all others prefer
        // the parent, mirroring the split used for classes.
        if (name.startsWith(PACKAGE_PREFIX.replace('.', '/'))) {
            if (localIS != null) {
                is = localIS;
            } else {
                is = parentIS;
            }
        } else {
            if (parentIS != null) {
                is = parentIS;
            } else {
                is = localIS;
            }
        }
        // close the stream that is not returned
        InputStream unused = (is == localIS) ? parentIS : localIS;
        if (unused != null) {
            try {
                unused.close();
            } catch (IOException e) {
                LOG.fine("Could not close a stream of " + name);
            }
        }
        return is;
    }

    /**
     * Returns an InputStream to a named resource inside a jar file that has been added
     * to this ClassLoader
     * @param name name of the resource inside the jar files
     * @return An input stream to the resource, or null if the resource does not exist
     * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String)
     */
    private InputStream getLocalResourceAsStream(String name) {

        for (int i = 0; i < getURLs().length; i++) { // For each jar file in this ClassLoader
            try {
                // For file:/a.jar and "x/y.txt" this gives "jar:file:/a.jar!/x/y.txt". The first
                // URL that opens wins, so earlier URLs take precedence. Any IOException counts as
                // not found there.
                URL u = new URL("jar:" + getURLs()[i].toExternalForm() + "!/" + name);
                JarURLConnection juc = (JarURLConnection) u.openConnection();
                return juc.getInputStream(); //return immediately when first occurence found, else continue
            } catch (IOException e) {
                continue; // try next URL
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(":").append(Arrays.toString(getURLs()));
        return sb.toString();
    }

}
