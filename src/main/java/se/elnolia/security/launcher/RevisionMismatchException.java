/*
 * Subtype of LauncherException for revision mismatches, so callers can catch that case on its own;
 * each constructor forwards its arguments unchanged to the matching LauncherException constructor.
 */
package se.elnolia.security.launcher;

import se.elnolia.security.launcher.eprops.EProps;

/**
 * Subtype of LauncherException implying that the revision did not match
 * the expectations.
 * 
 */
public class RevisionMismatchException extends LauncherException {

    private static final long serialVersionUID = -8571508501651984486L;

    /**
     * There is no message-plus-props form here, so callers pass a null cause to get that
     * combination.
     */
    public RevisionMismatchException( String message, EProps props, Throwable cause ) {
        super( message, props, cause );
    }

    public RevisionMismatchException( EProps props, Throwable cause ) {
        super( props, cause );
    }

    public RevisionMismatchException( String message, Throwable cause ) {
        super( message, cause );
    }

    public RevisionMismatchException( String message ) {
        super( message );
    }

    public RevisionMismatchException( Throwable cause ) {
        super( cause );
    }

}
