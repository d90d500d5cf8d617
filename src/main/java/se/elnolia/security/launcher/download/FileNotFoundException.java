package se.elnolia.security.launcher.download;

import se.elnolia.security.launcher.eprops.EProps;

/**
 * A FileNotFoundException is used when a requested file or resource cannot be
 * downloaded due to it not being available to download (such as an HTTP call that
 * responds with the response code 404 NOT FOUND).
 */
public class FileNotFoundException extends DownloadException
{
    private static final long serialVersionUID = 5437536004358892699L;

    public FileNotFoundException(String message, EProps props, Throwable cause)
    {
        super(message, props, cause);
    }

    public FileNotFoundException(EProps props, Throwable cause)
    {
        super(props, cause);
    }

    public FileNotFoundException(String message)
    {
        super(message);
    }
}
