/*
 * Holds a set of listeners and fans each sent event out to every one of them. Add, remove and send
 * all lock that same set, so changes wait until a dispatch loop ends. Each listener gets its own
 * new thread, so sending does not wait for callbacks and delivery order is not fixed.
 */
package se.elnolia.security.launcher.emnotification;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import se.elnolia.security.utils.EmLogger;

public class EmNotificationService implements EmNotificationServiceInterface {

    private static final EmLogger LOG = EmLogger.LAUNCHER;

    /**
     * Being a set, a listener registered twice still gets one call per event, judged by its equals
     * and hashCode.
     */
    private Collection<EmNotificationListenerInterface> emNotificationListeners = Collections
	    .synchronizedSet(new HashSet<EmNotificationListenerInterface>());

    public void addEmNotificationListener(final EmNotificationListenerInterface listener) {

	if (null != listener) {
	    synchronized (emNotificationListeners) {
		LOG.info("Will add EM listener to EM events : " + listener);
		emNotificationListeners.add(listener);
	    }
	}
    }

    public void removeEmNotificationListener(final EmNotificationListenerInterface listener) {

	if (null != listener) {
	    synchronized (emNotificationListeners) {
		LOG.info("Will remove listener to EM events : " + listener);
		emNotificationListeners.remove(listener);
	    }
	}
    }

    public void sendNotification(final EmEventInterface note) {

	if (null == note) {
	    LOG.warning("EM Notification got an empty (null) notification!");
	} else {
	    // The explicit lock is needed because iterating a synchronizedSet is not atomic on its
	    // own.
	    synchronized (emNotificationListeners) {

		LOG.info("Will distribute EM event: " + note.getType() + " with message: " + note.getMessage());

		for (final Iterator<EmNotificationListenerInterface> emApplications = emNotificationListeners.iterator(); emApplications
			.hasNext();) {
		    final EmNotificationListenerInterface listener = emApplications.next();

		    // Each listener is notified on its own thread
		    LOG.fine("Will notify " + listener.toString() + " about " + note.getMessage());
		    // A listener that throws only ends its own thread; the loop goes on.
		    new Thread(new Runnable() {
			@Override
			public void run() {
			    listener.notificationFromEM(note);
			}
		    }, "EM Notification").start();
		}
	    }
	}
    }

}
