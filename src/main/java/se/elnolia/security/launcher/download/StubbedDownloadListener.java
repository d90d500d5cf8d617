package se.elnolia.security.launcher.download;

/**
 * A stubbed download listener implementation.
 * <p>
 * Currently this implementation does not have any specific implementation or specific data managed.
 * </p>
 */
public class StubbedDownloadListener implements DownloadListener
{

    public void downloadFailed(String filename)
    {
        //Do nothing
    }

    public void downloading(String filename, int readSoFar, int tot)
    {
        //Do nothing
    }

    public void finished(String filename)
    {
        //Do nothing
    }

    public void updating(String filename, int readSoFar, int tot)
    {
        //Do nothing
    }

    public void finished(String filename, String host)
    {
        finished(filename);
    }

    public void connecting(String host, String filename)
    {
        //Do nothing
    }

}
