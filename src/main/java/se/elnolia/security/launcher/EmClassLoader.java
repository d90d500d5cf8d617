package se.elnolia.security.launcher;

/**
 * Holds the Application-specific class loaders.
 */
public enum EmClassLoader {
    /**
     * The common class loader. Not secured.
     */
    COMMON_CLASS_LOADER,
    /**
     * The EM-specific class loader. Secured.
     */
    SECURITY_CLASS_LOADER;
}
