/*
 * Turns a typed node address into a URL by probing the host over http and https at once and taking
 * the first protocol that answers. The public getCommonURL only assembles text, adding a default
 * protocol, port and path. The private getCommonURL strips any typed protocol and port into the
 * static originProtocol and originPort, then probes the bare host. checkAndGetURL compares those
 * saved values with the winning protocol and its default port. Concurrent calls share the static
 * fields, and probed results always carry the protocol's default port rather than the typed one.
 */
package se.elnolia.security.launcher.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import se.elnolia.security.launcher.ErrorDialog;
import se.elnolia.security.utils.EmLogger;

/**
 * Utility class with methods related to URLs.
 *
 */
public class UrlUtilities {
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final String PROTOCOL_SEPARATOR = "://";
    private static final EmLogger LOG = EmLogger.LAUNCHER;

    /**
     * Set by the private getCommonURL and read right after by checkAndGetURL. Null means the
     * address had no protocol or no port.
     */
    private static String originProtocol = null;
    private static String originPort = null;

    /**
     * Gets the URL by checking http and https connections for the address and adding the path.
     * @param defaultProtocol Default protocol to use in case of no protocol is specified in address.
     * @param address host address to resolve
     * @param defaultPort default port to be used
     * @param path path for the specific service and version
     * @return URL
     */
    public static URL getURL(final String defaultProtocol, final String address, final String defaultPort,
            final String path) {
        // The port added as text here is stripped again before probing, and the returned URL uses
        // the winning protocol's default port.
        String addressTmp = getCommonURL(defaultProtocol, address, defaultPort, path);
        return getURL(addressTmp);
    }


    public static String getCommonURL(final String defaultProtocol, final String address, final String defaultPort,
            final String path) {

        // Returns null for a null or blank address; any other address passes through untrimmed.
        if (address == null || address.trim().length() == 0) {
            return null;
        }

        String tmpAddress = address;
        if (defaultProtocol != null && defaultProtocol.length() > 0 && !address.contains(PROTOCOL_SEPARATOR)) {
            // If the address does not contain a protocol, set the default one
            tmpAddress = defaultProtocol + ":" + "//" + address;
        }

        if (defaultPort != null && defaultPort.trim().length() > 0) {
            //Examine the address and if it doesn't contain a port, add it.
            String expression = "^(([a-zA-Z\\.\\+]*)://)?([a-zA-Z0-9\\.\\+\\-\\[\\]:]+?)(:(\\d{1,5}))?";

            Pattern uri = Pattern.compile(expression);
            Matcher m = uri.matcher(tmpAddress);
            if(m.matches() && m.group(5) == null) { //have no port
                tmpAddress = tmpAddress + ":" + defaultPort;
            }
        }

        if (path != null) {
            // The path is appended as given, with no separator added.
            tmpAddress = tmpAddress + path;
        }
        return tmpAddress;
    }

    private static URL getCommonURL(final String address) {
        LOG.info("Address is: " + address);

        originProtocol = null;
        originPort = null;

        if (address == null || address.trim().length() == 0) {
            return null;
        }

        String delProtocolAddress = address;
        if (address.contains(PROTOCOL_SEPARATOR)) {
            originProtocol = address.split(PROTOCOL_SEPARATOR)[0];
            delProtocolAddress = address.replace(originProtocol + PROTOCOL_SEPARATOR, "");
        }

        String threadAddress = delProtocolAddress;
        if (delProtocolAddress.contains(":")) {
            String[] hostPath = delProtocolAddress.split(":");
            // The port is read only when splitting on every colon gives HOST_PORT_SPLIT_LENGTH
            // parts; otherwise originPort stays null.
            if(hostPath.length == PropertyConstants.HOST_PORT_SPLIT_LENGTH) {
                originPort = hostPath[1];
                // Anything from the first slash on is path, not port.
                int firstSlash = hostPath[1].indexOf("/");
                if(firstSlash != -1) {
                    originPort = hostPath[1].substring(0, firstSlash);
                }
            }
        }
        if(null != originPort) {
            // replace removes every occurrence of ":" plus the port, not only the first.
            threadAddress = threadAddress.replace(":" + originPort, "");
        }

        LOG.info("threadAddress changed to: " + threadAddress + ", originPort: " + originPort);
        URL url = getUrlWithHttpOrHttps(threadAddress);
        if (null == url) {
            LOG.fine("Returning URL null for address " + address);
            return null;
        }
        return url;
    }

    /**
     * Like getURL, but returns null and shows an error dialog when the typed protocol differs from
     * the one that answered, or the typed port differs from that protocol's default port. For
     * example, node1:8080 answered over https fails, because 8080 is not 443. The dialog is hidden
     * when the launchertest.silent system property is true.
     */
    public static URL checkAndGetURL(final String address) {
        URL url = getCommonURL(address);

        if (null == url) {
            return null;
        }

        if (originProtocol != null) {
            if (!originProtocol.equals(url.getProtocol())) {
                String msg = "The protocol supported by node is " + url.getProtocol() + ". The hostname used the wrong protocol. hostname is: " + address;
                ErrorDialog errorDialog = new ErrorDialog(msg);
                errorDialog.setVisible(!Boolean.getBoolean("launchertest.silent"));
                return null;
            }
        }

        if (originPort != null) {
            if(!originPort.equals(String.valueOf(url.getDefaultPort()))) {
                String msg = "The protocol supported by node is " + url.getProtocol() + ". The hostname used the wrong port. hostname is: " + address;
                ErrorDialog errorDialog = new ErrorDialog(msg);
                errorDialog.setVisible(!Boolean.getBoolean("launchertest.silent"));
                return null;
            }
        }

        try {
            // Rebuilt from protocol, host, default port and path only, so the port is always
            // explicit and any query part is dropped.
            url = new URL(url.getProtocol(), url.getHost(), url.getDefaultPort(), url.getPath());
        } catch (MalformedURLException e) {
            LOG.warning("Failed creating new URL with default port for " + url, e);
            return null;
        }

        LOG.fine("Returning URL " + url + " for address " + address);
        return url;
    }

    public static URL getURL(final String address) {
        // Same resolution as checkAndGetURL without the protocol and port checks, so a typed
        // protocol or port that does not match is replaced without notice.
        URL url = getCommonURL(address);

        if(null == url) {
            return null;
        }
        try {
            url = new URL(url.getProtocol(), url.getHost(), url.getDefaultPort(), url.getPath());
        } catch (MalformedURLException e) {
            LOG.warning("Failed creating new URL with default port for " + url, e);
            return null;
        }

        LOG.fine("Returning URL " + url + " for address " + address);
        return url;
    }

    /**
     * Parses the address without any network probe. It fills in the default port only when none
     * was given, so a typed port is kept.
     */
    public static URL getURLForTest(final String address) {
        URL url = null;
        try {
            url = new URL(address);
            if(url != null && url.getPort() == -1) {
                url = new URL(url.getProtocol(), url.getHost(), url.getDefaultPort(), url.getPath());
            }
        } catch (MalformedURLException e) {
            LOG.warning("Failed creating new URL with default port for " + url, e);
            return null;
        }
        return url;
    }

    public static URL getURLForTest(final String defaultProtocol, final String address, final String defaultPort,
            final String path) {
        // Here the port added by the public getCommonURL survives into the URL, because no probing
        // strips it.
        String addressTmp = getCommonURL(defaultProtocol, address, defaultPort, path);
        return getURLForTest(addressTmp);
    }

    /**
     * Tries http and https connections to the address at the same time and returns the URL of the first
     * successful one, otherwise null.
     */
    private static URL getUrlWithHttpOrHttps(final String address) {
        // Both attempts post to this queue, so at most two results arrive.
        final BlockingQueue<ConnectionResult> resultQueue = new LinkedBlockingQueue<ConnectionResult>();
        URL httpUrl = null;
        URL httpsUrl = null;
        ConnectionAttempt httpThread = null;
        ConnectionAttempt httpsThread = null;

        ExecutorService exec = null;
        try {
            // A fresh pool for each call. shutdown below refuses new tasks but lets the slower
            // attempt run to its end.
            exec = Executors.newCachedThreadPool();

            httpUrl = new URL(HTTP + PROTOCOL_SEPARATOR + address);
            httpsUrl = new URL(HTTPS + PROTOCOL_SEPARATOR + address);
            httpThread = new ConnectionAttempt(httpUrl, resultQueue);
            httpsThread = new ConnectionAttempt(httpsUrl, resultQueue);

            exec.execute(httpThread);
            exec.execute(httpsThread);
        } catch (MalformedURLException e) {
            LOG.fine(address + " is not a valid URL", e);
            return null;
        }

        // The first successful one is returned. If the first result is unsuccessful, the
        // second one is awaited. The other connection task is not stopped.
        try {
            // take has no time limit of its own, so the wait lasts until an attempt finishes.
            ConnectionResult connectionResult = resultQueue.take();
            // A failure first means waiting for the other attempt. If http is refused quickly and
            // https then answers, the https URL is returned; if both fail, null is returned.
            if (!connectionResult.success) {
                connectionResult = resultQueue.take();
            }
            // Nothing reads the queue after this point, so later IOException failures are no
            // longer reported.
            httpThread.suppressTimeoutResult();
            httpsThread.suppressTimeoutResult();
            exec.shutdown();
            if (connectionResult.success) {
                LOG.fine("Successful response from " + connectionResult.url);
                return connectionResult.url;
            } else {
                // Both attempts failed
                LOG.fine("Invalid responses from " + httpUrl + " and " + httpsUrl);
                return null;
            }
        } catch (InterruptedException e) {
            LOG.severe("Interrupted while waiting for ConnectionResult", e);
            exec.shutdown();
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Probes one URL and reports the result to the shared queue on every path except an
     * IOException after suppression.
     */
    private static class ConnectionAttempt implements Runnable {
        private final URL url;
        private final BlockingQueue<ConnectionResult> queue;
        /**
         * Set by the waiting thread once a result is taken; checked only on the IOException path.
         */
        private boolean suppressTimeoutResult = false;

        public ConnectionAttempt(final URL url, final BlockingQueue<ConnectionResult> queue) {
            this.url = url;
            this.queue = queue;
        }

        @Override
        public void run() {
            final String thread = "Thread " + Thread.currentThread().getName() + " - ";
            LOG.fine(thread + "Trying to connect to " + url);
            boolean success = false;
            URLConnection connection = null;
            try {
                connection = url.openConnection();
                int responseCode = -1;
                if (url.getProtocol().equals(HTTPS)) {
                    // Apply the NE certificate validation to the https connection
                    EmasUtilities.getInstance().enableNECertificateValidation(connection);
                    responseCode = ((HttpsURLConnection) connection).getResponseCode();
                } else {
                    responseCode = ((HttpURLConnection) connection).getResponseCode();
                }
                // getResponseCode returns -1 when the reply is not valid HTTP, which counts as
                // failure. Any status, such as 404 or 500, counts as an answer.
                success = responseCode != -1;
                LOG.fine(thread + "Got response code " + responseCode + " from " + url);
            } catch (SSLHandshakeException e) {
                // A failed handshake still counts as a response on this protocol.
                success = true;
                LOG.fine(thread + "Got response on " + url + " but with SSLHandshakeException", e);
            } catch (IOException e) {
                // Once the result has been suppressed, a failure is no longer reported to the queue.
                if (suppressTimeoutResult) {
                    return;
                }
                LOG.fine(thread + "Connection to " + url + " failed because of IOException.", e);
            } catch (RuntimeException e) {
                // handle any runtime exceptions so that a result is still reported
                LOG.fine(thread + "Connection to " + url + " failed because of RuntimeException", e);
            } finally {
                // Runs on every path, including the suppressed early return.
                EmasUtilities.disconnect(connection);
            }
            // A RuntimeException, for example from one of the casts, is reported here as a
            // failure.
            queue.add(new ConnectionResult(url, success));
        }

        public void suppressTimeoutResult() {
            suppressTimeoutResult = true;
        }
    }

    /**
     * Immutable pair of the probed URL and whether it answered.
     */
    private static class ConnectionResult {
        private final URL url;
        private final boolean success;

        public ConnectionResult(final URL url, final boolean success) {
            this.url = url;
            this.success = success;
        }
    }
}
