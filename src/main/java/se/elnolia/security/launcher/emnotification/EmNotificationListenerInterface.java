/*
 * Callback that EmNotificationService calls, each on a new thread, for every distributed event.
 */
package se.elnolia.security.launcher.emnotification;

import java.util.EventListener;

public interface EmNotificationListenerInterface extends EventListener {
	public void notificationFromEM(EmEventInterface note);
}
