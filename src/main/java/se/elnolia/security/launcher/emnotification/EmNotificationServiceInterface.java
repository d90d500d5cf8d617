/*
 * Contract for registering and unregistering event listeners and broadcasting one event to those
 * currently registered.
 */
package se.elnolia.security.launcher.emnotification;

public interface EmNotificationServiceInterface {
	public void addEmNotificationListener(final EmNotificationListenerInterface listener);

	public void removeEmNotificationListener(final EmNotificationListenerInterface listener);

	public void sendNotification(final EmEventInterface note);
}
