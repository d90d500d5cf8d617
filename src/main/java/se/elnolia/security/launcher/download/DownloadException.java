/*
 * Reports a failed download as a CacheException, so code that catches cache failures also catches
 * download failures; each constructor passes its arguments unchanged to the matching superclass
 * constructor.
 */
package se.elnolia.security.launcher.download;

import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.eprops.EProps;

/**
 * Thrown when a file cannot be downloaded.
 */
public class DownloadException extends CacheException {

    private static final long serialVersionUID = 2391649006945120822L;

    public DownloadException(String message, EProps props, Throwable cause) {
        super(message, props, cause);
    }

    public DownloadException(EProps props, Throwable cause) {
        super(props, cause);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * For failures with no underlying exception to chain.
     */
    public DownloadException(String message) {
        super(message);
    }
}
