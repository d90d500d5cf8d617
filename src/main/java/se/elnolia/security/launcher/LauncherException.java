/*
 * Launcher-specific exception whose constructors all forward to EmasException, passing null for
 * whichever of message, EProps or cause the caller leaves out.
 */
package se.elnolia.security.launcher;

import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.launcher.eprops.EmasException;

/**
 * Exception class used by all launchers.
 */
public class LauncherException extends EmasException {

    private static final long serialVersionUID = -8571508501651984486L;

    public LauncherException(String message, EProps props, Throwable cause) {
        super(message, props, cause);
    }

    public LauncherException(String message, EProps props) {
        super(message, props, null);
    }

    /**
     * Unlike the other forms, this one delegates to EmasException's two-argument constructor
     * instead of passing an explicit null message.
     */
    public LauncherException(EProps props, Throwable cause) {
        super(props, cause);
    }

    public LauncherException(String message, Throwable cause) {
        super(message, null, cause);
    }

    public LauncherException(String message) {
        super(message, null, null);
    }

    public LauncherException(Throwable cause) {
        super(null, null, cause);
    }
}
