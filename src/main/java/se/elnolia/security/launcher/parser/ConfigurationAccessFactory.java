/*
 * Static factory that hands callers the ConfigurationAccess interface rather than the
 * implementation class, and every overload builds a new ConfigurationAccessImpl.
 */
package se.elnolia.security.launcher.parser;

public class ConfigurationAccessFactory {

    public static ConfigurationAccess getConfigurationAccess(String fileContent) {
        return new ConfigurationAccessImpl(fileContent);
    }

    public static ConfigurationAccess getConfigurationAccess(String fileContent, boolean partialParsing) {
        return new ConfigurationAccessImpl(fileContent, partialParsing);
    }

    /**
     * The no-argument overload forwards nothing, so the initial state is whatever that constructor
     * sets.
     */
    public static ConfigurationAccess getConfigurationAccess() {
        return new ConfigurationAccessImpl();
    }
} // End of class ConfigurationAccessFactory
