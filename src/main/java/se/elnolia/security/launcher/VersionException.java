package se.elnolia.security.launcher;

import se.elnolia.security.launcher.eprops.EProps;

/**
 * Special mutation for the launcher config to be able to identify version failures
 * 
 */
public class VersionException extends ConfigurationException {

    private static final long serialVersionUID = 2984354522300857554L;

    public VersionException(String message, EProps props, Throwable cause) {
        super(message, props, cause);
    }

    public VersionException(EProps props, Throwable cause) {
        super(props, cause);
    }

    public VersionException(String message, Throwable cause) {
        super(message, cause);
    }

}
