package se.elnolia.security.launcher;

import java.util.Properties;

/**
 * If an application has this interface, the launcher will reuse the application if it 
 * has the same version. But it will be reused with the last arguments. 
 * 
 * @see Launcher
 * 
 */
public interface ReusableLaunchable extends Launchable {
    /**
     * Called when the application is reused with new arguments.
     */
    public void reuse(String path, Properties argument, LauncherInterface l, Launchable parentRef);
}
