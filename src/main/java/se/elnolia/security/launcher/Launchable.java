package se.elnolia.security.launcher;

import java.util.Properties;

/**
 * Mandatory interface from launching application.
 * To be implemented/provided by launching application.
 */
public interface Launchable {
    /**
     * Called when application loaded
     * 
     * @param id optional identifier
     * @param props optional properties
     * @param launcher to be used for locating dependencies
     * @param loginContext EM security
     */
    public void run(String id, Properties props, LauncherInterface launcher, Launchable loginContext);

    /**
     * Called when application asked to re-connect
     * 
     * @param id optional identifier
     * @param props optional properties
     * @return true if re-connect is successful, false otherwise
     */
    public boolean reconnect(String id, Properties props);

    /**
     * Called when application asked to exit
     */
    public void exit();

}
