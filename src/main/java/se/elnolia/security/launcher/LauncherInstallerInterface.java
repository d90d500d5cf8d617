package se.elnolia.security.launcher;

public interface LauncherInstallerInterface {

    /**
     * This method is used for getting name of jar file or list of name of jar
     * files which exists in local cache.
     */
    String[] getCachedFiles(String softwareServer) throws ConfigurationException;

    /**
     * This method is used for getting name of configuration jar file or list of
     * name of configuration jar files which exists in local cache.
     */
    String[] getCachedConfigFiles(String softwareServer) throws ConfigurationException;

}
