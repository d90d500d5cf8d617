/*
 * Parses the text of an XML-like configuration file without an XML parser, by splitting it on
 * angle brackets so that tag contents and the text between tags come out as alternating tokens.
 * Two passes run over the same text: one collects ResourceRef entries keyed by their resourceFile
 * attribute, the other collects Resource entries whose ResourceRefSee names such a file.
 * parseResources then copies each matching ResourceRef's directory and product fields into the
 * Resource's reference. In each pass, a field's opening tag sets a flag and the very next token is
 * stored as that field's value.
 */
package se.elnolia.security.starter.investigator.resource;

import java.util.ArrayList;
import java.util.StringTokenizer;

import se.elnolia.security.launcher.ErrorDialog;
import se.elnolia.security.utils.EmLogger;

public class ResourceInfoFactory {

    private static final EmLogger LOGGER = EmLogger.STARTER;

    /**
     * Opening tags that carry an attribute are matched with startsWith so the attribute can
     * follow; the other tag names are matched whole and case-insensitively, so the same tag with
     * extra attributes or spaces does not match.
     */
    private static final String RESOURCE_TYPE_START = "Resource resourceType";
    private static final String RESOURCE_NAME = "ResourceName";
    private static final String RESOURCE_PATH = "ResourcePath";
    private static final String RESOURCE_REF_SEE = "ResourceRefSee";
    private static final String RESOURCE_TYPE_END = "/Resource";

    private static final String RESOURCE_REF_START = "ResourceRef resourceFile";
    private static final String DIRECTORY_PATH = "DirectoryPath";
    private static final String PRODUCT_NUMBER = "ProductNumber";
    private static final String PRODUCT_REVISION = "ProductRevision";
    private static final String DIRECTORY_FILE = "DirectoryFile";
    private static final String RESOURCE_REF_END = "/ResourceRef";

    private static final String DOCTYPE = "!DOCTYPE";

    private static String ERROR_INFO = "Illegal DOCTYPE tag is detected. Can't parse configuration file emapplications.xml";

    /**
     * Returns each ResourceRef block closed by /ResourceRef, in file order; a block still open
     * when the text ends, or replaced by a new ResourceRef before closing, is dropped.
     */
    public static ArrayList<ResourceInfo> constructResourceInfos(String fileContents) {
        ArrayList<ResourceInfo> resourceInfos = new ArrayList<ResourceInfo>();
        StringTokenizer tok = new StringTokenizer(fileContents, "<>");
        boolean pickResource = false;
        boolean pickDirectoryPath = false;
        boolean pickProductNumber = false;
        boolean pickProductRevision = false;
        boolean pickDirectoryFile = false;
        boolean hasError = false;

        ResourceInfo currentResourceInfo = null;
        while (tok.hasMoreTokens()) {
            String token = tok.nextToken();
            // a DOCTYPE tag is not allowed in the configuration file
            if (token.startsWith(DOCTYPE)) {
                hasError = true;
                break;
            }
            if (token.startsWith(RESOURCE_REF_START)) {
                // The value is blanked of quotes and the equals sign and then trimmed, e.g. the
                // token ResourceRef resourceFile="a.xml" leaves ="a.xml", then " = a.xml ", then
                // a.xml.
                String filename = token.substring(RESOURCE_REF_START.length()).replace('"', ' ');
                filename = filename.replace('=', ' ');
                filename = filename.trim();
                // new resourceInfo object
                currentResourceInfo = new ResourceInfo(filename);
                pickResource = true;
            } else if (pickResource && token.equalsIgnoreCase(DIRECTORY_PATH)) {
                pickDirectoryPath = true;
            } else if (pickResource && token.equalsIgnoreCase(PRODUCT_NUMBER)) {
                pickProductNumber = true;
            } else if (pickResource && token.equalsIgnoreCase(PRODUCT_REVISION)) {
                pickProductRevision = true;
            } else if (pickResource && token.equalsIgnoreCase(DIRECTORY_FILE)) {
                pickDirectoryFile = true;
            } else if (pickDirectoryPath) {
                currentResourceInfo.setDirectoryPath(token);
                pickDirectoryPath = false;
            } else if (pickProductNumber) {
                currentResourceInfo.setProductNumber(token);
                pickProductNumber = false;
            } else if (pickProductRevision) {
                currentResourceInfo.setProductRevision(token);
                pickProductRevision = false;
            } else if (pickDirectoryFile) {
                currentResourceInfo.setDirectoryFile(token);
                pickDirectoryFile = false;
            } else if (token.equalsIgnoreCase(RESOURCE_REF_END)) {
                pickResource = false;
                if (null != currentResourceInfo) {
                    resourceInfos.add(currentResourceInfo);
                    currentResourceInfo = null;
                }
            }
        }

        // On a DOCTYPE the dialog is shown and the JVM exits with status 1, so callers never get a
        // result in that case.
        if (hasError) {
            resourceInfos = new ArrayList<ResourceInfo>();
            ErrorDialog dialog = new ErrorDialog(ERROR_INFO);
            dialog.setVisible(true);
            System.exit(1);
        }
        LOGGER.info("No error info.");
        for (ResourceInfo resource : resourceInfos) {
            LOGGER.finer("resource: " + resource);
        }
        return resourceInfos;
    }


    /**
     * Builds Resource entries the same way from Resource blocks, with no DOCTYPE check; the
     * ResourceRefSee text becomes a ResourceInfo holding only a file name, whose other fields
     * parseResources fills in.
     */
    private static ArrayList<Resource> constructResources(String fileContents) {
        ArrayList<Resource> resources = new ArrayList<Resource>();
        boolean setName = false;
        boolean setPath = false;
        boolean setRef = false;

        StringTokenizer tok = new StringTokenizer(fileContents, "<>");
        Resource currentResource = null;
        boolean setResourceInfo = false;
        while (tok.hasMoreTokens()) {
            String token = tok.nextToken();
            if (token.startsWith(RESOURCE_TYPE_START)) {
                String type = token.substring(RESOURCE_TYPE_START.length()).replace('"', ' ');
                type = type.replace('=', ' ').trim();
                currentResource = new Resource(type);
                setResourceInfo = true;
            } else if (setResourceInfo && token.equalsIgnoreCase(RESOURCE_NAME)) {
                setName = true;
            } else if (setResourceInfo && token.equalsIgnoreCase(RESOURCE_PATH)) {
                setPath = true;
            } else if (setResourceInfo && token.equalsIgnoreCase(RESOURCE_REF_SEE)) {
                setRef = true;
            } else if (setName) {
                currentResource.setResourceName(token);
                setName = false;
            } else if (setPath) {
                currentResource.setResourcePath(token);
                setPath = false;
            } else if (setRef) {
                currentResource.setResourceRef(new ResourceInfo(token));
                setRef = false;
            } else if (token.equalsIgnoreCase(RESOURCE_TYPE_END)) {
                setResourceInfo = false;
                if (null != currentResource) {
                    resources.add(currentResource);
                    currentResource = null;
                }
            }
        }
        return resources;
    }
    
    /**
     * Links each Resource to every ResourceRef whose file name equals its reference name exactly
     * and case-sensitively; if several match, the last one's fields win. The second pass can still
     * end the process on a DOCTYPE.
     */
    public static ArrayList<Resource> parseResources(String fileContents){
        ArrayList<Resource> resources = constructResources(fileContents);
        ArrayList<ResourceInfo> resourceInfoList = constructResourceInfos(fileContents);
        for (Resource resource : resources) {
            for (ResourceInfo resourceRef : resourceInfoList) {
                if(resource.getResourceRef().getResourceFileName().equals(resourceRef.getResourceFileName())) {
                    resource.getResourceRef().setDirectoryPath(resourceRef.getDirectoryPath());
                    resource.getResourceRef().setDirectoryFile(resourceRef.getDirectoryFile());
                    resource.getResourceRef().setProductNumber(resourceRef.getProductNumber());
                    resource.getResourceRef().setProductRevision(resourceRef.getProductRevision());
                }
            }
        }
        return resources;
    }

}
