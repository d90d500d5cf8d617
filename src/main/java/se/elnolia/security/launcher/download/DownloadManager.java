package se.elnolia.security.launcher.download;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;

import javax.net.ssl.SSLHandshakeException;

import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.utils.EmLogger;

public class DownloadManager
{
    private static final EmLogger LOG = EmLogger.LAUNCHER;

    private int socketTimeout;

    public DownloadManager()
    {
        PropertyManager properties = PropertyManager.getInstance(getClass().getClassLoader());
        // One value in milliseconds serves as both connect and read timeout, 20000 when the
        // property is not set.
        socketTimeout = properties.getInt("se.elnolia.security.launcher.connecttimeout", true, 20000);
    }

    /**
     * Connects to a remote file <i>remoteFile</i> and copies it to a local file
     * <i>localFile</i>. If there is a last modified time that could be read this will be
     * copied to the local file resource too.
     *
     * @param remoteFile - The remote file to download.
     * @param localFile - The local file to write the contents of
     * remoteFile to.
     * @param listener - The listener that should be notified
     * as data is downloaded.
     * @throws DownloadException If the download operation was unsuccessful.
     * @throws SocketTimeoutException If the download operation was unsuccessful.
     * @throws IOException If the download operation was unsuccessful.
     */
    public void downloadToFile(URL remoteFile, File localFile, DownloadListener listener) throws DownloadException,
            SocketTimeoutException, IOException
    {
        InputStream in = null;
        FileOutputStream fos = null;
        boolean willDoReadOperation = true; //Means we will do a read operation that could fail (otherwise we are writing to a local resource)
        FileChannel fileChannel = null;
        URLConnection urlConnection = null;
        long lastModified = -1;
        int port = remoteFile.getPort();
        boolean failed = false;
        String remoteFileName = remoteFile.toExternalForm();
        String path = remoteFile.getPath();
        ReadableByteChannel inRbs = null; //only created if connecting was successful

        try
        {
            ConnectReturn ret = doConnect(remoteFile, listener);
            urlConnection = ret.urlConnection;
            lastModified = ret.lastModified;

            in = urlConnection.getInputStream();
            // This is -1 when the server sends no length, and it is passed on as totalSize, which
            // listeners treat as unknown when negative.
            int totalLength = urlConnection.getContentLength();

            fos = new FileOutputStream(localFile);
            inRbs = Channels.newChannel(in);

            // Each read fills at most 32768 bytes.
            ByteBuffer bb = ByteBuffer.allocate(32768);
            fileChannel = fos.getChannel();

            int progress = 0;
            int read = 0;
            // read() returns -1 only at end of stream. A read of 0 bytes loops again and still
            // reports progress.
            while ((read = inRbs.read(bb)) >= 0)
            {
                // flip() limits the write to the bytes just read, and clear() makes the whole
                // buffer free for the next read.
                bb.flip();
                // The flag is false only around the write, so an IOException thrown by write() is
                // logged as a write failure and any other as a read failure.
                willDoReadOperation = false;
                fileChannel.write(bb);
                bb.clear();
                willDoReadOperation = true;
                progress += read;
                listener.downloading(remoteFile.getFile(), progress, totalLength); //Should be ok, otherwise the listener did not do its work.
            }
            willDoReadOperation = false;
        }
        catch (IOException e)
        {
            String message;
            failed = true;
            if (!willDoReadOperation)
            {
                message = "Failed to write data to " + localFile.getAbsolutePath() + " during download from "
                        + remoteFileName;
            }
            else
            {
                message = "Failed reading data from " + remoteFileName + " during download to "
                        + localFile.getAbsolutePath();
            }
            LOG.severe(message);
            // The reported name is the last path segment, for example "/a/b/app.jar" gives
            // "app.jar". The host gets ":port" only when the URL names a port, for example
            // "example.org:8443".
            if( listener instanceof DownloadFeedbackListener)
            {
                ((DownloadFeedbackListener)listener).downloadFailed(path.substring(path.lastIndexOf("/")+1), remoteFile.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
            }
            else
            {
                listener.downloadFailed(path.substring(path.lastIndexOf("/")+1));
            }

            throw new DownloadException(message, e);
        }
        finally
        {
            // finished() is called here, before the streams are closed. It is skipped when the
            // IOException handler set failed.
            if( !failed )
            {
                if( listener instanceof DownloadFeedbackListener)
                {
                    ((DownloadFeedbackListener)listener).finished(path.substring(path.lastIndexOf("/")+1), remoteFile.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
                }
                else
                {
                    listener.finished(path.substring(path.lastIndexOf("/")+1));
                }
            }

            // Closing the channel taken from fos also closes fos, and closing inRbs also closes
            // in. That is why in is set to null in both blocks: in.close() below runs only when
            // getInputStream() succeeded but no channel was made, for example when the local file
            // could not be opened.
            if (fileChannel != null)
            {
                try
                {
                    fileChannel.close();
                }
                catch (IOException ioe)
                {
                    LOG.warning("Failed to close fileChannel.");
                }
                finally
                {
                    //inputStream is not closed separately once the channels have been handled.
                    in = null;
                }
            }

            if (inRbs != null)
            {
                try
                {
                    inRbs.close();
                }
                catch (IOException ioe)
                {
                    LOG.warning("Failed to close ReadableByteChannel.");
                }
                finally
                {
                    //inputStream is closed even if it can't closed since we don't want to spend time on the resource.
                    in = null;
                }
            }

            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                    LOG.warning("Failed to close inputstream.");
                }
                finally
                {
                    //inputStream is closed even if it can't closed since we don't want to spend time on the resource.
                    in = null;
                }
            }

            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException ioe)
                {
                    LOG.warning("Failed to close outputstream.");
                }
                finally
                {
                    // If the download failed, delete the possibly incomplete local file
                    try
                    {
                        if (failed && localFile.exists())
                        {
                            LOG.info("Will remove the incomplete file " + localFile.getAbsolutePath());
                            boolean deleteOk = localFile.delete();
                            if( !deleteOk )
                            {
                                LOG.warning("Could not remove the incomplete file "
                                        + localFile.getAbsolutePath() + ". You should try to remove it manually.");
                            }
                        }
                    }
                    catch( SecurityException e )
                    {
                        LOG.warning("Failed to remove the incomplete file "
                                + localFile.getAbsolutePath() + ". You should try to remove it manually.");
                    }

                    // fos is closed even if it can't be closed since we don't want to spend time on the resource.
                    fos = null;
                }
            }
        }

        // This runs only when no exception was thrown. lastModified is -1 for non-HTTP connections
        // and 0 when the server sent no Last-Modified header, and the > 0 test skips both.
        if (lastModified > 0 && localFile.isFile())
        {
            if (!localFile.setLastModified(lastModified))
            {
                LOG.warning("Failed to set last modified of " + localFile);
            }
        }
    }

    /**
     * Connects to a remote file <i>remoteFile</i> and gets the data as a String.
     *
     * @param remoteFile - The remote file to download.
     * @param listener - The listener that should be notified
     * as data is downloaded.
     * @return String if download from remoteFile success
     * @throws DownloadException If the download operation was unsuccessful.
     * @throws SocketTimeoutException If the download operation was unsuccessful.
     * @throws IOException If the download operation was unsuccessful.
     */
    public String downloadToString(URL remoteFile, DownloadListener listener) throws DownloadException,
            SocketTimeoutException, IOException
    {
        InputStream in = null;
        URLConnection urlConnection = null;
        boolean failed = false;
        String remoteFileName = remoteFile.toExternalForm();
        String path = remoteFile.toExternalForm();
        ReadableByteChannel inRbs = null; //only created if connecting was successful
        StringBuffer strBuffCont = null;

        try
        {
            ConnectReturn ret = doConnect(remoteFile, listener);
            urlConnection = ret.urlConnection;

            in = urlConnection.getInputStream();
            int totalLength = urlConnection.getContentLength();

            ByteBuffer bb = ByteBuffer.allocate(4096);
            // newDecoder() reports malformed input instead of replacing it, so invalid UTF-8 fails
            // the download.
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            CharBuffer charBuffer = null;

            inRbs = Channels.newChannel(in);

            strBuffCont = new StringBuffer();
            int progress = 0;
            int read = 0;
            while ((read = inRbs.read(bb)) >= 0)
            {
                bb.flip();
                // a character that is split between two reads is left in bb for the next one
                charBuffer = CharBuffer.allocate(bb.remaining());
                // endOfInput is false, so an incomplete sequence at the end of bb is reported as
                // underflow, not as an error.
                CoderResult result = decoder.decode(bb, charBuffer, false);
                if (result.isError())
                    result.throwException();
                charBuffer.flip();
                strBuffCont.append(charBuffer.toString());
                // compact() moves the undecoded leftover bytes to the front, so the next read
                // appends after them.
                bb.compact();
                progress += read;
                listener.downloading(remoteFile.getFile(), progress, totalLength); //Should be ok, otherwise the listener did not do its work.
            }
            // Leftover bytes at end of stream are a truncated multi-byte sequence. The exception
            // length is the number of bytes left over.
            if (bb.position() > 0)
                throw new MalformedInputException(bb.position());
            // The finally block still runs before this value is returned, so finished() is called
            // first.
            return strBuffCont.toString();
        }
        catch (IOException e)
        {
            failed = true;
            // A handshake failure is rethrown as is, with no log entry and no downloadFailed()
            // call. finished() is still skipped.
            if ( e instanceof SSLHandshakeException )
                throw (SSLHandshakeException) e;
            else
            {
                String message = "Failed reading data from " + remoteFileName;
                LOG.severe(message);
                if (listener instanceof DownloadFeedbackListener)
                {
                    ((DownloadFeedbackListener)listener).downloadFailed(path.substring(path.lastIndexOf("/")+1), remoteFile.getHost() + (remoteFile.getPort() != -1 ? ":" + String.valueOf(remoteFile.getPort()) : ""));
                }
                else
                {
                    listener.downloadFailed(path.substring(path.lastIndexOf("/")+1));
                }
                throw new DownloadException(message, e);
            }
        }
        catch (Exception e)
        {
            failed = true;
            throw new DownloadException(e.getMessage(), e);
        }
        finally
        {
            if( !failed )
            {
                if( listener instanceof DownloadFeedbackListener)
                {
                    ((DownloadFeedbackListener)listener).finished(path.substring(path.lastIndexOf("/")+1), remoteFile.getHost() + (remoteFile.getPort() != -1 ? ":" + String.valueOf(remoteFile.getPort()) : ""));
                }
                else
                {
                    listener.finished(path.substring(path.lastIndexOf("/")+1));
                }
            }

            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                    LOG.warning("Failed to close inputstream.");
                }
                finally
                {
                    //inputStream is closed even if it can't closed since we don't want to spend time on the resource.
                    in = null;
                }
            }
        }
    }

    /**
     * Create a <code>URLConnection</code>, open and connect
     *
     * @param remoteFile - The remote file to connect
     * @param listener -  if <code>DownloadListener</code> is also DownloadFeedbackListener, <code>connecting</code>
     *        method is called before connect
     *
     * @throws SocketTimeoutException if the download operation was unsuccessful.
     * @throws SSLHandshakeException if the download operation was unsuccessful.
     * @throws IOException if the download operation was unsuccessful.
     * @throws FileNotFoundException if the download operation was unsuccessful.
     * @throws DownloadException if the download operation was unsuccessful.
     */
    private ConnectReturn doConnect(URL remoteFile, DownloadListener listener) throws SocketTimeoutException,
            SSLHandshakeException, IOException, FileNotFoundException, DownloadException
    {
        LOG.fine("Opening connection to url: " + remoteFile.toExternalForm());

        // openConnection() does not connect yet. Timeouts and caching must be set before
        // connect(), and setUseCaches() fails on a connection that is already open.
        URLConnection urlConnection = remoteFile.openConnection();
        ConnectReturn ret = new ConnectReturn(urlConnection, -1L);
        EmasUtilities.getInstance().enableNECertificateValidation(urlConnection);

        urlConnection.setConnectTimeout(socketTimeout);
        // Caching is off, so every download goes to the server.
        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(socketTimeout);

        // getFile() keeps the query string, while downloadToFile reports names from getPath().
        // With a query the name here can differ from the one passed to finished().
        String path = remoteFile.getFile();
        int port = remoteFile.getPort();

        try
        {
            // connecting() is called only on a DownloadFeedbackListener. A plain DownloadListener
            // is not told about the connect.
            if( listener instanceof DownloadFeedbackListener)
            {
                ((DownloadFeedbackListener)listener).connecting(remoteFile.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""), path.substring(path.lastIndexOf("/")+1));
            }
            LOG.fine("Doing urlConnection.connect()...");
            urlConnection.connect();
            LOG.fine("Done urlConnection.connect()");
        }
        catch (SocketTimeoutException e)
        {
            throw createWrappedSocketTimeoutException(remoteFile, e);
        }
        catch (SSLHandshakeException e)
        {
            LOG.warning("Failed to connect to: " + urlConnection.getURL().toExternalForm(), e);
              // A handshake failure is retried only when its cause is an EOFException. Every other
              // handshake failure is rethrown unchanged.
              if( e.getCause() instanceof EOFException)
                retryConnect(urlConnection, e);
            else
                throw e;
        }
        catch (SocketException e)
        {
             // A SocketException gets exactly one more connect() attempt, on the same
             // URLConnection object.
             retryConnect(urlConnection, e);
        }
        catch (IOException e)
        {
            throw createWrappedIOException(urlConnection, e);
        }

        // HTTPS connections are HttpURLConnection too, so they get this check. getResponseCode()
        // can throw an IOException, which leaves this method without being wrapped.
        if (urlConnection instanceof HttpURLConnection)
        {
            HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
            ret.lastModified = httpURLConnection.getLastModified();
            int responseCode = httpURLConnection.getResponseCode();
            // Only 200 counts as success. Any other code, including other 2xx codes, fails the
            // download.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                if( listener instanceof DownloadFeedbackListener)
                {
                    ((DownloadFeedbackListener)listener).downloadFailed(path.substring(path.lastIndexOf("/")+1), remoteFile.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
                }
                else
                {
                    listener.downloadFailed(path.substring(path.lastIndexOf("/")+1));
                }
                LOG.fine("HTTP Code: " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    // A 404 becomes FileNotFoundException so callers can tell a missing file from
                    // other HTTP failures.
                    throw new FileNotFoundException("File " + remoteFile.toExternalForm() + " not found on server");
                }
                else
                {
                    throw new DownloadException("Failed to download " + remoteFile.toExternalForm() + ". HTTP Code: " + responseCode);
                }
            }
        }

        return ret;
    }

    /**
     * Unlike doConnect, this sets no timeouts or cache settings and uses no listener. The caller
     * must close the returned stream. For HTTP, a non-2xx response makes getInputStream() throw,
     * and that is wrapped here.
     */
    public InputStream downloadToInputStream(URL remoteFile) throws DownloadException
    {
        try
        {
            URLConnection connection = remoteFile.openConnection();
            EmasUtilities.getInstance().enableNECertificateValidation(connection);
            return connection.getInputStream();
        }
        catch (IOException e)
        {
             //openConnection() or getInputStream() failed
            throw new DownloadException("Could not download: " + remoteFile.toExternalForm(), e);
        }
    }

    /**
     * Create a new exception to replace the original one
     *
     * @param remoteFile
     * @param e - original exepction is recorded as the cause of the returned exception
     * @return a SocketTimeoutException
     */
    private SocketTimeoutException createWrappedSocketTimeoutException(URL remoteFile, SocketTimeoutException e)
    {
        LOG.warning("Could not connect (timeout) to: " + remoteFile.getHost());
        int port = remoteFile.getPort();
        SocketTimeoutException resentExc = new SocketTimeoutException("Could not connect (timeout) to node "
                + remoteFile.getHost() + (port != -1 ? ":" + String.valueOf(port) : "") + " to download "
                + remoteFile.getPath());
        // The stack trace is copied so the log points at the original failure site. The original
        // is also kept as the cause.
        resentExc.setStackTrace(e.getStackTrace());
        resentExc.initCause(e);
        return resentExc;
    }

    /**
     * if an exception is thrown in first connect, do retry an connect.
     *
     * @param urlConnection we want to connect
     * @param originalException is the exception thrown by previos connection
     *
     * @throws SocketTimeoutException if the download operation was unsuccessful.
     * @throws SocketException if the download operation was unsuccessful.
     * @throws IOException if the download operation was unsuccessful.
     */
    private void retryConnect(URLConnection urlConnection, IOException originalException) throws SocketTimeoutException,
            SocketException, IOException
    {
        try
        {
            urlConnection.connect();
        }
        catch (SocketTimeoutException ex)
        {
            throw createWrappedSocketTimeoutException(urlConnection.getURL(), ex);
        }
        catch (SSLHandshakeException ex)
        {
            LOG.warning("Failed to connect to: " + urlConnection.getURL().toExternalForm(), ex);
            // If the retry fails its handshake, the exception from the first attempt is thrown,
            // not the new one.
            throw originalException;
        }
        catch (IOException ex)
        {
            // The wrapper carries the first attempt's exception, and ex is dropped.
            throw createWrappedIOException(urlConnection, originalException);
        }
    }

    /**
     * Create a new exception to replace the original one
     *
     * @param urlConnection
     * @param originalException - is recorded as the cause of the new exception
     * @return a IOException
     */
    private IOException createWrappedIOException(URLConnection urlConnection, Exception originalException)
    {
        LOG.warning("Failed to connect to: " + urlConnection.getURL().toExternalForm(), originalException);
        // The message holds only the URL, and the details are in the cause.
        IOException resentExc = new IOException("Could not download " + urlConnection.getURL().toExternalForm());
        resentExc.setStackTrace(originalException.getStackTrace());
        resentExc.initCause(originalException);
        return resentExc;
    }

    /**
     * A List of return values from doConnect()
     */
    private class ConnectReturn
    {
        URLConnection urlConnection;
        /**
         * -1 means no value was read, which happens for non-HTTP connections.
         */
        long lastModified;

        private ConnectReturn(URLConnection urlConnection , long lastModified)
        {
            this.urlConnection = urlConnection ;
            this.lastModified = lastModified;
        }
    }
}
