/*
 * Collects the settings of one application configuration: identifying names, the configuration
 * file and the files it refers to, lists of application and common files, launcher file,
 * parameters and other single values. The constructor fills only the two names and creates the
 * three empty lists. Every other field stays null until its setter runs, so those getters may
 * return null. The list getters hand out the live Vectors, so a caller that changes them changes
 * this object.
 */
package se.elnolia.security.launcher;

import java.net.URL;
import java.util.Collection;
import java.util.Properties;
import java.util.Vector;

/**
 * Represents an ETE application Configuration file.
 *
 */
class ConfigurationFile {



    ApplicationFileInterface launcherFile;
    ApplicationFileInterface theConfigurationFile;
    Vector<ApplicationFileInterface> referencedConfigFiles;
    Vector<ApplicationFileInterface> theApplicationFiles;
    Vector<ApplicationFileInterface> theCommonApplicationFiles;
    String applicationName;
    String applicationClassName;
    String displayName;
    String slsURLs;
    URL neAddress;
    SecurityState securityState;
    Properties applicationParameters;

    ConfigurationFile(final String applicationName,
        final String applicationClassName) {
        this.applicationName = applicationName;
        this.applicationClassName = applicationClassName;
        theApplicationFiles = new Vector<ApplicationFileInterface>();
        theCommonApplicationFiles = new Vector<ApplicationFileInterface>();
        referencedConfigFiles = new Vector<ApplicationFileInterface>();
    }

    /**
     * Replaces any earlier value, since only one configuration file is kept, unlike the lists
     * filled by the add methods below.
     */
    void addTheConfigurationFile(final ApplicationFileInterface cf) {
        this.theConfigurationFile = cf;
    }

    /**
     * Accepts only the concrete ApplicationFile type, narrower than the interface type the list
     * holds.
     */
    void addAReferredConfigurationFile(final ApplicationFile rcf) {
        this.referencedConfigFiles.addElement(rcf);
    }

    void addApplicationFile(final ApplicationFileInterface af) {
        this.theApplicationFiles.addElement(af);
    }

    void addCommonApplicationFile(final ApplicationFileInterface af) {
        this.theCommonApplicationFiles.addElement(af);
    }

    void setApplicationParameters(final Properties ap) {
        this.applicationParameters = ap;
    }

    void setLauncherFile(ApplicationFileInterface launcherFile) {
        this.launcherFile = launcherFile;
    }

    void setSlsURLs(String slsURLs) {
        this.slsURLs = slsURLs;
    }

    void setNEAddress(URL neAddress) {
        this.neAddress = neAddress;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setSecurityState(SecurityState securityState) {
        this.securityState = securityState;
    }

    /**
     * Returns the live list under the Collection type; it is never null, because the constructor
     * creates it.
     */
    Collection<ApplicationFileInterface> getTheReferredConfigurationFiles() {
        return this.referencedConfigFiles;
    }

    ApplicationFileInterface getTheConfigurationFile() {
        return this.theConfigurationFile;
    }

    Vector<ApplicationFileInterface> getApplicationFiles() {
        return this.theApplicationFiles;
    }

    Vector<ApplicationFileInterface> getCommonApplicationFiles() {
        return this.theCommonApplicationFiles;
    }

    Properties getApplicationParameters() {
        return applicationParameters;
    }

    String getApplicationName() {
        return this.applicationName;
    }

    String getApplicationClassName() {
        return this.applicationClassName;
    }

    ApplicationFileInterface getLauncherFile() {
        return this.launcherFile;
    }

    String getSlsURLs() {
        return this.slsURLs;
    }

    String getDisplayName() {
        return this.displayName;
    }

    URL getNEAddress() {
        return this.neAddress;
    }

    SecurityState getSecurityState() {
        return this.securityState;
    }
}
