package se.elnolia.security.launcher.download;

/**
 * This interface is used in {@link DownloadManager#downloadToFile(URL, File, DownloadListener)}
 * and other methods in <code>DownloadManager</code>.
 * <p>
 * The connecting method will be called just before the download
 * manager creates the connection to the remote source in order to be able
 * to download the file.
 * </p>
 */
public interface DownloadFeedbackListener
{
    /**
     * Just before the DownloadManager creates the connection
     * to the remote source for downloading a file.
     * <p>
     * This can be useful for example in order to give
     * the user feedback that there might be some delay
     * before the data starts arriving.
     * </p>
     * @param host - The hostname or IP address of the remote source.
     * @param filename - The name of the file that is going to be downloaded.
     * @see #finished(String, String)
     */
    public void connecting(String host, String filename);

    /**
     * Called when the requested file, specified by filename, is
     * downloaded successfully and downloading is thus finished.
     * The host where the file was downloaded from is specified
     * as a parameter to this method also.
     *
     * @param filename - The name of the file that was downloaded.
     * @param host - The hostname or IP address of the remote source of the file.
     */
    public void finished(String filename, String host);

    /**
     * Called when the download has failed and the requested file, specified by filename, could not
     * be downloaded. The host where the file was attempted
     * to be downloaded from is specified as a parameter to this method also.
     *
     * @param filename - The name of the file that was attempted to be downloaded.
     * @param host - The hostname or IP address of the remote source of the file.
     */
    public void downloadFailed(String filename, String host);
}
