package se.elnolia.security.launcher.cache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import se.elnolia.security.launcher.ApplicationCacheInterface;
import se.elnolia.security.launcher.ApplicationConfiguration;
import se.elnolia.security.launcher.ApplicationFile;
import se.elnolia.security.launcher.ApplicationFileInterface;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.Revision;
import se.elnolia.security.launcher.VersionException;
import se.elnolia.security.launcher.download.DownloadException;
import se.elnolia.security.launcher.download.DownloadListener;
import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.parser.ConfigurationAccess;
import se.elnolia.security.launcher.parser.ConfigurationAccessFactory;
import se.elnolia.security.launcher.parser.ParserException;
import se.elnolia.security.launcher.testmode.TmProperty;
import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.launcher.util.LauncherTool;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.launcher.util.SecurityLogTool;
import se.elnolia.security.launcher.util.UrlUtilities;
import se.elnolia.security.starter.investigator.resource.Resource;
import se.elnolia.security.starter.investigator.resource.ResourceInfo;
import se.elnolia.security.starter.investigator.resource.ResourceInfoFactory;
import se.elnolia.security.utils.EmLogger;

/**
 * This class provides access to the contents of the cache directory.
 *
 *
 */
public class Cache {

    /**
     * A logger for information logging
     */
    private final static EmLogger LOG = EmLogger.LAUNCHER;

    // The very first launcher cxc number.
    private final static String firstLauncherCxc = "CXC1721561";

    // Launcher revisions whose leading number is in this array are too old
    // to be used.
    private final static String[] listOfOldReleasedLaunchersNotToUse = { "1",
            "2", "3", "4", "60", "61", "70", "71", "72", "73", "74", "75",
            "76", "77" };

    private static final String LAUNCHER_JAR_NAME = "launcher.jar";

    private static final String URL_DELIMITER = "/";

    /**
     * Both verifiers are created lazily by their synchronized getters.
     */
    private JarFileVerifier jarFileVerifier = null;
    private LocalJarFileVerifier localJarFileVerifier = null;

    private PropertyManager pm;
    private DownloadListener downloadListener;
    private DownloadManager downloadManager;
    private VerifyListener verifyListener;
    private SWServerList swServerList;

    private static final int ALPHABET_LENGTH = 1;
    private static final int SPLIT_INDEX_FIRST = 0;
    private static final int SPLIT_INDEX_SECOND = 1;
    private static final int SPLIT_LENGTH = 1;
    /**
     * A launcher product number such as "CXC1737124/5" must split on "/" into exactly two parts.
     */
    private static final int SPLIT_LAUNCHER_PRO_NUMBER_LENGTH = (1 + ALPHABET_LENGTH);
    /**
     * An R-state split on its letters has at most two numeric groups.
     */
    private static final int SPLIT_LAUNCHER_RSTATE_LENGTH = 1 + ALPHABET_LENGTH;
    private static final String LAUNCHER_NUMBER_NOW = "CXC1737124/";
    /**
     * The smallest product number suffix after LAUNCHER_NUMBER_NOW that a node launcher may have
     * to be preferred.
     */
    private static final int LAUNCHER_NUMBER_SUFFIX = 3;

    /**
     * Creates an instance of cache
     *
     * @param dl
     *            DownloadListener for progress updates
     * @param vl
     *            VerifyListener for progress updates
     * @param pm
     *            a reference to the property manager which knows where to find
     *            th cache
     */
    public Cache(DownloadListener dl, VerifyListener vl, PropertyManager pm) {
        super();
        this.pm = pm;
        this.verifyListener = vl;
        this.downloadManager = new DownloadManager();
        this.downloadListener = dl;
        this.swServerList = new SWServerList(pm);
    }

    /**
     * Gets a CachedFile object representing a file in the cache. If the file is
     * not already in the cache it will be downloaded from the specified source
     * location. The source parameter can be used to override the default
     * location.
     *
     * @param af
     *            an ApplicationFileInterface describing the file
     * @param source
     *            the desired source location to download the file from
     * @param explicitPath
     *            true if the source parameter specifies the full location of
     *            the file
     * @return a CachedFile object representing the file.
     * @throws VerifyException
     *             if the file could not be verified
     * @throws CacheException
     *             if there was an error with the cache
     */
    public CachedFile getFile(ApplicationFileInterface af, URL source,
            boolean explicitPath) throws VerifyException, CacheException {
        return getFile(af, source, explicitPath, true);
    }

    /**
     * Gets a CachedFile object representing a file in the cache. If the file is
     * not already in the cache it will be downloaded from the specified source
     * location. The source parameter can be used to override the default
     * location.
     *
     * @param af
     *            an ApplicationFileInterface describing the file
     * @param source
     *            the desired source location to download the file from
     * @param explicitPath
     *            true if the source parameter specifies the full location of
     *            the file
     * @param findAlreadyCachedFile
     *            true if a file already present in the cache may be used
     *            instead of downloading it.
     * @return a CachedFile object representing the file.
     * @throws VerifyException
     *             if the file could not be verified
     * @throws CacheException
     *             if there was an error with the cache
     */
    public CachedFile getFile(ApplicationFileInterface af, URL source,
            boolean explicitPath, boolean findAlreadyCachedFile)
            throws VerifyException, CacheException {
        String reqFileName = af.getName();
        String reqCxc = af.getProductNumber();
        String reqRev = af.getRevision();

        LOG.fine("Requested file " + reqFileName + " with productnumber "
                + reqCxc + " and revision: " + reqRev);

        /* Create the URL to the necessary file on the node. */
        SecurityLogTool.setIpAddress(source.getHost());

        URL nodeUrl = this.constructNodeURL(af, source, explicitPath);
        // Check to see if the file is of the launcher jar type
        if (reqFileName.equals(LAUNCHER_JAR_NAME)) {
            // A non-null result is the executing launcher itself. The node's launcher.jar is still
            // placed in the cache if missing, but the downloaded copy is not returned.
            CachedFile cachedFile = getLauncherCachedFile(reqCxc, reqRev, nodeUrl);
            if (cachedFile != null) {
                // Before returning the file to execute, make another try to
                // refresh the "launcher.jar" file in the emas client cache.
                if (findAlreadyCachedFile) {
                    // getFileFromCache only logs and returns null for a missing or unreadable
                    // file, so the node download below runs only when no usable cached copy
                    // exists.
                    CachedFile launcherCachedFile = getFileFromCache(af,
                            reqFileName, reqCxc, reqRev);
                    if (null == launcherCachedFile) {
                        // The launcher file is missing in the cache,
                        // get it from the node once again.
                        getJarFileFromURL(af, nodeUrl);
                    }
                }

                // Now return the launcher file from where the launcher
                // was started.
                return cachedFile;
            }
        }

        // Do we use caching?
        if (findAlreadyCachedFile) {
            // Check if the file is in the cache and return it if it is
            CachedFile cachedFile = getFileFromCache(af, reqFileName, reqCxc,
                    reqRev);
            // Lookup order is the executing launcher, the local cache, the SW servers and finally
            // the node itself. A cached file therefore stops any network access for it.
            if (cachedFile != null) {
                return cachedFile;
            }
        }

        // Check the SW servers and return if found
        CachedFile cachedFile = getFileFromSwServers(af, nodeUrl);
        if (cachedFile != null) {
            return cachedFile;
        }

        // Neither cache nor SW server retrieved the jar, try node url
        return getJarFileFromURL(af, nodeUrl);
    }

    /*
     * Constructs an URL object pointing to the file on the node.
     */
    private URL constructNodeURL(ApplicationFileInterface af, URL source,
            boolean explicitPath) throws CacheException {
        URL nodeUrl = null;
        /* Get the source protocol and host */
        LOG.finest("source: " + source.toExternalForm());
        if (!explicitPath) {
                /* Get directory to EMAS jar on node */
                String path = getRemoteFilePath(af);
                /* Construct a java.net.URL object */
                try {
                    nodeUrl = new URL(source, path);
                } catch (MalformedURLException e) {
                    throw new CacheException(Localizer
                            .getString("download_from_ill_url")
                            + " Directory=" + path + " on host=" + source.toExternalForm(), e);
                }
                LOG.finest("nodeUrl: " + nodeUrl);
        } else {
            nodeUrl = source;
        }
        return nodeUrl;
    }

    /*
     * Get a file object for the executing launcher if it shall be used instead
     * of the launcher on the node, otherwise null.
     */
    private CachedFile getLauncherCachedFile(String reqCxc, String reqRev,
            URL nodeUrl) {
        boolean isUseClientLauncher = false;

        String launcherFileNameWithPath = LauncherTool.getCurrentLauncherPath();

        LOG.fine("launcherFileNameWithPath : " + launcherFileNameWithPath);

        // Order matters: test mode wins first, then the old-revision check, and the node launcher
        // is read only if neither applies. Any of the three keeps the executing launcher.
        if (TmProperty.DISABLE_SECONDARY_LAUNCHER.getBoolean()) {
            // In test mode the executing launcher is always used.
            isUseClientLauncher = true;
            LOG.fine("Running in testmode and executing Launcher shall continue to execute.");
        } else if (isLauncherOldVersion(reqCxc, reqRev)) {
            // The node requires an old launcher, keep the executing one.
            isUseClientLauncher = true;
            LOG
                    .warning("Required launcher revision is old. Will try to return CachedFile for executing jar file instead.");
        } else if (!isNewerOfNodeLauncher(launcherFileNameWithPath, nodeUrl)) {
            isUseClientLauncher = true;
        }

        // Is it the executing client launcher's cxc and rev or not that we
        // should execute?
        LOG.fine("isUseLauncher1 : " + isUseClientLauncher);

        // Remember for later log posts.
        SecurityLogTool.isUseClientLauncher = isUseClientLauncher;

        // Verify the certificate of the executing launcher file.
        LocalJarFileVerifier localJarFileVerifier = getLocalJarFileVerifier();
        // The executing launcher's certificate is verified whatever was decided above, before
        // either launcher is used.
        localJarFileVerifier.verifyLauncherCertificate(launcherFileNameWithPath);

        if (isUseClientLauncher) {
            try {
                // If the executing launcher cannot be wrapped, null is returned and getFile goes
                // on to the cache, the SW servers and the node, as for any other file.
                return getCachedFileForExecutingLauncher(launcherFileNameWithPath);
            } catch (Exception ex) {
                // Failed to get manifest data from executing launcher.
                // Continue to download from node!
                LOG
                        .warning("Failed to get manifest data from executing launcher. Will continue "
                                + "with a try to load and use the launcher from node."
                                + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns true if the launcher on the node is newer than the executing
     * launcher. The product number suffix after "CXC1737124/" is compared
     * first and, if equal, the R-states are compared. Any IOException or
     * NumberFormatException gives false.
     */
    private boolean isNewerOfNodeLauncher(String launcherFileNameWithPath,
            URL nodeUrl) {
        boolean result = false;

        JarInputStream js = null;
        JarInputStream jsFromNode = null;
        try {
            js = new JarInputStream(new FileInputStream(new File(
                    launcherFileNameWithPath)));
            Manifest manifest = js.getManifest();
            Attributes attribute = manifest.getMainAttributes();

            String productNumberFromLocal = attribute
                    .getValue(Attributes.Name.SPECIFICATION_VERSION);
            String revisionFromLocal = attribute
                    .getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            LOG.fine("productNumberFromLocal: " + productNumberFromLocal
                    + ", revisionFromLocal : " + revisionFromLocal);

            // The node jar is opened as a stream only to read its manifest; nothing is written to
            // the cache here. Any IOException, including an unreachable node, gives false and the
            // executing launcher is used.
            jsFromNode = new JarInputStream(EmasUtilities.getInstance()
                    .getInputStreamByUrl(nodeUrl));
            Manifest manifestFromNode = jsFromNode.getManifest();
            Attributes attributeFromNode = manifestFromNode == null ? new Attributes()
                    : manifestFromNode.getMainAttributes();

            String productNumberFromNode = attributeFromNode
                    .getValue(Attributes.Name.SPECIFICATION_VERSION);
            String revisionFromNode = attributeFromNode
                    .getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            LOG.fine("productNumberFromNode: " + productNumberFromNode
                    + ", revisionFromNode : " + revisionFromNode);

            // The node launcher counts as newer only if its product number starts with
            // LAUNCHER_NUMBER_NOW. A missing manifest, a missing attribute or another product
            // gives false, so the executing launcher is kept.
            if (productNumberFromNode == null || !productNumberFromNode.startsWith(LAUNCHER_NUMBER_NOW)) {
                result = false;
            } else {
                String[] productNumbersFromClient = productNumberFromLocal
                        .split(URL_DELIMITER);
                String[] productNumbersFromNode = productNumberFromNode
                        .split(URL_DELIMITER);
                // The node product number must split on "/" into exactly two parts, for example
                // "CXC1737124/5" gives {"CXC1737124", "5"}. A suffix that is not a number throws
                // NumberFormatException, which is caught below and gives false.
                if (productNumbersFromNode.length != SPLIT_LAUNCHER_PRO_NUMBER_LENGTH) {
                    result = false;
                } else if (Integer.parseInt(productNumbersFromNode[SPLIT_INDEX_SECOND]) < LAUNCHER_NUMBER_SUFFIX) {
                    result = false;
                } else {
                    // A client product number without "/" splits into one part. Any node launcher
                    // that passed the checks above then counts as newer.
                    if (productNumbersFromClient.length < SPLIT_LAUNCHER_PRO_NUMBER_LENGTH) {
                        result = true;
                    } else if (productNumbersFromClient.length != SPLIT_LAUNCHER_PRO_NUMBER_LENGTH) {
                        result = false;
                    } else if (Integer
                            .parseInt(productNumbersFromNode[SPLIT_INDEX_SECOND]) > Integer
                            .parseInt(productNumbersFromClient[SPLIT_INDEX_SECOND])) {
                        result = true;
                    } else if (Integer
                            .parseInt(productNumbersFromNode[SPLIT_INDEX_SECOND]) == Integer
                            .parseInt(productNumbersFromClient[SPLIT_INDEX_SECOND])) {
                        // Same suffix on both sides, for example "/5" against "/5", so the
                        // R-states decide.
                        result = checkVersionNewerByRstate(revisionFromNode,
                                revisionFromLocal);
                    } else {
                        result = false;
                    }
                }
            }
        } catch (IOException e) {
            LOG.fine("have IOException : " + e);
            result = false;
        } catch (NumberFormatException e) {
            LOG.fine("have NumberFormatException : " + e);
            result = false;
        } finally {
            if (null != js) {
                try {
                    js.close();
                } catch (IOException e) {
                    LOG.fine("have IOException when close local JarInputStream : " + e);
                }
            }
            if (null != jsFromNode) {
                try {
                    jsFromNode.close();
                } catch (IOException e) {
                    LOG.fine("have IOException when close node JarInputStream : " + e);
                }
            }
        }
        return result;
    }

    private boolean checkVersionNewerByRstate(String nodeRstate,
            String clientRstate) {
        boolean result = false;
        try {
            // The first character, expected to be "R", is dropped without being checked. A null or
            // empty R-state throws, is caught below and gives false.
            String removeRFromNodeRstate = nodeRstate.substring(1);
            // Splitting on letters leaves the number before the letters and, if present, the
            // number after them; trailing empty parts are dropped. For example "R2A" gives {"2"}
            // with letters "A", and "R2A03" gives {"2", "03"} with letters "A".
            String[] rstateFromNode = removeRFromNodeRstate.split("[A-Z]+");
            String alphabetFromNode = removeRFromNodeRstate.replaceAll("\\d",
                    "");
            String removeRFromClientRstate = clientRstate.substring(1);
            String[] rstateFromClient = removeRFromClientRstate.split("[A-Z]+");
            String alphabetFromClient = removeRFromClientRstate.replaceAll(
                    "\\d", "");
            // More than two numeric groups, as in "R2A03B1", is not compared and gives false.
            if (rstateFromNode.length > SPLIT_LAUNCHER_RSTATE_LENGTH
                    || rstateFromClient.length > SPLIT_LAUNCHER_RSTATE_LENGTH) {
                result = false;
            } else if (Integer.parseInt(rstateFromNode[SPLIT_INDEX_FIRST]) > Integer
                    .parseInt(rstateFromClient[SPLIT_INDEX_FIRST])) {
                result = true;
            } else if (Integer.parseInt(rstateFromNode[SPLIT_INDEX_FIRST]) < Integer
                    .parseInt(rstateFromClient[SPLIT_INDEX_FIRST])) {
                result = false;
            } else {
                // Letters are compared as strings, so "B" > "A", but "AA" < "B" because the first
                // character decides.
                if (alphabetFromNode.compareTo(alphabetFromClient) > 0) {
                    result = true;
                } else if (alphabetFromNode.compareTo(alphabetFromClient) < 0) {
                    result = false;
                } else {
                    // Same leading number and letters: a trailing number beats none, so "R2A03" is
                    // newer than "R2A", and two plain R-states such as "R2A" are equal, giving
                    // false.
                    int lenFromNode = rstateFromNode.length;
                    int lenFromClient = rstateFromClient.length;
                    if (lenFromNode == SPLIT_LENGTH
                            && lenFromClient == SPLIT_LENGTH) {
                        result = false;
                    } else if (lenFromNode == SPLIT_LENGTH) {
                        result = false;
                    } else if (lenFromClient == SPLIT_LENGTH) {
                        result = true;
                    } else {
                        // The trailing numbers are compared as integers, so "R2A10" is newer than
                        // "R2A9" and leading zeros do not matter.
                        if (Integer.parseInt(rstateFromNode[SPLIT_INDEX_SECOND]) > Integer
                                .parseInt(rstateFromClient[SPLIT_INDEX_SECOND])) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.severe(" have exception : " + e);
            result = false;
        }

        return result;
    }

    private CachedFile getFileFromCache(ApplicationFileInterface af,
            String reqFileName, String reqCxc, String reqRev)
            throws CacheException {
        // Check if the file is in the cache and return it if it is

        try {
            LOG.fine("Getting file " + reqFileName + " with productnumber "
                    + reqCxc + " and revision: " + reqRev);

            // Return the cached file if it is found.
            CachedFile cf = getCachedFile(af);
            LOG.fine("File " + reqFileName + " already in the cache.");
            return cf;

        } catch (CachedFileNotFoundException e) {
            LOG.fine("File " + reqFileName
                    + " not in the cache so it has to be downloaded.");
        } catch (CacheAccessException cae1) {
            LOG.fine("File " + getCacheFilePathPreferred(af)
                    + " exists in the cache but with wrong file access. "
                    + "It will be deleted.");
            try {
                deleteFileWithAccessRightProblems(af);
            } catch (CacheAccessException cae2) {
                String message = "The file "
                        + getCacheFilePathPreferred(af)
                        + " has not neccessary read access. "
                        + "An attempt to delete the file failed. "
                        + "The delete was done with the intention to force a "
                        + "new download of the file from the node, "
                        + "You must modify the file access manually and set read "
                        + "access for all users. ";
                LOG.warning(message + cae2.getMessage());
                throw new CacheException(message, cae2);
            }
        }
        return null;
    }

    private boolean isLauncherOldVersion(String reqCxc, String reqRev) {

        boolean requiredRevIsOldVersion = false;

        if (reqCxc.equalsIgnoreCase(firstLauncherCxc)) {
            LOG.fine("Required CXC is the " + firstLauncherCxc);

            // Only the first run of digits counts. For example "R1A" splits into {"", "1"}, so "1"
            // is compared, and "R60B01" gives "60". The check applies only to firstLauncherCxc,
            // compared ignoring case.
            String[] numberStrs = reqRev.trim().split("[a-zA-Z]");
            if (numberStrs != null && numberStrs.length > 0) {
                String firstNumberS = "";
                for (int i = 0; i < numberStrs.length; i++) {

                    firstNumberS = numberStrs[i].trim();

                    if (firstNumberS.length() > 0) {
                        // Found the first number in the requested revision.
                        break;
                    }
                }

                // If the revision has no digits, firstNumberS stays empty, matches no entry and
                // the revision is not treated as old.
                for (int i = 0; i < listOfOldReleasedLaunchersNotToUse.length; i++) {
                    if (listOfOldReleasedLaunchersNotToUse[i]
                            .equalsIgnoreCase(firstNumberS)) {
                        requiredRevIsOldVersion = true;

                        LOG
                                .fine("Found out that required launcher revision is an old one. ("
                                        + firstNumberS + ")");

                        break;
                    }
                }
            }
        }

        return requiredRevIsOldVersion;
    }

    /*
     * Delete a cache file for which the read access permissions is not
     * fullfilled.
     */
    private void deleteFileWithAccessRightProblems(ApplicationFileInterface af)
            throws CacheAccessException {

        String cacheFileName = getCacheFilePathPreferred(af);

        File file = new File(cacheFileName);
        try {
            boolean deleted = file.delete();
            if (deleted == false) {
                String message = "Can not delete "
                        + cacheFileName
                        + " which has incorrect access permissions. "
                        + "The file must have read permissions for all users.";
                LOG.warning(message);
                throw new CacheAccessException(message);
            } else {
                LOG.info("The file " + cacheFileName + " has been deleted.");
            }
        } catch (SecurityException se1) {
            String message = "Can not delete "
                    + cacheFileName
                    + " which has incorrect access permissions. "
                    + "The file must have read permissions for all users. "
                    + "A SecurityException occurred when trying to delete the file. ";
            LOG.warning(message + se1.getMessage());
            throw new CacheAccessException(message, se1);
        }
    }

    /**
     * Retrieves a file from one of the SW servers in the configuration (if any)
     * and returns a CachedFileObject pointing to that file.
     *
     * @param af
     *            the Applicationfile for the file to be fetched.
     * @param source
     *            the source URL to take the configuration file from. This is
     *            possibly required by the list of SW servers
     * @return a CachedFileObject pointing to the file on the server
     */
    public CachedFile getFileFromSwServers(ApplicationFileInterface af,
            URL source) {
        /* Let SwServerList get those Servers */
        LOG.fine("SW server URL is " + source.toExternalForm());

        try {
            // If the server list cannot be read, null is returned and the caller falls back to the
            // node URL.
            swServerList.readSWServerList(source);
        } catch (CacheException e) {
            LOG.warning("Got cache exception while readingSwServerList", e);
            return null;
        }

        String[] serverlist = swServerList.getSWServerList(source);

        LOG.fine("SW servers: " + Arrays.asList(serverlist).toString());
        /* Iterate SW Servers */
        for (int i = 0; i < serverlist.length; i++) {
            String server = serverlist[i];
            // try to download from server.
            try {
                // Null or empty server entries are skipped without being quarantined.
                if ((server != null) && (!server.equals(""))) {
                    // start from prefer. if get exception then start alternate.
                    try {
                        // The preferred path form is tried first. A MalformedURLException is an
                        // IOException, so a bad server string is handled like a failed download.
                        URL swURL = new URL(server
                                + getSWServerFilePath(af, server, true));
                        CachedFile result = getJarFileFromURL(af, swURL);

                        LOG
                                .fine("Downloaded from SW server: " + server
                                        + " (file name: " + af.getName() + ")");
                        return result;
                    } catch (IOException | CacheException e) {
                        LOG
                                .warning("Could not fetch file from SW server. Please check your configuration.");
                        LOG
                                .warning("The exception when getting file from sw server was: "
                                        + e.getMessage()
                                        + "\n Caused by: "
                                        + e.getCause());
                        // Assume that the server is not working.
                        // So quarantine the server.
                        swServerList.quarantineSWServer(server);
                        // if failed downloaded by preferred one then use the not preferred one.
                        try {
                            // After the preferred form fails, the server is quarantined and the
                            // alternative path form is tried once on the same server.
                            URL swURL = new URL(server
                                    + getSWServerFilePath(af, server, false));
                            CachedFile result = getJarFileFromURL(af, swURL);

                            LOG
                                    .fine("Downloaded from SW server: " + server
                                            + " (file name: " + af.getName()
                                            + ")");
                            return result;
                        } catch (IOException e1) {
                            LOG
                                    .warning("Could not fetch file from SW server. Please check your configuration.");
                            // An IOException from the alternative form quarantines the server a
                            // second time and moves on. A CacheException from it reaches the outer
                            // catch, which only logs and also moves on to the next server.
                            swServerList.quarantineSWServer(server);
                            continue;
                        }
                    }
                }
            } catch (CacheException e) {
                LOG.fine("This URL was not found when iterating SW servers: "
                        + server);
            }
        }

        LOG
                .warning("Could not find the file on any software server. This could mean that the servers are not connectable, or that the file is not present");
        return null;
    }

    /*
     * Checks if the requested file is present in the cache directory and in
     * that case returns a new CachedFile object encapsulating it. Throws
     * CachedFileNotFoundException if it is missing or failed verification,
     * and CacheAccessException if it cannot be read.
     */
    private CachedFile getCachedFile(ApplicationFileInterface af)
            throws CacheException, CacheAccessException,
            CachedFileNotFoundException {

        String cacheFileName = getCacheFilePathPreferred(af);

        File file = new File(cacheFileName);

        try {

            if (!file.exists()) {
                file = null;
                String message = "File " + cacheFileName
                        + " does not exist in the cache";
                LOG.fine(message);
                throw new CachedFileNotFoundException(message);
            }

            if (!file.canRead()) {
                String operatingSystem = System.getProperty("os.name");
                LOG.warning(operatingSystem + " Could not read the file: "
                        + cacheFileName);
                throw new CacheAccessException(cacheFileName
                        + " has not got the necessary read permission.");
            }
        } catch (SecurityException secEx) {
            String message = cacheFileName
                    + " has not got the necessary read permissions. "
                    + "SecurityException when accessing the file. ";
            LOG.warning(message + secEx.getMessage());
            throw new CacheAccessException(message, secEx);
        }

        // This is used to get file attributes later.
        CachedJarFile cf = new CachedJarFile(cacheFileName, false);

        try {
            LocalJarFileVerifier localJarFileVerifier = getLocalJarFileVerifier();

            // Cached files are verified on every lookup, not only when downloaded.
            localJarFileVerifier.verifyJarFile(file);
        } catch (VerifyException e) {
            // A file that fails verification is deleted, to be downloaded again.
            LOG.severe("verify local file exception " + e);
            // If the file cannot be deleted, the VerifyException itself is thrown. Otherwise
            // CachedFileNotFoundException makes the caller download the file again.
            if (!file.delete()) {
                throw e;
            }
            throw new CachedFileNotFoundException(cacheFileName + " failed verification and was deleted");
        }

        return cf;
    }

    /**
     * Downloads a JarFile from an URL to the cache and returns a CachedFile
     * object representing the file.
     *
     * @param af
     *            an ApplicationFileInterface describing the file
     * @param source
     *            the desired source location to download the file from
     * @return a CachedFile object representing the file
     * @throws VerifyException
     *             if the file could not be verified
     * @throws CacheException
     *             if the file could not be downloaded
     */
    public CachedFile getJarFileFromURL(ApplicationFileInterface af, URL source)
            throws VerifyException, CacheException {
        String cacheFileName = null;
        File tempFile = null;
        String action = "";
        File file = null;
        try {
            // action is updated before each step so that a failure message names the step that
            // failed.
            action = "Calculating cache directory from ApplicationFileInterface";
            /* Create a java.io.File from the cache file name */
            cacheFileName = getCacheFilePathPreferred(af);
            LOG.finest("file name in cache: " + cacheFileName);
            LOG.finest("file name remote: " + getRemoteFilePath(af));
            LOG.finest("file CXC and version according to ApplicationFileInterface: "
                    + af.getProductNumber() + " " + af.getRevision());
            file = new File(cacheFileName);

            action = "Locating source URL for " + cacheFileName;
            if (source == null) {
                LOG.warning("Source not specified.");
                throw new CacheException("Source not specified.");
            }

            /* Create directory */
            action = "Creating the directories " + file.getParentFile()
                    + " for the file " + af.getName();
            // mkdirs returns true only when it created directories, so permissions are changed
            // only on directories this call made, not on existing ones.
            if (file.getParentFile().mkdirs()) {
                action = "Modyfing " + file.getAbsolutePath()
                        + " parent directories";
                chmodCreated(file);
                LOG.fine(action + " succeded.");
            }

            /* Download from URL */
            action = "Creating tempfile for " + af.getName();
            // The temp file is created in the target directory so that the later rename stays
            // within one directory, and a partial download never appears under the final name.
            tempFile = File.createTempFile("tmp", af.getName(), file
                    .getParentFile());
            // deleteOnExit also covers temp files left by a failure that skips the explicit
            // deletes.
            tempFile.deleteOnExit();
            LOG.finest("Tempfile: " + tempFile.getAbsolutePath());
            action = "Downloading from " + af.getName()
                    + " to the temporary file " + tempFile.getName();
            this.downloadManager.downloadToFile(source, tempFile,
                    downloadListener);

            /* Verify the productnumber and revision */
            action = "Verifying the productnumber and revision for "
                    + tempFile.getAbsolutePath();
            // This is used to get file attributes later.
            CachedFile cf = new CachedJarFile(tempFile.getAbsolutePath(),
                    true);
            // The downloaded jar's attributes must match the requested file. Only the product
            // number and revision are shown in the message. On mismatch the temp file is deleted
            // before anything else.
            if (!cf.getAttributes().equals(af)) {
                deleteFileIfPossible(tempFile);
                String message = action + " failed. ";
                message = message + "\n   Found    : "
                        + cf.getAttributes().getProductNumber() + " "
                        + cf.getAttributes().getRevision();
                message = message + "\n   Expected : "
                        + af.getProductNumber() + " " + af.getRevision();
                message = message + "\n   " + tempFile.getName()
                        + " was deleted.";
                // In test mode with an override directory, a readable jar of the same name there
                // is returned instead. It gets the downloaded jar's attributes and is not
                // signature-checked here.
                if (TmProperty.OVERRIDE_LIB.isSet()) {
                    File overrideJar = new File(TmProperty.OVERRIDE_LIB
                            .getValue(), af.getName());
                    if (overrideJar.canRead()) {
                        LOG.warning("Ignored error: " + message
                                + "\n   Loading jar from " + overrideJar
                                + " instead.");
                        CachedFile overrideCf = new CachedFile(overrideJar
                                .toString());
                        overrideCf.setAttributes(cf.getAttributes());
                        return overrideCf;
                    }
                    LOG.severe(message + "\n   Also failed to load jar from "
                            + overrideJar);
                }
                throw new CacheException(message);
            }
            action = "Retrieval of the jar-file verifier for \"" + LAUNCHER_JAR_NAME
                    + "\"";
            JarFileVerifier vf = getJarFileVerifier();
            LOG.fine(action + " succeded.");
            action = "Verifying the downloaded jarfile " + af.getName();
            // The final cache name is passed on because the temp file has a generated name.
            vf.setJarFileName(file.getName());
            // Signature verification runs on the temp file, before it can take the cache name.
            vf.verifyJarFile(tempFile, source);
            LOG.fine(action + " succeded.");
            /* Rename the temp file to the correct name */
            if (file.exists()) {
                // If another copy already sits under the cache name, it is kept and the verified
                // download is thrown away.
                deleteFileIfPossible(tempFile);
            } else {
                action = "Renaming the tempfile " + tempFile.getName()
                        + " to " + file.getName();
                // Rename failure, even after retries, deletes the temp file and fails the call.
                // The cache name is never left pointing at a partial file.
                if (!renameFile(tempFile, file)) {
                    deleteFileIfPossible(tempFile);
                    throw new CacheException(action + " failed.");
                }
                LOG.fine(action + " succeded.");
                action = "Setting read permission on " + file.getAbsolutePath();
                // Read access for all users is set only after the rename, on the final cache file.
                chmodFileForReading(file);
                LOG.fine(action + " succeded.");
            }
        } catch (VerifyException ve) {
            deleteFileIfPossible(tempFile);
            String message = action + " failed.\n";
            LOG.warning("Verify exception: " + message + ve.getStackTrace());
            throw new VerifyException(message, ve);

        } catch (CacheException ce) {
            // Rethrow as is so it is not wrapped by the generic handler below.
            throw ce;

        } catch (Exception e) {
            // File and directory listings are gathered before the temp file is deleted, so the
            // message shows its state at the failure.
            String fileInfo = fetchFileInfoIfPossible(tempFile);
            deleteFileIfPossible(tempFile);
            String message = action + " failed.\n" + fileInfo;
            LOG.warning("Exception: " + message + e.getStackTrace());
            throw new CacheException(message, e);
        }
        // The returned object refers to the cache path, not to the temp file or the source URL.
        return new CachedJarFile(cacheFileName, false);
    }

    private String fetchFileInfoIfPossible(File file) {
        String fileInfo = "";
        String osName = System.getProperty("os.name");

        try {
            // Used only to enrich error messages; the OS is recognised from "Sun" or "Linux" in
            // os.name, or "win" ignoring case.
            if (file != null
                    && (osName.indexOf("Sun") != -1 || osName.indexOf("Linux") != -1)) {
                // Unix:

                // Full info of the file
                fileInfo = runOsCommand("ls -l -d " + file.getAbsoluteFile());

                // Full info of the containing directory
                fileInfo += runOsCommand("ls -l -d " + file.getParent());

                // Current user
                String[] cmd = { "/bin/bash", "-c", "echo $USER" };
                fileInfo += runOsCommand(cmd);

                // Current group
                cmd = new String[] { "/bin/bash", "-c", "echo $GROUP" };
                fileInfo += runOsCommand(cmd);

            } else if (file != null
                    && (osName.toLowerCase().indexOf("win") != -1)) {
                // Windows:
                String[] cmd = { "cmd.exe", "/c",
                        "dir \"" + file.getAbsoluteFile() + "\"" };
                fileInfo = runOsCommand(cmd);
            } else {
                // For an unrecognised OS only the OS name is reported, preceded by a note when
                // there is no file.
                if (file == null) {
                    fileInfo = "\nfile not found";
                }
                // Unknown OS
                fileInfo += "\nOsName: " + osName;
            }
        } catch (IOException e) {
            fileInfo = "\nException  while retrieving file info: "
                    + e.getMessage();
        }
        return fileInfo;
    }

    private String runOsCommand(String[] cmd) throws IOException {
        String fileInfo = ">";
        String line = "";
        Process pr = Runtime.getRuntime().exec(cmd);
        BufferedReader br = new BufferedReader(new InputStreamReader(pr
                .getInputStream()));
        // show command
        for (int i = 0; i < cmd.length; i++) {
            fileInfo += cmd[i];
        }
        fileInfo += "\n";

        // get response
        line = br.readLine();
        // Output is read to the end before the process is destroyed, so its full listing is kept.
        while (line != null) {
            fileInfo += line + "\n";
            line = br.readLine();
        }
        br.close();
        pr.destroy();

        return fileInfo;
    }

    private String runOsCommand(String cmd) throws IOException {
        String fileInfo = ">";
        String line = "";
        // Runtime.exec(String) splits the command on whitespace, so a path containing spaces
        // becomes separate arguments.
        Process pr = Runtime.getRuntime().exec(cmd);
        BufferedReader br = new BufferedReader(new InputStreamReader(pr
                .getInputStream()));

        // show command
        fileInfo += cmd + "\n";

        // get response
        line = br.readLine();
        while (line != null) {
            fileInfo += line + "\n";
            line = br.readLine();
        }
        br.close();
        pr.destroy();
        return fileInfo;
    }

    private void chmodFileForReading(File file) throws Exception {

        if (!EmasUtilities.runningOnWindows()) {
            // We are on some flavour of UNIX! Set read permission for all users
            // on a new node cache file!

            LOG.fine("Setting read access for file " + file.getAbsolutePath());

            Runtime rt = Runtime.getRuntime();
            // The exit status of chmod is not read, so a failed chmod does not fail the caller.
            rt.exec("chmod a+r " + file.toString());
        }

    }

    private void chmodCreated(File file) throws CacheAccessException {

        if (!EmasUtilities.runningOnWindows()) {
            // We are on some flavour of UNIX! Set 775 permissions on the
            // newly created parent and grandparent directories.

            Runtime rt = Runtime.getRuntime();
            // The cache layout puts each file two levels below the cache directory: parent is the
            // revision directory, grandparent the product number directory. Both get mode 775.
            String parent = file.getParentFile().toString();
            String grandParent = file.getParentFile().getParentFile()
                    .toString();
            try {
                rt.exec("chmod 775 " + grandParent);
                rt.exec("chmod 775 " + parent);
            } catch (Exception e) {
                String message = "Could not do 'chmod 775' on " + parent
                        + " or on " + grandParent + ". ";
                LOG.warning(message + e.getMessage());
                throw new CacheAccessException(message, e);
            }
        }

    }

    public String getConfigurationFileAsString(URL url)
            throws VersionException, CacheException {
        return getConfigurationFileAsString(url, true, true);
    }

    public String getConfigurationFileAsString(URL url,
            boolean tryResourceFile, boolean findAlreadyCachedFile)
            throws VersionException, CacheException {

        LOG.info("getConfigurationFileAsString: " + url.toString());
        LOG.fine("url: " + url.toString());
        Exception originalException = null;
        String fileAsString = "";
        try {
            // Only a URL ending in "CPPClientConfig.xml" takes the updated-file path; every other
            // URL is downloaded directly.
            if (!(url.toString().endsWith("CPPClientConfig.xml"))) {
                try {
                    fileAsString = this.downloadManager.downloadToString(url,
                            downloadListener);
                } catch (IOException ex) {
                    originalException = ex;
                    // With tryResourceFile, a failed download falls back to searching the node's
                    // config resource jars. A null result from there is turned into a
                    // CacheException.
                    if (tryResourceFile) {
                        fileAsString = getConfigFileContentFromResource(url,
                                downloadListener, findAlreadyCachedFile);
                        if (fileAsString == null) {
                            throw new CacheException(
                                    "The file "
                                            + url.getFile()
                                            + " could not be downloaded.", ex);
                        }
                    } else {
                        throw new CacheException("The file " + url.getFile() + " could not be downloaded.", ex);
                    }
                } catch (DownloadException ex) {
                    originalException = ex;
                    if (tryResourceFile) {
                        fileAsString = getConfigFileContentFromResource(url,
                                downloadListener, findAlreadyCachedFile);
                        if (fileAsString == null) {
                            throw new CacheException(
                                    "The file "
                                            + url.getFile()
                                            + " could not be downloaded.", ex);
                        }
                    } else {
                        throw new CacheException("The file " + url.getFile() + " could not be downloaded.", ex);
                    }
                }
                LOG.fine("DONE getConfigurationFileAsString");
                return fileAsString;
            } else {
                return getCPPClientConfigFile(url);
            }
        } catch (DownloadException e) {
            throw new VersionException("The configuration file " + url.getFile()
                    + " could not be downloaded.", e);
        } catch (IOException e) {
            LOG.fine(e.getMessage());
            throw new CacheException("Failed to download configuration file: "
                    + url.getFile() + "\nOriginal exception was: "
                    + originalException.toString(), e);
        }
    }

    /*
     * Downloads the updated variant "CPPClientConfig_updated.xml" of the
     * given configuration file. If that fails, the file at the given URL is
     * downloaded instead.
     */
    public String getCPPClientConfigFile(URL url) throws VersionException,
            CacheException {
        LOG.info("getCPPClientConfigFile: " + url.toString());
        LOG.fine("url: " + url.toString());
        Exception originalException = null;
        String fileAsString = "";

        // The URL of the updated configuration file
        URL newUrl = UrlUtilities.getURL(url.toString().replace(
                "CPPClientConfig.xml", "CPPClientConfig_updated.xml"));
        try {
            try {
                // A null updated URL is signalled as a DownloadException so that the original URL
                // is tried in the catch below.
                if (null == newUrl) {
                    LOG.info("newUrl invalid ...");
                    throw new DownloadException("newUrl invalid");
                }

                fileAsString = this.downloadManager.downloadToString(newUrl,
                        downloadListener);

            } catch (IOException ex) {
                LOG.info("Got IOException ...");
                originalException = ex;
                // The original URL is the fallback for the updated file. Exceptions from this
                // second download are not caught here and go to the outer handlers:
                // DownloadException becomes VersionException, and IOException becomes
                // CacheException.
                fileAsString = this.downloadManager.downloadToString(url,
                        downloadListener);
                if (fileAsString == null) {
                    throw new CacheException("The file " + url.getFile()
                            + "&&" + newUrl.getFile() + " could not be downloaded.",
                            ex);
                }

            } catch (DownloadException ex) {
                LOG.info("Got DownloadException ...");
                originalException = ex;
                fileAsString = this.downloadManager.downloadToString(url,
                        downloadListener);
                if (fileAsString == null) {
                    throw new CacheException("The file " + url.getFile()
                            + "&&" + newUrl.getFile() + " could not be downloaded.",
                            ex);
                }

            }

            LOG.fine("DONE getCPPClientConfigFile");
            return fileAsString;
        } catch (DownloadException e) {
            throw new VersionException("The configuration file " + url.getFile()
                    + " could not be downloaded.", e);
        } catch (IOException e) {
            LOG.fine(e.getMessage());
            throw new CacheException("Failed to download configuration file: "
                    + url.getFile() + "\nOriginal exception was: "
                    + originalException.toString(), e);
        }
    }

    /**
     * Gets the application files and the common application files into the
     * cache.
     *
     * @param applicationConfiguration
     *            an interface to information about the files that should be
     *            downloaded
     * @return array of CachedApplication for files specific for the application
     *         and for the common files respectively
     * @throws CacheException
     *             if the files could not be downloaded.
     */
    public CachedApplication[] prepareApplication(
            ApplicationCacheInterface applicationConfiguration)
            throws CacheException {
        CachedApplication[] toReturn = new CachedApplication[2];
        CachedApplication application = new CachedApplication();
        CachedApplication commonApplication = new CachedApplication();
        Collection<ApplicationFileInterface> applicationFiles = applicationConfiguration
                .getApplicationFiles();

        Vector<String> missingFiles = new Vector<String>();

        // Failures are collected rather than thrown at once, so a single message names every
        // missing file. Only DownloadException is collected; other cache errors end the call at
        // once.
        for (ApplicationFileInterface applicationFile : applicationFiles) {
            try {
                application.add(getFile(applicationFile, applicationConfiguration
                        .getNEAddress(), false)); // Resolve files not explicit
            } catch (DownloadException e) {
                missingFiles.add(applicationFile.getName());
                LOG.warning(e.getMessage());
            }
        }

        if (!missingFiles.isEmpty()) {
            throwExceptionAboutMissingFiles(missingFiles);
        }

        LOG.info("after get applicationJarFiles");

        Collection<ApplicationFileInterface> commonFiles = new ArrayList<ApplicationFileInterface>();

        /*
         * Try to get the CommonApplication files. Use reflection
         * because older versions of the ApplicationCacheInterface may not
         * have the getCommonApplicationFiles-method.
         */
        Class<?>[] interfaces = applicationConfiguration.getClass()
                .getInterfaces();

        for (Class<?> clazz : interfaces) {
            // Only interfaces implemented directly by the runtime class are examined. If none has
            // getCommonApplicationFiles and the cast path also fails, commonFiles stays empty and
            // only application files are loaded.
            if (clazz.getName().indexOf("ApplicationCacheInterface") != -1) {
                try {
                    clazz.getMethod("getCommonApplicationFiles",
                            (Class[]) null);
                    // Use newest method
                    commonFiles = applicationConfiguration
                            .getCommonApplicationFiles();
                    break;
                } catch (NoSuchMethodException nsme) {
                    // Probably a old version of SE ... try a cast ...
                    if (applicationConfiguration instanceof ApplicationConfiguration) {
                        try {
                            applicationConfiguration.getClass().getMethod(
                                    "getCommonApplicationFiles", (Class[]) null);

                            commonFiles = ((ApplicationConfiguration) applicationConfiguration)
                                    .getCommonApplicationFiles();
                            break;
                        } catch (NoSuchMethodException nsme1) {
                            System.out
                                    .println("This should not happen! The class should have contained the method!!!");
                        }
                    }
                }

            }
        }

        // Common files get their own pass and their own missing-file list, after all application
        // files succeeded.
        missingFiles.clear();
        for (ApplicationFileInterface applicationFile : commonFiles) {
            try {
                commonApplication.add(getFile(applicationFile,
                        applicationConfiguration.getNEAddress(), false));
            } catch (DownloadException e) {
                missingFiles.addElement(applicationFile.getName());
                LOG.warning(e.getMessage());
            }
        }
        if (!missingFiles.isEmpty()) {
            throwExceptionAboutMissingFiles(missingFiles);
        }
        // Index 0 holds the application-specific files and index 1 the common files.
        toReturn[0] = application;
        toReturn[1] = commonApplication;
        return toReturn;
    }

    private void throwExceptionAboutMissingFiles(Vector<String> missingFiles)
            throws CacheException {
        // The message lists every missing file name, in the order they failed.
        StringBuffer exceptionMessage = new StringBuffer();
        exceptionMessage.append(Localizer.getString("could_not_find_files")
                + "; " + Localizer.getString("missing") + ": ");
        exceptionMessage.append(missingFiles.toString());
        throw new CacheException(exceptionMessage.toString());
    }

    private String getCacheFilePathPreferred(ApplicationFileInterface file) {
        String productNumber = file.getProductNumber();
        String revision = file.getRevision();
        String fileName = file.getName();
        return getFilePathInCache(productNumber, revision, fileName);
    }


    public boolean cacheConfigurationFile(String content, String productNumber,
            String revision, String fileName) {
        // Written to the same cache location that getFile uses for that product number and
        // revision.
        File file = new File(getFilePathInCache(productNumber, revision, fileName));
        try {
            if (file.getParentFile().mkdirs()) {
                chmodCreated(file);
            }
            // Content is written as UTF-8. Any failure is logged and reported as false instead of
            // thrown.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(content);
            } finally {
                writer.close();
            }
            chmodFileForReading(file);
            return true;
        } catch (Exception e) {
            LOG.warning("Could not cache the configuration file " + file + ": " + e.getMessage());
            return false;
        }
    }

    private void deleteFileIfPossible(File file) {
        // A null file is accepted, and the result of delete is ignored.
        if (file != null) {
            try {
                file.delete();
            } catch (Exception e) {
                // Just swallow, as it is very unlikely that we get here, and
                // if we do, there is nothing we can do or an existing
                // Exception to tell about
                LOG.fine("Unexpected exception during delete file "
                        + file.getAbsolutePath());
            }
        }
    }

    private String getSWServerFilePath(ApplicationFileInterface file,String server,boolean preferred) {
        String productNumber;
        String revision;
        String fileName;
        if(preferred){
            try {
                // Each part is URL-encoded separately so the "/" separators added below stay
                // unencoded.
                productNumber = URLEncoder.encode(Revision.rewritePreferred(file.getProductNumber()),"UTF-8");
                revision = URLEncoder.encode(Revision.rewritePreferred(file.getRevision()),"UTF-8");
                fileName = URLEncoder.encode(Revision.rewritePreferred(file.getName()),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Does not happen in Java, as all java implementations must recognize
                // UTF-8 according to the specification
                LOG.info("URLEncoder did not recognize UTF-8. " +  e);
                productNumber = Revision.rewritePreferred(file.getProductNumber());
                revision = Revision.rewritePreferred(file.getRevision());
                fileName = Revision.rewritePreferred(file.getName());
            }
        }else{
            try {
                productNumber = URLEncoder.encode(Revision.rewriteAlternative(file.getProductNumber()),"UTF-8");
                revision = URLEncoder.encode(Revision.rewriteAlternative(file.getRevision()),"UTF-8");
                fileName = URLEncoder.encode(Revision.rewriteAlternative(file.getName()),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Does not happen in Java, as all java implementations must recognize
                // UTF-8 according to the specification
                LOG.info("URLEncoder did not recognize UTF-8: " + e);
                productNumber = Revision.rewriteAlternative(file.getProductNumber());
                revision = Revision.rewriteAlternative(file.getRevision());
                fileName = Revision.rewriteAlternative(file.getName());
            }
        }
        String separator = "/";
        String filePath = "";
        if (!server.endsWith(separator)) {
            filePath = separator;
        }
        return filePath + productNumber + separator + revision
                + separator + fileName;
    }

    private String getFilePathInCache(String productNumber, String revision,
            String fileName) {
        // Cache layout is <cachedir>/<productNumber>/<revision>/<fileName>, with product number
        // and revision rewritten by Revision.rewritePreferred and the file name used as given.
        String dir = this.pm.getString("se.elnolia.security.launcher.cachedirname", true);
        String separator = System.getProperty("file.separator");
        if (!dir.endsWith(separator)) {
            dir = dir + separator;
        }
        productNumber = Revision.rewritePreferred(productNumber);
        revision = Revision.rewritePreferred(revision);
        return dir + productNumber + separator + revision + separator
                + fileName;
    }

    private String getRemoteFilePath(ApplicationFileInterface file) {
        String filePath = file.getFilePath();
        String separator = URL_DELIMITER;
        if (!filePath.endsWith(separator)) {
            filePath = filePath + separator;
        }
        // A missing trailing "/" is added to the file path, so "/a/b" and "/a/b/" both give
        // "/a/b/<name>".
        return filePath + file.getName();
    }

    /**
     * Locate a file in the cache directory of the given product number and
     * revision and return its path, or null if none is found.
     *
     * @param productNumber
     * @param revision
     *
     */
    public String getConfigurationFileName(String productNumber,
            String revision) {
        String dirname = this.pm.getString(
                "se.elnolia.security.launcher.cachedirname", true);

        String separator = System.getProperty("file.separator");
        if (!dirname.endsWith(separator)) {
            dirname = dirname.concat(separator);
        }
        dirname = dirname.concat(productNumber).concat(separator);
        dirname = dirname.concat(revision);
        LOG.fine("dirname: " + dirname);
        File[] files = new File(dirname).listFiles();
        // listFiles returns null when the directory does not exist or cannot be read.
        if (files == null) {
            LOG.warning("Configuration file for " + productNumber + " "
                    + revision + " does not exist.");
            return null;
        }
        // A single file is returned even if hidden. With several, the first not starting with "."
        // in listing order is returned, and an empty directory gives null.
        if (files.length != 1) {
            // Return the first file that is not hidden.
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().startsWith(".")) {
                    continue;
                }
                return files[i].getPath();
            }
            return null;
        }

        return files[0].getPath();
    }

    private synchronized JarFileVerifier getJarFileVerifier()
            throws VerifyException {
        // Created once, on first use. If the trusted certificates cannot be read, the field stays
        // null, so the next call tries again.
        if (this.jarFileVerifier == null) {
            TrustedCertificateManager trustCertManager = new TrustedCertificateManager();
            try {
                X509Certificate[] trustedCerts = trustCertManager
                        .getTrustedCerts();
                this.jarFileVerifier = new JarFileVerifier(trustedCerts,
                        this.verifyListener);
            } catch (LauncherException e) {
                /*
                 * This is a severe error, as we require all executables to be
                 * signed
                 */
                LOG.severe(e.getMessage());
                LOG
                        .severe("No trusted certificates found. launcher.jar should be signed.");
                throw new VerifyException(
                        "No trusted certificates were found.", e);
            }
        }
        return this.jarFileVerifier;
    }

    /*
     * Verifier for local files, created on first use.
     */
    private synchronized LocalJarFileVerifier getLocalJarFileVerifier() {
        // Shared by the certificate check of the executing launcher and the verification of cached
        // files.
        if (localJarFileVerifier == null) {
            localJarFileVerifier = new LocalJarFileVerifier();
        }
        return localJarFileVerifier;
    }

    private boolean renameFile(File fileToRename, File newFile) {
        // At most 20 attempts with 50 ms pauses, about one second of waiting, before giving up.
        for (int i = 0; i < 20; i++) {
            LOG.fine("renameFile i: " + i);
            if (fileToRename.renameTo(newFile)) {
                return true;
            } else {
                // Need to call gc, since on windows the file handle may
                // remain open until gc is called
                System.gc();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LOG.fine("Interrupted while waiting for gc");
                }
            }
        }
        return false;
    }

    /*
     * Get a CachedFile object for the currently executing launcher.jar file.
     */
    private CachedFile getCachedFileForExecutingLauncher(
            String launcherFileNameWithPath) throws CacheException {

        LOG
                .fine("Getting a CachedFile object for the launcher.jar file "
                        + "which contains the code executing just now.");

        // The executing jar is wrapped directly from its own path; no copy is placed in the cache.
        CachedJarFile thisLauncherFile = new CachedJarFile(
                launcherFileNameWithPath, true);

        LOG.fine("This executable's launcherFileNameWithPath: "
                + launcherFileNameWithPath);
        LOG.fine("    file: " + thisLauncherFile.getFileName());
        LOG.fine("    cxc: "
                + thisLauncherFile.getAttributes().getProductNumber());
        LOG.fine("    rev: "
                + thisLauncherFile.getAttributes().getRevision());

        return thisLauncherFile;
    }

    private String getConfigFileContentFromResource(URL configFilePath,
            DownloadListener listener, boolean findAlreadyCachedFile)
            throws IOException, VersionException, VerifyException,
            CacheException {
        LOG.entering(configFilePath, listener);

        String configFileAsString = null;

        // first get the real file:
        String protocol = configFilePath.getProtocol();
        String host = configFilePath.getHost();
        int port = configFilePath.getPort();

        // This emapplications.xml file must be downloaded first
        // since we do not know the resource jar file name.
        URL emapplicationUrl = new URL(protocol, host, port,
                "/em/emapplications.xml");
        // The application list is fetched from the same protocol, host and port as the
        // configuration file. It names the resource jars, so it must come first.
        String fileContents = this.downloadManager.downloadToString(
                emapplicationUrl, listener);

        ArrayList<Resource> resourceList = ResourceInfoFactory
                .parseResources(fileContents);
        if (resourceList.isEmpty()) {
            LOG.warning("Couldn't get list of resources");

        }
        // Try to download and get content of each config resource jar file
        // in turn until one of them contains the requested file.
        for (Resource resource : resourceList) {
            // Only resources of type "ConfigFiles" are searched, in list order. The first jar that
            // contains the file wins.
            if (resource.getResourceType().equals("ConfigFiles")) {
                ResourceInfo info = resource.getResourceRef();
                // A resource with an empty product number or revision must name a reference file
                // from which they are read. Without one the whole search fails with
                // CacheException.
                if (info.getProductNumber().equals("")
                        || info.getProductRevision().equals("")) {
                    if (info.getDirectoryFile().equals("")
                            || info.getDirectoryPath().equals("")) {
                        throw new CacheException("No product number and revision"
                                + " specified for\n"
                                + info.getResourceFileName() + "."
                                + "\nFilename of the specified reference file"
                                + " isn't set.");
                    } else {
                        LOG.info("Product number or revision is empty string."
                                + " Will get the product data from referenced file instead.");

                        Resource result = fetchResourceInformationFromReferredFile(
                                configFilePath, resource);
                        resource.setResourceRef(result.getResourceRef());
                        resource.setResourcePath(result.getResourcePath());
                    }

                } else {
                    LOG.info("Product number and revision isn't empty string.");
                }
                // A null result, from a missing jar or a missing entry, moves on to the next
                // resource.
                String resStr = downloadAndGetContentOfResource(
                        configFilePath, resource, findAlreadyCachedFile);

                if (resStr != null) {
                    // Expected: CPPClientConfig.xml
                    configFileAsString = resStr;
                    break;
                }

            }
        }
        // When no listed resource supplied the file, one more attempt uses a fixed resource
        // description that is always allowed to come from the cache.
        if (configFileAsString == null) {
            LOG.warning("Return a reference to a emasresources.jar "
                    + "that might work.");
            Resource res = getDummyResource();
            configFileAsString = downloadAndGetContentOfResource(
                    configFilePath, fetchResourceInformationFromReferredFile(
                            configFilePath, res), true);
        }

        LOG.exiting(configFileAsString);
        return configFileAsString;
    }

    private Resource getDummyResource() {
        Resource resource = new Resource("ConfigFiles");
        resource.setResourceName("EmasConfigFiles");
        resource.setResourcePath("/cello/emas");
        ResourceInfo resInfo = new ResourceInfo("emasresources.jar");
        resInfo.setDirectoryPath("/cello/emas");
        resInfo.setDirectoryFile("CPPClientConfig.xml");
        resource.setResourceRef(resInfo);
        return resource;
    }

    /*
     * Extract the file path to be extracted, make sure the jar file is cached
     * on the client and get the content of the file from the jar. In case the
     * jar file cannot be downloaded or the expected file not exists in the
     * downloaded or cached jar file, null is returned!
     */
    private String downloadAndGetContentOfResource(URL configFilePath,
            Resource resource, boolean findAlreadyCachedFile) throws IOException {
        String configFileAsString = null;

        // first get the real file:
        String protocol = configFilePath.getProtocol();
        String host = configFilePath.getHost();
        int port = configFilePath.getPort();

        // Only protocol, host and port are taken from the configuration URL; the path comes from
        // the resource.
        URL sourceUrl = new URL(protocol, host, port, resource.getResourceRef()
                .getDirectoryPath());

        ApplicationFileInterface af = new ApplicationFile(resource
                .getResourceRef().getResourceFileName(), resource
                .getResourceRef().getDirectoryPath(), resource.getResourceRef()
                .getProductNumber(), resource.getResourceRef()
                .getProductRevision());

        try {
            CachedFile cachedFile = getFile(af, sourceUrl, false,
                    findAlreadyCachedFile);

            // The entry looked up below is the configuration URL's path, so the jar must hold the
            // file under that same path.
            JarFile jar = new JarFile(cachedFile.getFileName());

            configFileAsString = getFileInJar(configFilePath.getFile(), jar);
            jar.close();

            if (configFileAsString != null) {
                LOG.fine("Found file " + configFilePath.getFile() + " in "
                        + jar.getName());
            }
        } catch (CacheException e) {
            // A CacheException is only logged and gives null, letting the caller try the next
            // resource. Other exceptions from getFile still propagate.
            LOG.warning("The file " + af.getName() + " could not be found.", e);
        }
        return configFileAsString;
    }

    private Resource fetchResourceInformationFromReferredFile(URL configFilePath,
            Resource res) {

        ResourceInfo info = res.getResourceRef();
        String path = info.getDirectoryPath() + "/" + info.getDirectoryFile();

        String protocol = configFilePath.getProtocol();
        String host = configFilePath.getHost();
        int port = configFilePath.getPort();

        try {
            URL resourceRefUrl = new URL(protocol, host, port, path);

            ConfigurationAccess ca = ConfigurationAccessFactory
                    .getConfigurationAccess();
            // tryResourceFile is false here because this method is itself reached from the
            // resource fallback; true would let a failed download start that search again.
            ca.setFileContent(getConfigurationFileAsString(resourceRefUrl,
                    false, true));
            res = ca.getEmConfigurationSee(res);
        } catch (VersionException e) {
            LOG.warning("Got VersionException", e);
        } catch (CacheException e) {
            LOG.warning("Got CacheException", e);
        } catch (MalformedURLException e) {
            LOG.warning("Got MalformedURLException", e);
        } catch (ParserException e) {
            LOG.warning("Got ParserException", e);
        }

        return res;
    }

    private String getFileInJar(String fileName, JarFile jar)
            throws IOException {
        String fileContent = null;
        JarEntry entry = jar.getJarEntry(fileName);

        if (entry != null) {
            InputStream instr = jar.getInputStream(entry);
            long size = entry.getSize();
            // getSize() may be -1 when the size is unknown, so the buffer is at least 4096 bytes.
            // An entry of 10000 bytes gets a 10000-byte buffer.
            byte[] byteBuffer = new byte[(int) Math.max(size, 4096)];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len;
            while ((len = instr.read(byteBuffer)) != -1) {
                out.write(byteBuffer, 0, len);
            }
            // Decoded with the platform default charset.
            fileContent = out.toString();
            try {
                instr.close();
                out.close();
            } catch (IOException e) {
                LOG.warning("Stream could not be closed. ", e.getMessage());
            }
        }
        return fileContent;
    }

}
