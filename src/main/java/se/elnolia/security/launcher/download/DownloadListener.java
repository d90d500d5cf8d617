package se.elnolia.security.launcher.download;

/**
 * This interface is used in {@link DownloadManager#downloadToFile(URL, File, DownloadListener)}
 * and other methods in <code>DownloadManager</code>. The downloading will notify the
 * {@linkplain DownloadListener download listener} that some progress has been made.
 * <p>
 * The connecting method will be called just before the download manager creates the
 * connection to the remote source in order to be able to download the file.
 * </p>
 * <p>
 * Finally the finished and downloadFailed are called after the download has finished. The finished
 * will be called when the requested file was downloaded successfully and
 * downloading is thus finished. Otherwise the downloadFailed will be called.
 * </p>
 */
public interface DownloadListener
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
     * @see #finished(String)
     */
    public void connecting(String host, String filename);

    /**
     * Called when the requested file, specified by filename, is
     * downloaded successfully from the given host.
     * @param host - The hostname or IP address of the remote source.
     * @param filename - The name of the file that was downloaded.
     * @see #connecting(String, String)
     */
    public void finished(String filename, String host);

    /**
     * Called when a part of the requested file, specified by filename, is
     * downloaded. Downloading will be finished once
     * totalSize bytes have been downloaded.
     * <p>
     * If totalSize is less than 0 then total size of the file could not be
     * resolved from the server.
     * </p>
     * @param filename - The name of the file that was downloaded.
     * @param readSoFar - The total number of bytes downloaded.
     * @param totalSize - The total number of bytes to download.
     */
    public void downloading(String filename, int readSoFar, int totalSize);

    /**
     * Called when a part of the file, specified by filename, is
     * downloaded to the local file system. Totalsize specifies the total number
     * of bytes that are in the remote file. This call indicates that we are
     * now starting to download to the file system.
     * <br>
     * If totalSize is less than 0 then total size of the file could not be
     * resolved from the server.
     * @param filename - The name of the file that was downloaded.
     * @param readSoFar - The total number of bytes downloaded.
     * @param totalSize - The total number of bytes to download.
     */
    public void updating(String filename, int readSoFar, int totalSize);

    /**
     * Called when the requested file, specified by filename, is
     * downloaded successfully and downloading is thus finished.
     * @param filename - The name of the file that was downloaded.
     */
    public void finished(String filename);

    /**
     * Called when the requested file, specified by filename, could not
     * be downloaded.
     * @param filename - The name of the file that was attempted to be downloaded.
     */
    public void downloadFailed(String filename);
}
