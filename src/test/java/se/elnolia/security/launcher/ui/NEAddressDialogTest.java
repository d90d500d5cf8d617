/*
 * Drives NEAddressDialog through its Swing components. getAddress does not return until the dialog
 * is answered, so connect calls it on another thread and waits until the dialog shows. It then
 * types, clicks and picks on the event dispatch thread. One test connects to a StandInNode on port
 * 80 and checks the returned URL and the config path of the picked application. The other uses an
 * address that does not answer and expects null.
 */
package se.elnolia.security.launcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import se.elnolia.security.StandInNode;

public class NEAddressDialogTest {

    /**
     * Searches depth first for the first component of the given type, and gives null when none
     * matches. A non-null text is compared with the button text through a cast, so text is only
     * passed with a button type.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)
                    && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the address and connects; then picks the first application and confirms, if asked. */
    private static URL connect(final NEAddressDialog dialog, final String address, final boolean pick)
            throws Exception {
        // getAddress runs on its own thread because the test has to operate the dialog while that
        // call waits.
        Future<URL> result = Executors.newSingleThreadExecutor().submit(new Callable<URL>() {
            public URL call() {
                return dialog.getAddress();
            }
        });
        // Polls every 50 ms until the dialog is on screen, so the components looked up below
        // exist.
        while (!dialog.isShowing()) {
            Thread.sleep(50);
        }
        // Swing components are changed on the event dispatch thread. invokeAndWait makes the
        // clicks finish before the result is awaited.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                find(dialog, JTextField.class, null).setText(address);
                find(dialog, AbstractButton.class, "Connect").doClick();
                if (pick) {
                    find(dialog, JList.class, null).setSelectedIndex(0);
                    find(dialog, AbstractButton.class, "OK").doClick();
                }
            }
        });
        // A dialog that never closes fails with a TimeoutException after 60 seconds instead of
        // hanging the build.
        return result.get(60, TimeUnit.SECONDS);
    }

    @Test
    public void connectsToTheNodeAndKeepsThePickedApplication() throws Exception {
        StandInNode node = new StandInNode(80);
        try {
            NEAddressDialog dialog = new NEAddressDialog("", null, true);

            // The address typed without scheme or port comes back as http with port 80.
            assertEquals(new URL("http://127.0.0.1:80"), connect(dialog, "127.0.0.1", true));
            assertEquals("/em/sample/sample_config.xml",
                    dialog.getResourceLocator().getSelectedEmApplicationConfigFilePath(null, false));
        } finally {
            node.stop();
        }
    }

    @Test
    public void anAddressThatDoesNotAnswerGivesNull() throws Exception {
        assertNull(connect(new NEAddressDialog("", null, true), "127.0.0.2", false));
    }
}
