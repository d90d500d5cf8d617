/*
 * Checks that EmNotificationService delivers an event only to listeners that are still registered.
 * Two Listener instances are added and one is removed before a single Event is sent. Each Listener
 * records what it receives in a blocking queue, so the test can wait for delivery without knowing
 * which thread delivers it.
 */
package se.elnolia.security.launcher.emnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EmNotificationServiceTest {

    /**
     * Only the message carries a value; the other getters return fixed values that this test never
     * checks.
     */
    private static class Event implements EmEventInterface {
        private static final long serialVersionUID = 1L;
        private final String message;

        Event(String message) {
            this.message = message;
        }

        public long getSequenceNumber() {
            return 0;
        }

        public String getType() {
            return "test";
        }

        public long getTimestamp() {
            return 0;
        }

        public String getMessage() {
            return message;
        }

        public Object getUserData() {
            return null;
        }

        public Object getSource() {
            return null;
        }
    }

    private static class Listener implements EmNotificationListenerInterface {
        /**
         * The queue is thread-safe because notificationFromEM may run on another thread than the
         * test.
         */
        final BlockingQueue<EmEventInterface> received = new LinkedBlockingQueue<EmEventInterface>();

        public void notificationFromEM(EmEventInterface note) {
            received.add(note);
        }
    }

    @Test
    public void aRegisteredListenerGetsTheEventAndARemovedOneDoesNot() throws Exception {
        EmNotificationService service = new EmNotificationService();
        Listener kept = new Listener();
        Listener removed = new Listener();
        service.addEmNotificationListener(kept);
        service.addEmNotificationListener(removed);
        service.removeEmNotificationListener(removed);

        Event event = new Event("hello");
        service.sendNotification(event);

        // Waits up to five seconds and checks that the very same object arrives. poll gives null
        // on timeout, so a lost event fails here.
        assertSame(event, kept.received.poll(5, TimeUnit.SECONDS));
        // An event that should never arrive cannot be awaited, so a late delivery to the removed
        // listener gets 200 ms to show up.
        Thread.sleep(200);
        assertEquals(0, removed.received.size());
    }
}
