/*
 * Declares a single callback that receives a Throwable for handling.
 */
package se.elnolia.security.launcher;

public interface ExceptionHandlerInterface {
    public void handleException(Throwable exception);
}
