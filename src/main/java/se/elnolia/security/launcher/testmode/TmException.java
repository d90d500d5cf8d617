/*
 * Runtime exception type for the testmode package; each constructor forwards whatever it receives
 * (a message, an EProps, a cause, or all three) to EmasRuntimeException and passes null for the
 * rest.
 */
package se.elnolia.security.launcher.testmode;

import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.launcher.eprops.EmasRuntimeException;

public class TmException extends EmasRuntimeException {
    private static final long serialVersionUID = 1L;

    public TmException(final String message) {
        super(message, null, null);
    }

    public TmException(final EProps eprops) {
        super(eprops, null);
    }

    public TmException(final Exception e) {
        super(null, e);
    }

    public TmException(final String message, final EProps eprops, final Throwable cause) {
        super(message, eprops, cause);
    }

}
