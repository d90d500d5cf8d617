/*
 * Relays cache verification progress to a splash window and logs failed verifications as severe
 * launcher messages. Each verifying call builds a localized status line from the URL's file part
 * and passes the progress counts unchanged to the window. A failure is only logged and leaves the
 * window as it is. Cancel does nothing and isCancelled always returns false.
 */
package se.elnolia.security.launcher.cache;

import java.io.File;
import java.net.URL;

import se.elnolia.security.launcher.ui.SplashWindow;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.utils.EmLogger;

public class SplashVerifyListener implements VerifyListener {

    private static EmLogger LOG = EmLogger.LAUNCHER;

    private SplashWindow window;

    /**
     * Creates a new SplashVerifyListener that can communicate with a supplied SplashWindow.
     * @param window
     */
    public SplashVerifyListener(SplashWindow window) {
        this.window = window;
    }

    /**
     * @see se.elnolia.security.launcher.cache.VerifyListener#verifying(java.net.URL, java.io.File, int, int)
     */
    public void verifying(URL url, File localfile, int readSoFar, int total) {
        String status = Localizer.getString("verifying");
        // getFile keeps the path and any query, so a URL ending in /lib/a.jar shows the localized
        // verifying word followed by " /lib/a.jar".
        status = status.concat(" ").concat(url.getFile());
        window.setProgress(status, readSoFar, total);
    }

    /**
     * @see se.elnolia.security.launcher.cache.VerifyListener#verificationFailed(java.lang.String)
     */
    public void verificationFailed(String filename) {
        String text = Localizer.getString("verification");
        // Only the two keywords are localized; " of " stays English and the message ends with a
        // newline.
        text = text.concat(" of ").concat(filename).concat(" ").concat(Localizer.getString("failed")) + "\n";
        LOG.severe(text);
    }

    public void cancel() {

    }

    public boolean isCancelled() {
        return false;
    }

}
