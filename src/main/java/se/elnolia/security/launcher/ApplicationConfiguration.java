package se.elnolia.security.launcher;

import java.net.URL;
import java.util.Collection;
import java.util.Properties;

/**
 * The configuration of one started application or resource: what its
 * configuration file on the NE says, and the NE that it runs against.
 */
public class ApplicationConfiguration implements ApplicationCacheInterface {

    private final String path;
    private final ConfigurationFile configurationFile;
    private final Properties applicationVersion;
    private URL neAddress;

    /**
     * @param path the path of the configuration file on the NE
     * @param configurationFile the parsed configuration file
     * @param applicationVersion the CUSTOM_APPL_NAME, CUSTOM_APPL_PROD_NO and CUSTOM_APPL_REV of the application
     */
    ApplicationConfiguration(String path, ConfigurationFile configurationFile, Properties applicationVersion) {
        this.path = path;
        this.configurationFile = configurationFile;
        this.applicationVersion = applicationVersion;
        this.neAddress = configurationFile.getNEAddress();
    }

    public String getApplicationClass() {
        return configurationFile.getApplicationClassName();
    }

    public String getApplicationName() {
        return configurationFile.getApplicationName();
    }

    public Properties getApplicationParameters() {
        return configurationFile.getApplicationParameters();
    }

    public URL getNEAddress() {
        return neAddress;
    }

    public URL[] getSoftwareServers() {
        return null;
    }

    public Collection<ApplicationFileInterface> getApplicationFiles() {
        return configurationFile.getApplicationFiles();
    }

    public Collection<ApplicationFileInterface> getCommonApplicationFiles() {
        return configurationFile.getCommonApplicationFiles();
    }

    public Collection<ApplicationFileInterface> getConfigurationFiles() {
        return configurationFile.getTheReferredConfigurationFiles();
    }

    String getPath() {
        return path;
    }

    ConfigurationFile getConfigurationFile() {
        return configurationFile;
    }

    Properties getApplicationVersion() {
        return applicationVersion;
    }

    void setNEAddress(URL neAddress) {
        this.neAddress = neAddress;
    }
}
