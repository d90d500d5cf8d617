/*
 * Holds the description of one application entry: its type, display name, config file name, node
 * type, three icon resource strings and two flags for selected and default. Callers build it from
 * a type and then fill it in through setters, and toString renders every field except the two
 * flags as an indented multi-line text.
 */
package se.elnolia.security.starter.investigator;

/**
 * This class is used to act as a container of information about an Em Application found from an node using the
 * configuration file emapplications.xml.
 * 
 */
public class EmApplicationInfo {

    private String applType;

    private String presentationName;

    private String configfile;

    private String nodeType;

    /**
     * The icon fields start as empty strings rather than null, so their getters return "" until
     * set, and they are package-private, so same-package code can also write them directly.
     */
    String iconResourceName = "";

    String iconResourcePath = "";

    String iconResourceRefSee = "";

    private boolean isSelected;

    private boolean isDefault;

    // Valid value of applType.
    public static final String APPLICATION_TYPE_EM = "EM";
    /**
     * Nothing in this class checks applType against these constants, so any string is accepted.
     */
    public static final String APPLICATION_TYPE_EM_TOOL = "EM_TOOL";

    /**
     * Only the type is set here, so the display name, config file and node type stay null until
     * their setters run.
     */
    public EmApplicationInfo(String applicationType) {
        applType = applicationType;
        isSelected = false;
        isDefault = false;
    }

    public String getApplicationType() {
        return applType;
    }

    /**
     * The setters for the identifying fields are protected, so only this package and subclasses
     * can change them, while the icon and flag setters are public.
     */
    protected void setApplicationType(String applicationType) {
        applType = applicationType;
    }

    public String getPresentationName() {
        return presentationName;
    }

    protected void setPresentationName(String presentationName) {
        this.presentationName = presentationName;
    }

    public String getConfigFileName() {
        return configfile;
    }

    protected void setConfigFileName(String configFileName) {
        configfile = configFileName;
    }

    public String getNodeType() {
        return nodeType;
    }

    protected void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getIconResourceName() {
        return iconResourceName;
    }

    public void setIconResourceName(String iconResourceName) {
        this.iconResourceName = iconResourceName;
    }

    public String getIconResourcePath() {
        return iconResourcePath;
    }

    public void setIconResourcePath(String iconResourcePath) {
        this.iconResourcePath = iconResourcePath;
    }

    public String getIconResourceRefSee() {
        return iconResourceRefSee;
    }

    public void setIconResourceRefSee(String iconResourceRefSee) {
        this.iconResourceRefSee = iconResourceRefSee;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        // A null field is printed as the word null, for example "EmApplicationInfo\n
        // nodeType:null" when no node type was set.
        StringBuilder strB = new StringBuilder("EmApplicationInfo");

        strB.append("\n    nodeType:");
        strB.append(nodeType);

        strB.append("\n    applType:");
        strB.append(applType);

        strB.append("\n    presentationName:");
        strB.append(presentationName);

        strB.append("\n    configfile:");
        strB.append(configfile);

        strB.append("\n    iconResourceName:");
        strB.append(iconResourceName);

        strB.append("\n    iconResourcePath:");
        strB.append(iconResourcePath);

        strB.append("\n    iconResourceRefSee:");
        strB.append(iconResourceRefSee);
        return strB.toString();
    }

}
