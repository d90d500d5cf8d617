package se.elnolia.security.launcher.download;

import se.elnolia.security.utils.EmLogger;

/**
 * A simple download listener implementation.
 * <p>
 * This implementation only writes the download events to a logger.
 * </p>
 */
public class SimpleDownloadListener implements DownloadListener
{
    private EmLogger logger;

    /**
     * Creates a simple download listener that writes messages
     * to the specified logger.
     * @param wantedLogger - The logger to which all messages will be written to.
     */
    public SimpleDownloadListener(EmLogger wantedLogger)
    {
        if( wantedLogger != null )
            logger = wantedLogger;
        else
            logger = EmLogger.LAUNCHER;
    }

    /**
     * Creates a simple download listener that writes all messages to {@link se.elnolia.security.utils.EmLogger#LAUNCHER}
     */
    public SimpleDownloadListener()
    {
        logger = EmLogger.LAUNCHER;
    }

    public void downloadFailed(String filename)
    {
        logger.fine("Downloading file failed. filename: " + filename);
    }

    public void downloading(String filename, int readSoFar, int totalSize)
    {
        logger.finest("Downloading part of " + filename);
    }

    public void finished(String filename)
    {
        logger.finest("Finished downloading " + filename);
    }

    public void updating(String filename, int readSoFar, int tot)
    {
        logger.finest("Updating " +filename);
    }

    public void connecting(String host, String filename)
    {
        logger.finest("Connecting " + host);
    }

    public void finished(String filename, String host)
    {
        logger.finest("Finished downloading " + filename + " from host: " + host);
    }
}
