package se.elnolia.security.starter.investigator;

import java.util.ArrayList;
import java.util.StringTokenizer;

import se.elnolia.security.launcher.ErrorDialog;
import se.elnolia.security.utils.EmLogger;

/**
 * This class is used to create entity to store the information of element manager application. The information usualy comes from
 * emapplications.xml file.
 * 
 */
public class EmApplicationInfoFactory {
    /**
     * The parse keeps all of its state in locals, so this class holds no per-call state.
     */
    private final static EmLogger LOG = EmLogger.STARTER;

    private static String ERROR_INFO = "Illegal DOCTYPE tag is detected. Can't parse configuration file emapplications.xml";

    private final static String DOCTYPE = "!DOCTYPE";

    private final static String NODE_TYPE = "Node type";

    private final static String APPLICATION_TYPE = "Application type";

    private final static String CABINET_VIEWER = "CabViewer";

    private final static String ELEMENT_MANAGER = "Element Manager";

    private final static String PRESENTATION_NAME = "PresentationName";

    private final static String CONFIGURATION_FILE_PATH = "ConfigurationFilePath";

    private final static String RESOURCE_TYPE_START = "Resource resourceType";

    private final static String ICON = "\"Icon\"";

    private final static String RESOURCE_NAME = "ResourceName";

    private final static String RESOURCE_PATH = "ResourcePath";

    private final static String RESOURCE_REF_SEE = "ResourceRefSee";

    private final static String RESOURCE_END = "/Resource";

    private final static String APPLICATION_END = "/Application";

    /**
     * Parse the contents of emapplications.xml and instantiate em application info object.
     * 
     * The emapplications.xml file is mostly used to describe the applications that can be started but can also contain information
     * about other types of applications. It is assumed that any em application info should be considered as something to start,
     * therefore each object found will be considered as an em application. To do that we need to filter out all non em starting
     * type application info.
     */
    public static ArrayList<EmApplicationInfo> constructEmAppInfos(String fileContents) {

        // This is a token scan, not an XML parse: each pick flag means the next token is the text
        // of the tag just seen. For example <PresentationName>My EM</PresentationName> gives the
        // tokens PresentationName, My EM and /PresentationName, and My EM becomes the name.
        ArrayList<EmApplicationInfo> emAppInfos = new ArrayList<EmApplicationInfo>();
        // Text tokens are taken as they are, without trimming, and whitespace between tags also
        // comes out as a token.
        StringTokenizer tok = new StringTokenizer(fileContents, "<>");
        boolean pickPresentationName = false;
        boolean pickConfigFileName = false;
        boolean iconResourceFound = false;
        boolean pickIconResourceName = false;
        boolean pickIconResourcePath = false;
        boolean pickIconResourceRefSee = false;
        // Applies to every Application after a Node type tag, until the next Node type tag.
        String nodetype = "";

        boolean hasError = false;
        EmApplicationInfo tempEmApplicationInfo = null;
        while (tok.hasMoreTokens()) {
            String token = tok.nextToken();
            // Any DOCTYPE ends the scan, and the error path below then exits the process.
            if (token.startsWith(DOCTYPE)) {
                hasError = true;
                break;
            }

            if (token.startsWith(NODE_TYPE)) {
                // For the token Node type="ABC" this strips the prefix, the quotes and the equals
                // sign, leaving ABC.
                nodetype = token.substring(NODE_TYPE.length()).replace('"', ' ');
                nodetype = nodetype.replace('=', ' ');
                nodetype = nodetype.trim();
            } else if (token.startsWith(APPLICATION_TYPE)) {
                String typeName = token.substring(APPLICATION_TYPE.length());
                typeName = typeName.replace('=', ' ');
                typeName = typeName.replace("\"", " ");
                typeName = typeName.trim();
                // An Application not closed by /Application is finished here when the next one
                // starts, with the same CabViewer filter as below. After /Application the holder
                // is already null.
                if (null != tempEmApplicationInfo) {
                    if (!tempEmApplicationInfo.getApplicationType().equalsIgnoreCase(CABINET_VIEWER)) {
                        // It is an em type:
                        // or does not have any app type:
                        emAppInfos.add(tempEmApplicationInfo);
                    } else {
                        // It is the Cabinet viewer for start up.
                        // Do nothing. Just filter out this em app info entity.
                        tempEmApplicationInfo = null;
                    }
                }

                tempEmApplicationInfo = new EmApplicationInfo(typeName);
                tempEmApplicationInfo.setNodeType(nodetype);
            } else if (pickPresentationName) {
                // PresentationName, ConfigurationFilePath and the icon resource values are only
                // accepted after an Application type tag has opened an object.
                tempEmApplicationInfo.setPresentationName(token);

                // If it is an "Element Manager" app or an application of type EM
                // both of them are default.
                if (token.endsWith(ELEMENT_MANAGER) || EmApplicationInfo.APPLICATION_TYPE_EM.equals(tempEmApplicationInfo.getApplicationType())) {
                    tempEmApplicationInfo.setDefault(true);
                }

                pickPresentationName = false;
            } else if (token.equalsIgnoreCase(PRESENTATION_NAME)) {
                pickPresentationName = true;
            } else if (pickConfigFileName) {
                tempEmApplicationInfo.setConfigFileName(token);
                pickConfigFileName = false;
            } else if (token.equalsIgnoreCase(CONFIGURATION_FILE_PATH)) {
                pickConfigFileName = true;
            } else if (token.startsWith(RESOURCE_TYPE_START) && token.indexOf(ICON) > 0) {
                // Start pick info from this resource object.
                iconResourceFound = true;
            } else if (iconResourceFound && token.equalsIgnoreCase(RESOURCE_NAME)) {
                pickIconResourceName = true;
            } else if (iconResourceFound && token.equalsIgnoreCase(RESOURCE_PATH)) {
                pickIconResourcePath = true;
            } else if (iconResourceFound && token.equalsIgnoreCase(RESOURCE_REF_SEE)) {
                pickIconResourceRefSee = true;
            } else if (pickIconResourceName) {
                tempEmApplicationInfo.setIconResourceName(token);
                pickIconResourceName = false;
            } else if (pickIconResourcePath) {
                tempEmApplicationInfo.setIconResourcePath(token);
                pickIconResourcePath = false;
            } else if (pickIconResourceRefSee) {
                tempEmApplicationInfo.setIconResourceRefSee(token);
                pickIconResourceRefSee = false;
            } else if (token.equalsIgnoreCase(RESOURCE_END)) {
                iconResourceFound = false;
            } else if (token.equalsIgnoreCase(APPLICATION_END)) {
                // A last Application that has no closing tag is never added.
                if (!tempEmApplicationInfo.getApplicationType().equalsIgnoreCase(CABINET_VIEWER)) {
                    // add one object, consider as an em application info
                    emAppInfos.add(tempEmApplicationInfo);
                }
                // Cleared so the next Application type does not add this object a second time.
                tempEmApplicationInfo = null; // close this object
            }
        }

        if (hasError) {
            emAppInfos = new ArrayList<EmApplicationInfo>();
            ErrorDialog dialog = new ErrorDialog(ERROR_INFO);
            dialog.setVisible(true);
            // The process ends here, so this path never returns.
            System.exit(1);
        }

        LOG.info("No error info.");

        // just to be able to print all contents to the launcher log file.
        for (EmApplicationInfo app : emAppInfos) {
            LOG.finest("empappInfo: " + app);
        }
        return emAppInfos;
    }
}
