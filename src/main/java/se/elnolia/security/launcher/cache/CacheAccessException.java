package se.elnolia.security.launcher.cache;

/**
 * Thrown when the cache directory or a file in it cannot be accessed.
 */
public class CacheAccessException extends CacheException {

    private static final long serialVersionUID = 2231039090356715476L;

    public CacheAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public CacheAccessException(String message) {
        super(message);
    }
}
