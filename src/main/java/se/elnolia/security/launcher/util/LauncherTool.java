package se.elnolia.security.launcher.util;

import java.net.URISyntaxException;
import java.net.URL;

import se.elnolia.security.launcher.Launcher;

/**
 * This class is used to get Launcher path in different environments.
 *
 */
public class LauncherTool {

    /**
     * Same check as EmasUtilities.runningOnWindows.
     */
    private static final String WINDOWS_SEPARATOR = "\\";

    /**
     * Gets the Launcher JAR file name with its path in the file system
     * @return The path of the launcher
     */
    public static String getCurrentLauncherPath() {
        //Get the directory of the installed launcher
        URL installedLauncherUrl = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        //Convert to path
        String launcherFileNameWithPath = installedLauncherUrl.getPath();
        //Handles launcher path with space and other encoded characters
        try {
            // toURI().getPath() decodes every percent escape, so "/opt/my%20app/l.jar" becomes
            // "/opt/my app/l.jar".
            launcherFileNameWithPath = installedLauncherUrl.toURI().getPath();
        } catch (URISyntaxException e) {
            // The fallback decodes only "%20"; any other escape stays encoded in the returned
            // path.
            launcherFileNameWithPath = launcherFileNameWithPath.replaceAll("%20", " ");
        }
        return launcherFileNameWithPath;
    }

    /**
     * Check if Launcher is running on Windows environment
     * @return boolean,
     *         TRUE if Launcher is running on Windows environment.
     *         FALSE if Launcher is running on non-Windows environment.
     */
    public static boolean runningOnWindows() {
        String fileSeparator = System.getProperty("file.separator");
        return WINDOWS_SEPARATOR.equals(fileSeparator);
    }

}
