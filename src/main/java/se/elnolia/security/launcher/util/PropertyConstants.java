package se.elnolia.security.launcher.util;

/**
 * Class to store the launcher constants
 *
 */
public class PropertyConstants {

  /** The name of the protocol property */
  public static final String PROPERTY_PROTOCOL = "protocol";

  /** The name of the address property */
  public static final String PROPERTY_ADDRESS = "address";

  /** The name of the port property */
  public static final String PROPERTY_PORT = "httpPort";

  /** The name of the host name property */
  public static final String PROPERTY_HOST_NAME = "hostname";

  /** The name of the appl path property */
  public static final String PROPERTY_APPLPATH = "applPath";

  /** The name of the tool icon property in the configuration file */
  public static final String PROPERTY_ICON_PATH = "TOOL_ICON";

  /** The name of the start time property in the configuration file */
  public static final String PROPERTY_START_TIME = "StartTime";

  /** The name of the property to determine if the overview should display all
   * other emapplications than the bundlemanager, or not.
   */
  public static final String PROPERTY_DISPLAY_ALL_EM_APPS = "displayAllEmApps";

  /** The name of the property which states which application to start initially */
  public static final String PROPERTY_APP_TO_START = "applicationToStart";

  /** The attribute in emapplications.xml equal to em, which tells that the
   * application to start is the overview page. */
  public static final String PROPERTY_APP_EM = "em";

  /**
   * The path to the emapplications.xml file
   */
  public static final String PROPERTY_EMAPPLICATIONS_PATH = "/em/emapplications.xml";

  /**
   * The path to the files
   */
  public static final String PROPERTY_ROOT = getRootDir();

  /** Protocol separator */
  public static final String PROPERTY_PROTOCOL_SEPARATOR = "://";

  /** HTTP protocol */
  public static final String PROPERTY_HTTP = "http";

  /** HTTPS protocol */
  public static final String PROPERTY_HTTPS = "https";

  /** HTTPS port number */
  public static final Integer HTTPS_PORT = 443;

  /** HTTP port number */
  public static final Integer HTTP_PORT = 80;

  /** Number of parts when splitting host and port */
  public static final int HOST_PORT_SPLIT_LENGTH = 2;

  /** The name of the property storing the host name */
  public static final String PROPERTY_HOST = "host";

  /** The name of the property storing the host address */
  public static final String PROPERTY_HOST_ADDRESS = "hostAddress";

  /**
   * Get the root directory
   * @return the root directory
   */
  private static String getRootDir() {
    String root = System.getenv("CONFIGOAM_CLIENT_GIT_TOP");
    if (root == null || root.equals("")) {
    root = "/vobs";
    }
    return root;
  }
}
