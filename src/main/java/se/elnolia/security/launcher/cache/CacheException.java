package se.elnolia.security.launcher.cache;

import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.eprops.EProps;

/**
 * Thrown when a file cannot be fetched to, read from or written to the cache.
 */
public class CacheException extends LauncherException {

    private static final long serialVersionUID = 1151227720700925151L;

    public CacheException(String message, EProps props, Throwable cause) {
        super(message, props, cause);
    }

    public CacheException(EProps props, Throwable cause) {
        super(props, cause);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public CacheException(String message) {
        super(message);
    }
}
