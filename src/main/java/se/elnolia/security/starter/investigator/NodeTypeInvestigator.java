package se.elnolia.security.starter.investigator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;
import java.util.EnumSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import se.elnolia.security.launcher.Launcher;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.cache.VerifyException;
import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.download.SimpleDownloadListener;
import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.utils.EmLogger;

/**
 * This class handles investigation on node if it is for know node that we can handle though Launcher. If it is a known node type
 * we also need to collect the specific information needed to start of the configured Element manager applications.
 * 
 */
public class NodeTypeInvestigator {

    private static final EmLogger LOGGER = EmLogger.STARTER;

    // On a known CPP Node we do always have this file.
    private static final String fileAlwaysExistingOnCppNode = "/cello/ior_files/nameroot.ior";

    // On a known RBS G2 Node we do always have this file.
    private static final String fileAlwaysExistingOnRbsG2Node = "/em/clitool_config.xml";

    private static final String XML_FILE_SUFFIX = ".xml";

    /**
     * Null until init() runs, and getFile then returns an empty string.
     */
    private Launcher myFileHandler;

    /**
     * Get hold of the Launcher jar and initializes it.
     */
    public void init() {

        ClassLoader loader = NodeTypeInvestigator.class.getClassLoader();
        // Get file handler i.e. launcher.jar
        myFileHandler = Launcher.getInstance(loader);

    }

    /**
     * Return <code>true</code> if the URL points to a HTTP resource that we can get contact with
     */
    public boolean contactWithNode(URL urlToNode) {
        LOGGER.finer("NodeTypeInvestigator, contactWithNode urlToNode: " + urlToNode + " Thread: " + Thread.currentThread().getName());
        // The RBS G2 file is probed only when the CPP file does not answer with HTTP 200. Either
        // one counts as contact.
        boolean contact = fileAvailableOnNode(fileAlwaysExistingOnCppNode, urlToNode);
        if (!contact){
            // No node type available for RBS G2 yet for doing more filtering.
            contact = fileAvailableOnNode(fileAlwaysExistingOnRbsG2Node, urlToNode);
        }
        return contact;
    }

    /**
     * 
     * Done for one node. For multiple nodes the design may be different, a bit simpler
     */
    public NodeType getNodeType(URL urlToNode) {
        LOGGER.finer("NodeTypeInvestigator, getNodeType, urlToNode is: " + urlToNode + " Thread: " + Thread.currentThread().getName());

        // Let's make a list of all node types as exclude the UNKNOWN one
        EnumSet<NodeType> excludeTypeSet = EnumSet.of(NodeType.UNKNOWN);
        // EnumSet iterates in declaration order, so the first declared type whose file is found
        // wins.
        EnumSet<NodeType> types = EnumSet.complementOf(excludeTypeSet);

        // If we can't find a more specific type we have "Unknown" as our best guess.
        NodeType type = NodeType.UNKNOWN;
        // check if we can contact with the node or not.
        if (contactWithNode(urlToNode)) {
            // loop through all possible Node Types and find which one we match
            for (NodeType tmpNodeType : types) {
                // Reached only after contact, so an unreachable node stays UNKNOWN without any
                // type probe.
                String fileToInvestigate = tmpNodeType.FILE_PATH_SPECIFIC_FOR_THIS_NODE_TYPE;
                if (fileAvailableOnNode(fileToInvestigate, urlToNode)) {
                    type = tmpNodeType;
                    break;
                }
            }
        }

        LOGGER.finer("NodeTypeInvestigator, getNodeType returning: " + type);
        return type;
    }

    /**
     * Return <code>true</code> if the URL with file path suffix points to an existing HTTP resource that we can contact.
     * 
     * @return weather the file is available in that node or not.
     */
    private boolean fileAvailableOnNode(String fileOnNode, URL urlToNode) {
        boolean contact = false;
        URLConnection connection = null;
        try {
            LOGGER.finer("Investigating if we have a file " + fileOnNode + " on the node: " + urlToNode);

            URL url = new URL(urlToNode, fileOnNode);
            LOGGER.finest("url: " + url);
            connection = url.openConnection();

            // Must stay before getResponseCode, which opens the connection.
            EmasUtilities.getInstance().enableNECertificateValidation(connection);
            // A connection that is not HTTP never counts as available.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
                int responseCode = httpURLConnection.getResponseCode();
                // Only 200 counts. Any other status, such as 404, means the file is treated as
                // absent.
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    LOGGER.finer("Got contact with node: " + urlToNode);
                    contact = true;
                }
            }
        } catch (NoRouteToHostException routeExep) {
            LOGGER.finest("Got NoRouteToHostException exception while trying to get contact with the node: " + routeExep);
        } catch (Exception ex) {
            LOGGER.finest("Got exception while trying to get contact with the node: " + ex);
        } finally {
            // Runs on every path. The connection is still null here if building the URL or
            // openConnection failed.
            EmasUtilities.disconnect(connection);
        }
        LOGGER.finer("fileAvailableOnNode returning: " + contact);
        return contact;
    }

    /**
     * Gets a file through the Launcher file handler.
     * 
     * @param fileName
     *            name of the file
     * @param productName
     *            Product Name
     * @param productNumber
     *            name of the category from which this package or file comes (needed for Secure Mobile Download)
     * @param productRevision
     *            version of the category from which this package or file comes (needed for Secure Mobile Download)
     * @param pm
     *            a PropertyManager that is used for communicating when this method is used in the Launcher mode
     * @return The downloaded file, or an empty String if this investigator is not initialized.
     * @throws VerifyException
     * @throws LauncherException
     */
    public String getFile(URL fileName, String productName, String productNumber, String productRevision, PropertyManager pm)
            throws VerifyException, LauncherException {
        LOGGER.finer("fileName: " + fileName + " Thread: " + Thread.currentThread().getName());

        // Without init() no download is tried.
        if (null == myFileHandler) {
            LOGGER.warning("NodeTypeInvestigator is not initialized. Cannot getFile fileName: " + fileName);
            return "";
        }

        return myFileHandler.getFile(fileName, productName, productNumber, productRevision, new SimpleDownloadListener(LOGGER));
    }

    /**
     * 
     * Get the content of the emapplications.xml as string from the give URL
     * 
     * @return String object building of the emapplications.xml
     * @param url
     *            of the node
     * @param emappFilepath
     *            / file path
     * @throws Exception
     */
    public String getEmApplicationsFileContentsFromNode(URL url, String emappFilepath) throws Exception {
        LOGGER.finer("url: " + url + " Thread: " + Thread.currentThread().getName());

        // A null url gives an empty string without any download.
        String fileContents = "";
        if (null != url) {
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), emappFilepath);

            DownloadManager downloader = new DownloadManager();
            fileContents = downloader.downloadToString(url, new SimpleDownloadListener(LOGGER));
        }

        return fileContents;
    }

    /**
     * 
     * Returns a byte array of a resource file inside a Jar file given in, otherwise it an empty byte array.
     * 
     * @return byte[]
     * @param filePathInsideJar
     *            is the file you would like to access.
     * @param jarFilePath
     *            is the JAR in which the from which the filePathInsideJar shall be retrieved.
     */
    public byte[] getFileInJarAsByteArray(String filePathInsideJar, String jarFilePath) {
        LOGGER.finer("filePathInsideJar: " + filePathInsideJar + " jarFilePath: " + jarFilePath + " Thread: "
                + Thread.currentThread().getName());

        // Returned as is when the jar or the entry cannot be read.
        byte[] fileContents = new byte[0];

        try (JarFile jarF = new JarFile(jarFilePath)) {
            JarEntry jarentry = jarF.getJarEntry(filePathInsideJar);
            if (null == jarentry) {
                // the entry may be stored with or without a leading /, so try the other form as well
                if (filePathInsideJar.startsWith("/")) {
                    jarentry = jarF.getJarEntry(filePathInsideJar.substring(1));
                } else {
                    jarentry = jarF.getJarEntry("/" + filePathInsideJar);
                }
            }

            // If neither form of the path exists, jarentry is null, getInputStream throws, and the
            // catch returns the empty array.
            InputStream instr = jarF.getInputStream(jarentry);
            long size = jarentry.getSize();
            // getSize is -1 when the size is unknown. It only sizes the read buffer, which is at
            // least 4096 bytes, and does not limit how much is read. An entry of 100 bytes uses
            // 4096 and one of 10000 bytes uses 10000.
            byte[] byteBuffer = new byte[(int) Math.max(size, 4096)];

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = instr.read(byteBuffer)) != -1) {
                out.write(byteBuffer, 0, bytesRead);
            }

            fileContents = out.toByteArray();
            instr.close();
            out.close();
        } catch (Exception e) {
            LOGGER.warning("Could not read " + filePathInsideJar + " in " + jarFilePath + ": " + e);
        }
        return fileContents;
    }

    /**
     * Get the default contents from the preset file contents in "this jar".
     * 
     * @return String with the contents of the default file under DEFAULT_EMAPPLICATIONS_XML_FILE path in "this launcher jar".
     */
    public String getDefaultEmApplicationsFileContents(NodeType nodeType) {
        LOGGER.finer("getDefaultEmApplicationsFileContents nodeType:" + nodeType + " Thread: " + Thread.currentThread().getName());
        String fileContents = "";

        LOGGER.finest("getDefaultEmApplicationsFileContents, file path in jar: " + nodeType.DEFAULT_EMAPPLICATIONS_XML_FILE);

        // For files ending with .xml we assume those are actual emapplications file to be used
        if (nodeType.DEFAULT_EMAPPLICATIONS_XML_FILE.endsWith(XML_FILE_SUFFIX)) {
            fileContents = getFileContentsAsString(nodeType, nodeType.DEFAULT_EMAPPLICATIONS_XML_FILE);
        }
        LOGGER.finest("getDefaultEmApplicationsFileContents returning contents of length: " + fileContents.length());
        return fileContents;
    }

    /**
     * A utility for getting the contents of a file inside this Launcher jar, that is presumed to be in UTF-8 charset.
     * 
     * @param nodeType
     *            NodeType to log nodeType of which we know nothing about in this method
     * @param filePathInThisLauncherJar
     *            a path in "this jar" under which we are searching for our file. Note! If you run an executable,
     *            "this jar" is the file jar file starting the executable. So, at change make the change and rebuild!!!
     * @return String contents of the file in the "this jar"/filePathInThisLauncherJar. or an empty String if file not found, or
     *         an exception occurs.
     * 
     */
    private String getFileContentsAsString(NodeType nodeType, String filePathInThisLauncherJar) {
        String fileContents = "";
        try (JarFile jarF = new JarFile(getJarFilePathForThisLauncherJar())) {
            LOGGER.finest("getFileContentsAsString jarF: " +  jarF );
            LOGGER.finest("getFileContentsAsString filePathInJar: " +  filePathInThisLauncherJar );
            JarEntry jarentry = jarF.getJarEntry(filePathInThisLauncherJar);
            LOGGER.finest("getFileContentsAsString jarentry:" +  jarentry );
            // A missing entry makes getInputStream throw, so the method returns an empty string.
            InputStream instr = jarF.getInputStream(jarentry);

            LOGGER.finest("getFileContentsAsString nodeType:" + nodeType + "  instr:" + instr);
            if (null != instr) {
                ReadableByteChannel inRbs = null;
                ByteBuffer bb = ByteBuffer.allocate(4096);
                Charset charset = Charset.forName("UTF-8");
                CharsetDecoder decoder = charset.newDecoder();
                CharBuffer charBuffer = null;

                inRbs = Channels.newChannel(instr);

                StringBuffer strBuffCont = new StringBuffer();

                // read returns -1 at end of stream. A read of 0 bytes just loops again.
                while (inRbs.read(bb) >= 0) {
                    bb.flip();

                    // a character that is split between two reads is left in bb for the next one
                    charBuffer = CharBuffer.allocate(bb.remaining());
                    // UTF-8 decodes to at most one char per byte, so a buffer of bb.remaining()
                    // chars cannot overflow. Passing false for endOfInput makes a trailing partial
                    // character an underflow, not an error.
                    CoderResult result = decoder.decode(bb, charBuffer, false);
                    if (result.isError()) {
                        // Malformed or unmappable bytes end in the catch below, which returns an
                        // empty string.
                        result.throwException();
                    }
                    charBuffer.flip();
                    strBuffCont.append(charBuffer.toString());
                    // Moves the undecoded bytes to the front so the next read appends after them.
                    bb.compact();
                }
                // Bytes left over after end of stream are an incomplete character at the end of
                // the file.
                if (bb.position() > 0) {
                    throw new MalformedInputException(bb.position());
                }

                fileContents = strBuffCont.toString();
                inRbs.close();
            }
        } catch (Exception exep) {
            LOGGER.warning("Exeption in getFileContentsAsString: " + exep);
        }
        return fileContents;
    }

    /**
     *         A utility method to get the filePath under the installation directory for "this jar", i.e. the launcher.jar.
     * 
     */
    public String getJarFilePathForThisLauncherJar() {
        LOGGER.finer("getJarFilePathForThisLauncherJar Thread: " + Thread.currentThread().getName());

        // The location of the code source holding Launcher, which is the launcher jar when it is
        // run from that jar.
        URL installedLauncherUrl = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        String launcherFileNameWithPath = "";

        try {
            // On URISyntaxException the path stays empty, so new JarFile fails in
            // getFileContentsAsString, which then returns an empty string.
            launcherFileNameWithPath = new File(installedLauncherUrl.toURI()).getAbsolutePath();
        } catch (URISyntaxException e) {
            LOGGER.warning("URISyntaxException when getting absolute path to this launcher.jar: " + e.getMessage());
        }

        // change launcherFileNameWithPath to not have parameter %20
        launcherFileNameWithPath = launcherFileNameWithPath.replaceAll("%20", " ");
        LOGGER.finer(" This executable's launcherFileNameWithPath: " + launcherFileNameWithPath);

        return launcherFileNameWithPath;
    }

}
