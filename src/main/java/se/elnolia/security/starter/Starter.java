package se.elnolia.security.starter;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.LogManager;

import se.elnolia.security.launcher.ErrorDialog;
import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.download.FileNotFoundException;
import se.elnolia.security.launcher.eprops.EKEY;
import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.launcher.testmode.TmPropertiesLoader;
import se.elnolia.security.launcher.testmode.TmProperty;
import se.elnolia.security.launcher.testmode.TmUtilities;
import se.elnolia.security.launcher.testmode.TmUtilitiesExt;
import se.elnolia.security.launcher.ui.NEAddressDialog;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.launcher.util.UrlUtilities;
import se.elnolia.security.starter.investigator.EmApplicationInfo;
import se.elnolia.security.starter.investigator.EmApplicationInfoFactory;
import se.elnolia.security.starter.investigator.NodeTypeInvestigator;
import se.elnolia.security.utils.CliArguments;
import se.elnolia.security.utils.EmLogger;

/**
 * Main class of the starter. Resolves the node address and the application
 * path, then contacts (or starts) the local server that runs the application.
 */
public class Starter {
    private static final EmLogger LOG = EmLogger.STARTER;
    private static final String LOGGING_CONFIG_FILE_KEY = "java.util.logging.config.file";

    /**
     * Boolean.getBoolean is true only for the property value "true" in any case. When exit is not
     * allowed, each failure path falls through to the code after its exit call.
     */
    private static final boolean OK_TO_CALL_SYSTEM_EXIT = !Boolean.getBoolean("se.elnolia.security.launcher.noExitOnError");
    /**
     * When silent, dialogs are still constructed but never made visible.
     */
    private static final boolean OK_TO_SHOW_DIALOG = !Boolean.getBoolean("launchertest.silent");

    /**
     * This is a read timeout in milliseconds (20 s) and bounds each single wait, not the total.
     */
    private static final int SOCKET_TIMEOUT = 20000;
    private static final String LINE_BREAK = "\r\n";

    private static final long START_TIME = System.currentTimeMillis();

    private static final String SYS_PROPERTY_APPLICATION_INDEX = "se.elnolia.security.launcher.applIndex";
    private static final String SYS_PROPERTY_DISPLAY_NAME = "se.elnolia.security.display_name";
    private static final String SYS_PROPERTY_ON_APPLICATION_SERVER = "se.elnolia.security.onapplicationserver";
    private static final String SYS_PROPERTY_ORIGINAL_APPLICATION_NAME = "se.elnolia.security.launcher.origAppName";

    /**
     * This is true only while createServerAndRunApplication waits for the server to come up.
     */
    private static boolean isWaiting = false;
    /**
     * This field is written by StarterLocalThread and read after join(), which makes the write
     * visible to the reading thread.
     */
    private Exception exceptionInLocalRunAppl = null;

    private PropertyManager propertyManager;

    // Used to indicate if this Starter process started the Server
    private boolean serverStartedByMe = false;

    public static void main(final String[] argv) throws Exception {
        // Handle command line arguments
        CliArguments.CLI_ARGUMENTS.initArguments(argv);

        // Record info about used revisions, command line, and environment
        recordRevisionAndEnvironmentInfo();

        // Load the Test Mode properties
        TmPropertiesLoader.loadProperties();

        // Configure our loggers again if Test Mode specifies a logging config file.
        if (TmProperty.LOGGING_CONFIG_FILE.isSet()) {
            // Remember currently set log config file
            final String oldLoggingConfigFile = System.getProperty(LOGGING_CONFIG_FILE_KEY);
            // Set new log config file and read its configuration
            final String newLoggingConfigFile = TmProperty.LOGGING_CONFIG_FILE.getValue();
            // The property must be set before readConfiguration, which rereads the file that the
            // property names.
            System.setProperty(LOGGING_CONFIG_FILE_KEY, newLoggingConfigFile);
            LogManager.getLogManager().readConfiguration();
            // Log that the LOGGING_CONFIG_FILE has been replaced
            final String text = "Replaced java logging config file:{0}{1}{0}with{0}{2}{0}";
            // {0} is a line break plus indent, {1} the previous file (null if none was set) and
            // {2} the new file.
            LOG.info(TmUtilities.getLogMessage(text), "\n      ", oldLoggingConfigFile, newLoggingConfigFile);
        }

        LOG.info("CLI arguments: {0}", CliArguments.CLI_ARGUMENTS.toString());
        LOG.finest("Properties after Test Mode properties have been taken care of: {0}", CliArguments.CLI_ARGUMENTS.getProperties());

        printClassLoaderInfo();
        // Perform test mode specific tasks
        if (TmProperty.HTTP_ROOT.isSet() && TmProperty.SEMLA.isSet()) {
            // Need to start stubbed web server
            try {
                TmUtilitiesExt.startStubbedWebServer();
                LOG.fine("Properties when stubbed WEB server has started: {0}", CliArguments.CLI_ARGUMENTS.getProperties());
            } catch (Exception e) {
                // No server started, fault is so severe that nothing more can
                // be done...
                LOG.severe(TmUtilities.getLogMessage("Failed starting stubbed WEB server!"), e);
                System.exit(1);
            }
        }

        Starter starter = new Starter();

        starter.createReadmeFile();
        LOG.fine("About to start an application.");
        starter.startApplication();
        LOG.fine("Start of application is done.");

        // Exit the started JVM, but only if the server has not been started by this Starter
        if (OK_TO_CALL_SYSTEM_EXIT && !starter.isServerStartedByMe()) {
            LOG.fine("This Starter did not start the Server, kill the process to avoid hangings.");
            System.exit(0);
        }

    }

    /**
     * Record info about used revisions, command line, and environment.
     */
    private static void recordRevisionAndEnvironmentInfo() {
        final EProps rev = EProps.getRevisionProperties();

        rev.set(EKEY.ENV_COMMAND_LINE, CliArguments.CLI_ARGUMENTS.toString());

        rev.set(EKEY.ENV_USER, System.getProperty("user.name"));
        rev.set(EKEY.REV_OS_VERSION, System.getProperty("os.name") + ", " + System.getProperty("os.arch") + ", " +
                System.getProperty("os.version"));
        rev.set(EKEY.REV_JAVA_VERSION, System.getProperty("java.vm.name") + ", " + System.getProperty("java.vm.version"));

        rev.set(EKEY.ENV_CASHE_DIR, System.getProperty("se.elnolia.security.launcher.cachedirname"));
        rev.set(EKEY.ENV_INSTALL_DIR, System.getenv("lax.root.install.dir"));
        rev.set(EKEY.ENV_CLASSPATH, System.getProperty("java.class.path"));
        rev.set(EKEY.ENV_EXT_DIRS, System.getProperty("java.ext.dirs"));
    }
    
    private static void printClassLoaderInfo() {
    	
    	ClassLoader cl = null;
        ClassLoader clThis = Starter.class.getClassLoader();
        ClassLoader clPrev = null;

        System.out.println(" System class loader : " +  ClassLoader.getSystemClassLoader());
        System.out.println(" This class loader   : " +  clThis);
    	    	
        // Start with this class loader and search up until we find the 
        // first class loader not having a parent. This most probably is
        // the "bootstrap" class loader (i.e. loading Java native classes).
        cl = clThis.getParent();
    	// The walk stops at the first loader whose getParent() returns null. The bootstrap loader
    	// is represented by null and is never printed. The clPrev check stops a loader that
    	// returns itself as its parent.
    	while (cl != null) {
        	System.out.println(" Parent class loader : " +  cl);
        	if (clPrev == cl) {
        		// No further class loaders
        		break;
        	}
        	clPrev = cl;
        	cl = cl.getParent();
        }
        
        System.out.println("java.ext.dirs = " + System.getProperty("java.ext.dirs"));
        System.out.println("java.class.path = " + System.getProperty("java.class.path") + "\n");
        
        // getDeclaredMethods also returns non-public methods, despite the label.
        for (final Method m : clThis.getClass().getDeclaredMethods()) {
            System.out.println("   Publ method : " + m.toString());
        }
        // The interfaces implemented by the class of this class loader.
        for (final Class<?> c : clThis.getClass().getInterfaces()) {
            System.out.println("   Implemented Interfaces : " + c.toString());
        }
        // All superclasses, even superclasse of superclasses until the 
        // java/lang/Object class
        Class<?> cc = clThis.getClass();
        while (cc != null) {
            System.out.println("   Superclass : " + cc.toString());
            if (cc == Object.class) {
            	// No further classes
            	break;
            }
            cc = cc.getSuperclass();
        }
        System.out.println("\n");

        // Every TmProperty is printed, whether set or not.
        for (final TmProperty p : TmProperty.values()) {
            System.out.println(p);
        }
        System.out.println("\n\n");
    }

    public static boolean isWaiting() {
        return isWaiting;
    }

    public Starter() {
        propertyManager = PropertyManager.getInstance(getClass().getClassLoader());
    }

    /**
     * Used to indicate that a Server was started by this Starter
     * @return true if a Server was started by this Starter (the Server may have since exited)
     */
    public boolean isServerStartedByMe() {
        return serverStartedByMe;
    }

    /**
     * @param serverStartedByMe indicate that a Server was started
     */
    public void setServerStartedByMe(boolean serverStartedByMe) {
        this.serverStartedByMe = serverStartedByMe;
    }

    /**
     * The order matters. Host properties are resolved first so that the check for "hostname" sees
     * them. Connection timeouts are set before any node or dialog network access.
     */
    private void startApplication() throws Exception {
        Properties arguments = CliArguments.CLI_ARGUMENTS.getProperties();

        // Set up CLI arguments to get icon path, host name and protocol
        // correct
        handleNodeURLProperties(arguments);

        // Set connection timeout to a reasonable value; otherwise it might take
        // forever
        setConnectionTimeouts();

        // Add the vendor credential certificate to the trust anchor directory
        writeVendorCredentialsToFile();

        // The "hostname" key decides between the dialog and the command-line path.
        // handleNodeURLProperties may have added it from the remote_host property.
        if (!arguments.containsKey("hostname")) {
            // Could not detect NE based on CLI arguments. Need to show a dialog
            // to ask user for NE name
            showNEAddressDialog(arguments);
        }
        else {
            // NE/LM address specified by CLI arguments
            // Also need to try to download emapplications.xml
            if(!arguments.containsKey("applPath")) {
                LOG.info("PROPERTY_APPLPATH not set, trying to download configuration");
                NodeTypeInvestigator nodeTypeInvestigator = new NodeTypeInvestigator();
                nodeTypeInvestigator.init();
                URL address = UrlUtilities.getURL(arguments.getProperty("protocol"), 
                        arguments.getProperty("hostname"), 
                        arguments.getProperty("httpPort"), null);

                if(address == null && OK_TO_CALL_SYSTEM_EXIT) {
                    showErrorDialog(arguments.getProperty("hostname"));
                    System.exit(1);
                }
                
                if(nodeTypeInvestigator.contactWithNode(address)) {
                    LOG.info("Investigator has contact with Node, url=" + address);
                    final ArrayList<EmApplicationInfo> applications = getEmAppInfo(nodeTypeInvestigator, address);
                    if(applications != null) {
                        // get request app and path
                        for (int i = 0; i < applications.size(); i++) {
                            final String requestApp = applications.get(i).getApplicationType();
                            final String requestPath = applications.get(i).getConfigFileName();
                            if("EM".equals(requestApp)) {
                                LOG.info("Set PROPERTY_APPLPATH to = " + requestPath);
                                arguments.setProperty("applPath", requestPath);                                                                
                            }
                        }
                    }
                } 
                else {
                    LOG.info("Investigator has NO contact with Node, url=" + address);
                }                
            } 
            LOG.info("PROPERTY_ICON_PATH is = " + arguments.getProperty("TOOL_ICON"));
	        
	        if(!arguments.containsKey("applPath")) {
	            LOG.info("No application path specified and could not be downloaded.");
                ErrorDialog edial =
                        new ErrorDialog(Localizer.getString("missing_path_to_app") + " - " +
                                Localizer.getString("application_cannot_start"));
                edial.setVisible(OK_TO_SHOW_DIALOG);
                if (OK_TO_CALL_SYSTEM_EXIT) {
                    System.exit(1);
                }
	        }
        }
        
        LOG.finest("Initial properties for startApplication() after user intervention: {0}", CliArguments.CLI_ARGUMENTS.getProperties());
        
        // starting of application - this might take some time depending on the
        // additional binaries, if any
        contactServerAndStartApplication(arguments);
    }

    /**
     * Every failure is logged and returns without throwing, so startup continues. An existing
     * certificate file is never overwritten.
     */
    private void writeVendorCredentialsToFile() {
        final String stdErr = "Other applications will not be able to load trust certificates from this directory.";
        final String certificateDir =
                propertyManager.getString("se.elnolia.security.launcher.node_credential_trust_anchor",
                                          true);

        // Sanity check certificate directory value
        if (certificateDir == null) {
            LOG.severe("The path that points out the certificate directory could not be found. " + stdErr);
            return;
        }

        final File certDir = new File(certificateDir);
        // An existing regular file at this path is rejected before mkdirs, which cannot create a
        // directory over it.
        if (certDir.isFile()) {
            LOG.severe("The path to the certificate directory points to a file! " + stdErr);
            return;
        }

        // Create certificate directory if it is missing
        if (!certDir.isDirectory() && !certDir.mkdirs()) {
            LOG.severe("The path at which to store CA certificates could not be created. " + stdErr);
            return;
        }

        // Check if certificate file already exists. If so do not overwrite it
        final File vcCert = new File(certDir, "VC_Root_CA_A1.pem");
        if (vcCert.isFile()) {
            return;
        }

        // Grab resource stream
        final InputStream is = DownloadManager.class
                .getResourceAsStream("VC_Root_CA_A1.pem");
        if (is == null) {
            LOG.severe("Vendor Credential trust anchor could not be found. Certificate validation using this certificate will not be possible");
            return;
        }

        // Create buffered streams for reading and writing
        BufferedInputStream bis = null;
        FileOutputStream out = null;

        // Start reading certificate
        try {
            bis = new BufferedInputStream(is);
            out = new FileOutputStream(vcCert);

            final byte[] buffer = new byte[1024];
            while (true) {
                if (bis.available() == 0) {
                    break;
                }

                // Try to read again
                final int bytesRead = bis.read(buffer, 0, buffer.length);
                if (bytesRead != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
        }
        catch (IOException e) {
            LOG.severe("There was a problem writing the VC trust anchor to file: " + e.getMessage());
        }
        finally {
            try {
                // Close both streams
                if (bis != null) {
                    bis.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                LOG.warning("Error while closing streams: " + e.getMessage());
            }
        }

    }

    /**
     * Environment, then system property, then default. An empty string counts as unset at each
     * step, and an Error from getenv is swallowed and treated as unset.
     */
    private static String getEnvOrProperty(String key, String defaultVal) {
        String value = null;
        try {
            // gets environment variable
            value = System.getenv(key);
        }
        catch (Error e) {
            // ignore
        }
        if (value == null || value.equals("")) {
            // as an option with properties if environment variable fails
            value = System.getProperty(key);
        }
        if (value == null || value.equals("")) {
            value = defaultVal;
        }
        return value;
    }

    private void contactServerAndStartApplication(Properties arguments) throws Exception {
        final String networkElement = arguments.getProperty("address");

        // "address" is set only by setHostProperties, so null means no host was resolved and
        // nothing is started.
        if (networkElement == null) {
            // the address has not been set, e.g. the dialog has been aborted
            return;
        }

        LOG.finest("applPath now: " + arguments.getProperty("applPath"));
        // System.setProperty throws NullPointerException for a null value, so display_name must be
        // set whenever onapplicationserver is true.
        if (Boolean.getBoolean(SYS_PROPERTY_ON_APPLICATION_SERVER)) {
            // record the display name property as the original application name.
            System.setProperty(SYS_PROPERTY_ORIGINAL_APPLICATION_NAME, System.getProperty(SYS_PROPERTY_DISPLAY_NAME));
            // set the application index as 0.
            System.setProperty(SYS_PROPERTY_APPLICATION_INDEX, "0");
        }
        
        // START_TIME is taken when the Starter class is initialised, before main runs.
        arguments.setProperty("StartTime", Long.toString(START_TIME));
        
        String newPort = arguments.getProperty("httpPort");
        Socket socket = null;
        int port = 0;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        // This yields "<launcherdir><separator>.launcher", which is the root for the port records
        // and the authenticator directories.
        String root_path =
                propertyManager.getString("se.elnolia.security.launcher.launcherdir",
                                          true) + System.getProperty("file.separator") +
                ".launcher";

        // Paths to secret directories, used to establish trustworthiness 
        // of elements that spawn and interact with each other.
        String hostPathPart = getEnvOrProperty("HOST", "localhost");
        // These values come from the environment first, then from system properties, then from a
        // default. For example, with HOST unset and DISPLAY ":0" the secret directory is
        // root_path/localhost/:0.
        String displayPathPart = getEnvOrProperty("DISPLAY", "a_display");

        // Record the calculated values for host path part and display path part
        EProps.getRevisionProperties().set(EKEY.ENV_LOCAL_HOST, hostPathPart);
        EProps.getRevisionProperties().set(EKEY.ENV_LOCAL_DISPLAY, displayPathPart);

        final ConnInfoHandler connInfoHandler = ConnInfoHandler.getInstance();
        // The handler is keyed by host, display, root and network element, so each network element
        // gets its own port record per host and display.
        connInfoHandler.init(new String[] { hostPathPart, displayPathPart }, root_path, networkElement);

        boolean exit = false;
        // This is where we would check if the server exists and if so just contact it
        try {
            port = connInfoHandler.getPort();
            // Port 0 means no server is recorded for this host, display and network element. The
            // server is then started in this process, which runs the application directly without
            // any socket connection.
            if (port == 0) {
                // Server not yet started
                LOG.fine("C: Server for " + networkElement + " not started, starting it...");
                createServerAndRunApplication(new String[] { hostPathPart, displayPathPart }, root_path,
                                              networkElement, newPort, arguments, false, connInfoHandler);
                // the application has been run by the new server; nothing more to do
                exit = true;
                LOG.fine("C: Server for " + networkElement + " started");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            if (OK_TO_CALL_SYSTEM_EXIT) {
                System.exit(1);
            }
            exit = true;
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            if (OK_TO_CALL_SYSTEM_EXIT) {
                System.exit(1);
            }
            exit = true;
        }

        if (!exit) {
            boolean isConnected = false;
            boolean serverRestarted = false;

            // At most one restart is attempted. A first IOException is taken to mean the recorded
            // port belongs to a server that has gone. A new server is started in this process and
            // runs the application itself, so authentication is skipped.
            while (!isConnected) { // this is a loop in case of server has shut
// down for some reason will try to restart it and then connect only one time

                try {
                    LOG.fine("Connecting to server");
                    socket = new Socket("localhost", port);
                    // The 20 s timeout also covers the header read in the next line. A
                    // SocketTimeoutException is an IOException, so a server that accepts the
                    // connection but stays silent sends the code down the restart branch.
                    socket.setSoTimeout(SOCKET_TIMEOUT);
                    // The output stream is created before the input stream on purpose. The
                    // ObjectInputStream constructor blocks until it has read the peer's stream
                    // header, while the ObjectOutputStream constructor sends ours right away. If
                    // the peer opened its streams in the same order, the other order here would
                    // leave both sides waiting for each other.
                    oos = new ObjectOutputStream(socket.getOutputStream());
                    ois = new ObjectInputStream(socket.getInputStream());
                    isConnected = true;
                }
                catch (UnknownHostException e) {
                    if (Boolean.getBoolean("se.elnolia.security.launcher.debug")) {
                        e.printStackTrace();
                    }
                    if (OK_TO_CALL_SYSTEM_EXIT) {
                        System.exit(1);
                    }
                    exit = true;
                    break;
                }
                catch (IOException e) {
                    // this occurs typically when the server has been shut down
                    if (!serverRestarted) {
                        createServerAndRunApplication(new String[] { hostPathPart, displayPathPart }, root_path,
                                                      networkElement, newPort, arguments, true, connInfoHandler);
                        // the application has been run by the restarted server; skip authentication
                        exit = true;
                        // server was successfully restarted so make sure not to
                        // try restart again
                        isConnected = true;
                        serverRestarted = true;
                    }
                    else {
                        if (Boolean.getBoolean("se.elnolia.security.launcher.debug")) {
                            e.printStackTrace();
                        }
                        if (OK_TO_CALL_SYSTEM_EXIT) {
                            System.exit(1);
                        }
                        exit = true;
                        break;
                    }
                }
            }

            if (!exit) {
                authenticateWithServer(arguments, networkElement, socket, oos, ois, root_path, hostPathPart, displayPathPart);
            }
        }
    }

    /**
     * The authenticator directory is root_path/host/display. On success the argument properties
     * and all system properties are sent with runApplication.
     */
    private void authenticateWithServer(Properties arguments, final String networkElement,
                                        Socket socket,
                                        ObjectOutputStream oos,
                                        ObjectInputStream ois,
                                        String root_path,
                                        String hostPathPart,
                                        String displayPathPart) {
        try {
            LOG.fine("Start authentication towards server");
            boolean auth = true;
            final Authenticator authenticator = Authenticator.getInstance();
            authenticator.init(root_path + File.separator + hostPathPart + File.separator +
                               displayPathPart, networkElement);
            auth = authenticator.authenticateTowardsServer(socket, ois, oos);
            if (auth) {
                final Request request = new Request("runApplication", new Object[] { arguments, System.getProperties() });
                oos.writeObject(request);
                LOG.fine("Sent the runApplication command!!");
                Object o;
                // Try to get the response for the runApplication command
                while (true) {
                    try {
                        o = ois.readObject();
                    }
                    catch (IOException e) {
                        // Timeout has occurred!
                        if (e instanceof SocketTimeoutException) {
                            // A socket timeout has occurred, re-try again
                            continue;
                        }

                        // Any other I/O error is propagated
                        throw e;
                    }
                    break;
                }
                LOG.fine("get response info.");
                if (o instanceof Response) {
                    Response resp = (Response) o;
                    LOG.fine("resp status : " + resp.getStatus());
                    // A nonzero status is only logged; this method still sends the close request
                    // and returns normally.
                    if (resp.getStatus() != 0) {
                        LOG.fine(resp.getMsg());
                    }
                    // after a command we always send a closeconn
                    oos.writeObject(new CloseConnectionRequest());
                }
            }
            else {
                LOG.severe("Could not authenticate user; exiting");
                oos.writeObject(new CloseConnectionRequest());
            }
        }
        catch (IOException e) {
            System.out.println("An IOException occurred " + e.getClass().getName() + " at time " +
                               System.currentTimeMillis());
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            System.out.println("The class to be deserialized was not found");
            e.printStackTrace();
        }
    }

    /**
     * The remote_host system property is applied after -host. When it parses as a URL it overrides
     * the host properties set from -host.
     */
    private void handleNodeURLProperties(Properties properties) { 
        LOG.finest("Initial properties: {0}", CliArguments.CLI_ARGUMENTS.getProperties());
        // if a tool_icon has been provided, try to find it first
        if (CliArguments.CLI_ARGUMENTS.iconPathExist()) {
            final String iconPath = findIconFile(CliArguments.CLI_ARGUMENTS.getIconPath());
            properties.setProperty("TOOL_ICON", iconPath);
        }
        // handling of hostname/port specified by -host option
        if (properties.containsKey("hostname")) {
            String value = properties.getProperty("hostname");
            LOG.fine("Get host name from properties: "+ value);
            // url can be something like hostname:port
            URL url = UrlUtilities.checkAndGetURL(value);
            if (url != null) {
                setHostProperties(properties, url);
            }
            else {
                if (OK_TO_CALL_SYSTEM_EXIT) {
                    System.exit(1);
                }
            }
        }
        String remote_host = System.getProperty("se.elnolia.security.launcher.remote_host");        
        LOG.fine("Get remote host from system properties: " + remote_host);        
        URL url = UrlUtilities.getURL(remote_host);
        if (url != null) {
            setHostProperties(properties, url);
        }
        LOG.finest("Initial properties after modification: {0}", CliArguments.CLI_ARGUMENTS.getProperties());
    }

    /**
     * Get information about the EM applications available for this
     * application launcher.
     * @param theNodeTypeInvestigator Interface to get information from the node.
     * @param theURL Contains the HTTP path to the node.
     * @return Array list of the EM applications on the node.
     */
    private ArrayList<EmApplicationInfo> getEmAppInfo(final NodeTypeInvestigator theNodeTypeInvestigator,
                                                      final URL theURL) {
        ArrayList<EmApplicationInfo> appInfoList = null;
        // The empty string is the "nothing read" sentinel. It stays empty when reading fails or
        // the node returns no content, and then null is returned.
        String emApplStr = "";

        try {
            // Get the contents of the emapplications file on the node.
            emApplStr = theNodeTypeInvestigator.getEmApplicationsFileContentsFromNode(theURL, "/em/emapplications.xml");
        }
        catch (Exception ex) {
            // The emapplications file could not be read; ignore it.
            LOG.finer("Caught exception when reading emapplications.xml from node. " + ex);
            // The check compares the exact class of the launcher's own FileNotFoundException, not
            // java.io's. A subclass falls into the other branch and is logged with its stack
            // trace.
            if (null != ex.getCause() && ex.getCause().getClass().equals(FileNotFoundException.class)) {
                LOG.finer("getEmAppInfo, the emapplications.xml was not found on the node.");
            }
            else {
                LOG.finer("getEmAppInfo, the emapplications.xml was not found on the node.", ex);
            }
        }

        // Check if the emapplication file was found.
        if(!"".equals(emApplStr)) {
            LOG.finest("emapplications.xml file contents:\n    " + emApplStr);
            appInfoList = EmApplicationInfoFactory.constructEmAppInfos(emApplStr);
        }
        return appInfoList;
    }

    private void showNEAddressDialog(Properties properties) {
        LOG.fine("Opening address dialog");
        String defaultPath = properties.getProperty("applPath");
        LOG.info("defaultPath: " + defaultPath);
        URL url = null;
        boolean noUrl = true; // Boolean checker of existing Url.
        while (noUrl) {
            boolean displayAllEMApp = false;
            boolean hasPath = true;

            // "yes" or "true" in any case enables the full list; the default is "no".
            if (properties.getProperty("displayAllEmApps", "no").toLowerCase().matches("yes|true")) {
                displayAllEMApp = true;
            }

            String iconPath = properties.getProperty("TOOL_ICON", "");
            NEAddressDialog dialog = new NEAddressDialog(iconPath, defaultPath, displayAllEMApp);
            LOG.fine("Reading address from address dialog");
            url = dialog.getAddress();
            LOG.info("Starter. Got address: " + url);

            if (url == null) {
                showErrorDialog(Localizer.getString("address_invalid_or_unreachable"));
                // invalid address was entered
            }
            else {
                String newPath =
                        dialog.getResourceLocator()
                              .getSelectedEmApplicationConfigFilePath(defaultPath,
                                                                      !displayAllEMApp);

                LOG.info("Got applPath from NEAddressDialog: " + newPath);
                final String newIconPath =
                        dialog.getResourceLocator()
                              .getSelectedEmApplicationIconFilePath(properties.getProperty("TOOL_ICON"),
                                                                    url);
                LOG.finer("Icon path:" + newIconPath);
                
                if (newIconPath != null) {
                    properties.setProperty("TOOL_ICON", newIconPath);
                }

                // The dialog is shown again only when neither the dialog nor the arguments supply
                // a path.
                if (newPath == null && (defaultPath == null || "".equals(defaultPath))) {
                    LOG.info("Showing error message. newPath and defaultpath is null or empty");
                    showErrorDialog(Localizer.getString("missing_path_to_app"));
                    hasPath = false;
                } else {
                    // && binds tighter than ||. A dialog choice is stored when all applications
                    // were shown, or when the list was filtered and no default path existed. A
                    // filtered choice never replaces a given default.
                    if (displayAllEMApp && newPath != null ||
                        !displayAllEMApp && newPath != null &&
                        defaultPath == null) {
                            properties.setProperty("applPath",
                                                   newPath);
                        }
                    }
                if (hasPath) {
                    LOG.info("setting hostProperties and breaking");
                    setHostProperties(properties, url);
                    break;
                }
            }
        }
    }

    private void createServerAndRunApplication(String[] secret_dirs, String root_path,
                                               String networkElement,
                                               String remotePort, Properties arguments,
                                               boolean deletePortInfo,
                                               ConnInfoHandler connInfoHandler) throws Exception {
        LOG.entering(new Object[]{secret_dirs, root_path, networkElement, remotePort, arguments, deletePortInfo, connInfoHandler});
        // This is true only on restart. The stale port record is deleted and a fresh handler is
        // initialised with the same keys. The reassignment is local to this method.
        if (deletePortInfo) {
            connInfoHandler.deleteConnInfo();
            connInfoHandler = ConnInfoHandler.getInstance();
            connInfoHandler.init(secret_dirs, root_path, networkElement);
        }
        final ServerThreadGroup theThreadGroup = new ServerThreadGroup();
        final Server serv = new Server(secret_dirs, root_path, networkElement, remotePort, theThreadGroup);
        
            /*
             * We have the StarterLocalThread thread that creates the user dir and 
             * certain files in that dir that are needed by the ConnInfoHandler.
             * The latter is used primarily to setup the port for server. The 
             * StarterLocalThread should be completed before we continue with the
             * server part.
             */
            final StarterLocalThread slt = new StarterLocalThread(theThreadGroup, serv, arguments);
            slt.start();
            try {
                // The application runs locally in the server's thread group and must finish before
                // the server thread starts. Interruption of the join is ignored.
                slt.join();
            }
            catch (InterruptedException e) {
            }

            // Handle possible exception
            if (this.exceptionInLocalRunAppl != null) {
                this.exceptionInLocalRunAppl.printStackTrace();
                final Exception e = this.exceptionInLocalRunAppl;
                this.exceptionInLocalRunAppl = null;
                
                // The field is cleared before rethrowing, so a later call does not see a stale
                // exception. Without exit permission the caller receives the exception instead.
                if(!OK_TO_CALL_SYSTEM_EXIT) {
                    throw e;
                }
                System.exit(1);
            }

            /*
             * Start the full server thread
             */
            new Thread(theThreadGroup, serv).start();

            // At this stage the server thread is started but is it also ready to listen to
            // requests?
            synchronized (serv) {
                // isUp() is checked and wait() is entered while holding serv's monitor, and wait()
                // releases that monitor. A state change made under the same monitor therefore
                // cannot slip in between the check and the wait.
                if (!serv.isUp()) {
                    isWaiting = true;

                    try {
                        serv.wait(); // This is needed so that the client does not try to connect
                    }
                    // to a server
                    // that is not yet listening on that port
                    catch (InterruptedException e) {
                    }
                    isWaiting = false;
                }
            }

            // Now write the port connection info

            connInfoHandler.prepareForWrite(secret_dirs, root_path, networkElement);
            connInfoHandler.setPort();
            setServerStartedByMe(true);
    }

    private class StarterLocalThread extends Thread {
        Server server;
        Properties properties;

        StarterLocalThread(ThreadGroup threadGroup, Server server, Properties properties) {
            super(threadGroup, "StarterLocalThread");
            this.server = server;
            this.properties = properties;
        }

        @Override
        public void run() {
            try {
                LOG.info("enter StarterLocalThread .");
                server.handleRequestLocal(properties);
            }
            catch (LauncherException e) {
                // Only LauncherException is captured. Any other exception ends the thread and
                // leaves the field null, so the caller continues as if the run had succeeded.
                exceptionInLocalRunAppl = e;
            }
        }
    }

    /**
     * An absolute path to an existing file is used as is. Anything else has one leading separator
     * stripped and the install or cache directory prefixed. For example, "/icons/a.gif" with an
     * install dir of "/opt/x" gives "/opt/x/icons/a.gif".
     */
    private String findIconFile(final String path) {
        LOG.fine("Trying to find icon '" + path + "'");
        final File iconFile = new File(path);
        String iconPath;
        // If given path is valid, use it
        if (iconFile.isAbsolute() && iconFile.isFile()) {
            LOG.fine("Found absolut icon file '" + iconFile.getAbsolutePath() + "'");
            iconPath = iconFile.getAbsolutePath();
        }
        else {
            // File not found on specified path; try with dir if lax root is set, or dir before cache
            String modifiedPath = path;
            if (modifiedPath.startsWith(System.getProperty("file.separator"))) {
                // Append only first sub-part starting after the first "/", e.g. "/icons/footest.gif" 
                // will transformed to "icons/footest.gif".
                modifiedPath = modifiedPath.substring(1);
            }
            // Try with lax root, if not defined try with cachedirname
            String prefixPath = propertyManager.getString("lax.root.install.dir", true);
            // The cache directory is used only when lax.root.install.dir is not available.
            if (prefixPath == null) {
                prefixPath = propertyManager.getString("se.elnolia.security.launcher.cachedirname", true);
            }
            iconPath = prefixPath + System.getProperty("file.separator") + modifiedPath;
        }
        return iconPath;
    }

    private void setHostProperties(Properties properties, URL url) {
        properties.setProperty("protocol", url.getProtocol());
        properties.setProperty("address", url.getHost());
        properties.setProperty("httpPort", Integer.toString(url.getPort()));
        EProps.getRevisionProperties().set(EKEY.HOSTNAME, url.getHost());
        if (url.getPort() != -1) {
            properties.setProperty("hostname", url.getHost() + ":" + url.getPort());
        }
        else {
            properties.setProperty("hostname", url.getHost());
        }
    }

    private void setConnectionTimeouts() {
        String timeout = propertyManager.getString("se.elnolia.security.launcher.connecttimeout", false);
        if (timeout != null) {
            // The value is in milliseconds and affects only connections opened after it is set,
            // which is why this runs before any node access.
            System.setProperty("sun.net.client.defaultConnectTimeout", timeout);
        }
    }

    private void showErrorDialog(String host) {
        String message = Localizer.getString("inv_ne_address") + ": " + host;
        // Callers pass either a host name or an already localized message as the parameter.
        ErrorDialog edial = new ErrorDialog(message, null, "Try again");
        edial.setVisible(OK_TO_SHOW_DIALOG);
    }

    /**
     * The Readme is written only once. If createNewFile returns false because the file appeared
     * meanwhile, nothing is written, and an IOException is logged at info level only.
     */
    private void createReadmeFile(){

        String cachedirname = propertyManager.getString("se.elnolia.security.launcher.cachedirname", true);
        LOG.info("cachedirname  : " + cachedirname);
        File file = new File(cachedirname + System.getProperty("file.separator") + "Readme");

        if (file.exists()) {
            LOG.info("Readme file has existed");
            return;
        }

        BufferedWriter bufferedWriter = null;
        try {
            if (file.createNewFile()){
                LOG.info("Readme file create success");
                bufferedWriter= new BufferedWriter(new FileWriter(file));
                bufferedWriter.write("How to fetch the EM Security log  file");
                bufferedWriter.write(LINE_BREAK);

                bufferedWriter.write("After Launch EM and discover LM's certificate expired, the log will exist in the directory \"<USER_HOME>");
                bufferedWriter.write(System.getProperty("file.separator") + "Ericsson" + System.getProperty("file.separator"));
                bufferedWriter.write("Logs\"");
                bufferedWriter.write(LINE_BREAK);
                bufferedWriter.write(LINE_BREAK);

                bufferedWriter.write("Interpretation of the log file");
                bufferedWriter.write(LINE_BREAK);
                bufferedWriter.write("The line containing Timestamp, Node address, EM launcher's product number and revision is the beginning of each session.");
                bufferedWriter.write(LINE_BREAK);
                bufferedWriter.write("If one loadmodule(Element Manager file) is expired, it will show two parts:");
                bufferedWriter.write(LINE_BREAK);
                bufferedWriter.write("1. Name, product number and revision of this loadmodule");
                bufferedWriter.write(LINE_BREAK);
                bufferedWriter.write("2. Expired certificate info like CN(Certificate Name), OU(Organization Unit), period of validity and so on.");
                bufferedWriter.write(LINE_BREAK);
                bufferedWriter.write(LINE_BREAK);

                bufferedWriter.write("EM Launcher doesn't stop loading and starting due to expired certificate.");
                bufferedWriter.write(LINE_BREAK);
                bufferedWriter.write("To avoid this message in the future:");
                bufferedWriter.write(LINE_BREAK);
                bufferedWriter.write("Please upgrade the node to a later version and then update the EM installation");
                bufferedWriter.flush();
            }
        } catch (IOException e) {
            LOG.info("have IOException : " + e);
        } finally {
            if (null != bufferedWriter) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    LOG.severe("have IOException when bufferedWriter close : " + e);
                }
            }
        }
    }
}
