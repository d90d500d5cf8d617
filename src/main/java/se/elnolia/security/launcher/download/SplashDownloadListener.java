/*
 * Turns download events into splash-window progress text and launcher log lines: downloading and
 * connecting update the window, while failures and completions are only logged.
 */
package se.elnolia.security.launcher.download;

import se.elnolia.security.launcher.ui.SplashWindow;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.utils.EmLogger;

public class SplashDownloadListener implements DownloadListener, DownloadFeedbackListener
{
    private static final EmLogger LOG = EmLogger.LAUNCHER;

    private SplashWindow window;

    public SplashDownloadListener(SplashWindow window)
    {
        this.window = window;
    }

    /**
     * Writes nothing to the window, so a failure shows only in the SEVERE log entry built below,
     * which ends with a newline.
     */
    public void downloadFailed(String filename, String host)
    {
        String text = Localizer.getString("download") + " OF " + filename + " FROM " + host + " " + Localizer.getString("failed") + "\n";
        LOG.severe(text);
    }

    public void downloading(String filename, int readSoFar, int totalSize)
    {
        String status = Localizer.getString("downloading");
        status = status.concat(" ").concat(filename);
        // The window gets the raw byte counts; the status text carries only the localized word and
        // file name.
        window.setProgress(status, readSoFar, totalSize);
    }

    public void updating(String filename, int readSoFar, int tot)
    {
        //No action needed for this event.
    }

    public void finished(String filename, String host)
    {
        String text = Localizer.getString("download") + " OF " + filename + " FROM " + host + " " + Localizer.getString("completed");
        LOG.info(text);
    }

    public void connecting(String host, String filename)
    {
        String status = Localizer.getString("connecting");
        status = status.concat(" to ").concat(host).concat(" to ").concat("download").concat(" ").concat(filename);
        // Reports zero bytes read and a total of -1, because no file size exists yet while
        // connecting.
        window.setProgress(status, 0, -1);
    }

    public void downloadFailed(String filename)
    {
        // Overloads without a host reuse the host-aware message, showing "<?>" in the host
        // position.
        downloadFailed(filename,"<?>");
    }

    public void finished(String filename)
    {
        finished(filename,"<?>");
    }
}
