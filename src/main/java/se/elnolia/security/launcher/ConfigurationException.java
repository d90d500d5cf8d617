package se.elnolia.security.launcher;

import se.elnolia.security.launcher.eprops.EProps;

/**
 * Thrown when an application configuration cannot be read or is not valid.
 */
public class ConfigurationException extends LauncherException {

    private static final long serialVersionUID = 2879910282879321293L;

    public ConfigurationException(String message, EProps props, Throwable cause) {
        super(message, props, cause);
    }

    public ConfigurationException(EProps props, Throwable cause) {
        super(props, cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
