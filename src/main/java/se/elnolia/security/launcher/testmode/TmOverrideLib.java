/*
 * Looks for replacement files in the directory named by the OVERRIDE_LIB test-mode property.
 * getOverrideUrl reduces a URL to its last name segment through getBaseName, while getOverrideFile
 * keeps the relative path it is given. Each returns the match only when it is a readable regular
 * file. Otherwise, including when the property is unset, it returns null, and lookup exceptions
 * are logged rather than thrown.
 */
package se.elnolia.security.launcher.testmode;

import java.io.File;
import java.net.URL;

import se.elnolia.security.utils.EmLogger;

public class TmOverrideLib {
    private static final EmLogger LOGGER = EmLogger.STARTER;

    /** Attempt to find a file with the basename of @p url in the directory set by the OVERRIDE_LIB property. If no
     * such file can be found, null is returned */
    public static URL getOverrideUrl(final URL url) {
        final String overrideLib = TmProperty.OVERRIDE_LIB.getValue();
        // An unset property turns overrides off, so callers see null without any file system
        // access.
        if (overrideLib == null) {
            return null;
        }

        URL overrideURL = null;
        String baseName = null;

        try {
            baseName = getBaseName(url);

            LOGGER.finest(TmUtilities.getLogMessage("Trying to find override for \"" + url.toString() + "\"" + "\n      " + "using name \""
                    + baseName + "\"" + "\n      " + "in \"" + overrideLib + "\"."));

            // Example: a URL whose file part is "/opt/app/lib/core.jar" gives baseName "core.jar",
            // so this checks overrideLib/core.jar.
            final File overrideFile = new File(overrideLib, baseName);
            // Directories and unreadable files fall through, so the result stays null.
            if (overrideFile.isFile() && overrideFile.canRead()) {
                overrideURL = overrideFile.toURL();
                LOGGER.finest(TmUtilities.getLogMessage("Override found for \"" + baseName + "\"."));
            } else {
                LOGGER.finest(TmUtilities.getLogMessage("Override NOT found for \"" + baseName + "\"."));
            }
        } catch (final Exception e) {
            // Any failure leaves overrideURL null, so the caller treats it as no override.
            LOGGER.finest(TmUtilities.getLogMessage("Exception when trying to find override for \"" + url.toString() + "\"."), e);
        }

        return overrideURL;
    }

    /** Attempt to find @p file below the directory set by the OVERRIDE_LIB property; null if it is not a readable file */
    public static File getOverrideFile(final String file) {
        final String overrideLib = TmProperty.OVERRIDE_LIB.getValue();
        if (overrideLib == null) {
            return null;
        }
        String baseName = file;
        try {
            // baseName is only used for log text, while the lookup below resolves the full
            // relative path, so "sub/a.jar" is checked as overrideLib/sub/a.jar.
            baseName = new File(file).getName();
            final File overrideFile = new File(overrideLib, file);
            if (overrideFile.isFile() && overrideFile.canRead()) {
                LOGGER.warning("OVERRIDE found for " + baseName + "!");
                return overrideFile;
            }

        } catch (final Exception e) {
            LOGGER.warning("Unexpected Exception while polling for file " + baseName + "in OVERRIDE_LIB:" + "\n" + e);
        }
        return null;
    }

    /**
     * Cuts after the last '/', then the last '\', then the last '!'; e.g. "/x/y\z!w" becomes
     * "y\z!w", then "z!w", then "w". Returns "" if extraction throws.
     */
    private static String getBaseName(final URL url) {
        try {
            String path = url.getFile();
            int index = path.lastIndexOf('/');
            if (index >= 0) {
                path = path.substring(index + 1);
            }
            index = path.lastIndexOf('\\');
            if (index >= 0) {
                path = path.substring(index + 1);
            }
            index = path.lastIndexOf('!');
            if (index >= 0) {
                path = path.substring(index + 1);
            }
            return path;
        } catch (final Exception e) {
            LOGGER.warning("Failed to extract base name from URL " + url + ":" + "\n" + e);
            return "";
        }
    }

}
