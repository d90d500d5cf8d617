package se.elnolia.security.launcher.cache;

/**
 * Thrown when a jar file fails the verification of its signatures.
 */
public class VerifyException extends CacheException {

    private static final long serialVersionUID = 1008764633582216997L;

    public VerifyException(String message, Throwable cause) {
        super(message, cause);
    }

    public VerifyException(String message) {
        super(message);
    }
}
