/*
 * Holds process-wide static state shared across the package: a table mapping path strings to
 * ConfigurationFile objects and one global SecurityState, both reset together by clear().
 */
package se.elnolia.security.launcher;

import java.util.Hashtable;

public class ConfigurationFileList {
    private static Hashtable theConfigurationFiles = new Hashtable();
    private static SecurityState theGlobalSecurityState = null;

    static void clear() {
        theConfigurationFiles.clear();
        theGlobalSecurityState = null;
    }

    static void addConfigurationFile(String path, ConfigurationFile cf) {
        // A second put for the same path replaces the earlier entry; Hashtable rejects null keys
        // and values.
        theConfigurationFiles.put(path, cf);
    }

    static ConfigurationFile getConfigurationFile(String path) {
        // Returns null when no file is registered under the path.
        return (ConfigurationFile) theConfigurationFiles.get(path);
    }

    static void setGlobalSecurityState(SecurityState s) {
        theGlobalSecurityState = s;
    }

    static SecurityState getGlobalSecurityState() {
        return theGlobalSecurityState;
    }


}
