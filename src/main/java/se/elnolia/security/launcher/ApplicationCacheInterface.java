package se.elnolia.security.launcher;

import java.net.URL;
import java.util.Collection;

/**
 * A cache represents an application. It
 * contains data needed to download applications and configuration files.
 * It also contains zero or more list of variables.
 *
 * @design A cache represents and application.
 */
public interface ApplicationCacheInterface {

    /**
     * Outer class implements this method.    
     * @return The Address of the Network Element.
     */
    public URL getNEAddress();

    public URL[] getSoftwareServers();

    /**
     * Outer class implements this method. 
     * All the jar files for applications related to this cache.
     * @return
     */
    public Collection<ApplicationFileInterface> getApplicationFiles();

    /**
     * Outer class implements this method.
     * All the applications configuration properties files related to this cache.
     * @return
     */
    public Collection<ApplicationFileInterface> getConfigurationFiles();

    public Collection<ApplicationFileInterface> getCommonApplicationFiles();

}
