package se.elnolia.security.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.management.InstanceNotFoundException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import se.elnolia.security.launcher.testmode.TmProperty;
import se.elnolia.security.utils.EmLogger;

public class EmasUtilities {

    private static EmLogger LOG = EmLogger.LAUNCHER;

    /**
     * Must stay below LOG: static fields initialise in order and the constructor logs through LOG,
     * so moving this line up would leave LOG null when it is needed.
     */
    private static final EmasUtilities instance = new EmasUtilities();

    private SSLContext sslContext = null;

    /**
     * Constructor.
     */
    private EmasUtilities() {
        //Setup the SSLContext
        try {
            sslContext = createSSLContext();
        } catch (Exception e) {
            // The failure is only logged; sslContext then stays null and the non-test HTTPS branch
            // has no socket factory to hand out.
            LOG.severe("Couldn't prepare the SSLContext", e);
        }
    }

    private SSLContext createSSLContext() throws KeyStoreException, NoSuchAlgorithmException,
                        CertificateException, IOException, KeyManagementException, InstanceNotFoundException {

        TrustManager[] trustManagers = { DynamicX509TrustManager.getInstance() };

        // Create SSLContext to set it in connection
        SSLContext context = SSLContext.getInstance("TLS");

        String javaVer = System.getProperty("java.version");
        //Force TLSv1 on Java versions lower than 1.7
        if (javaVer.compareTo("1.7.") < 0) {
            // This is a JVM-wide system property, so it affects every later HTTPS connection, not
            // only this context.
            System.setProperty("https.protocols", "TLSv1");
        }
        context.init(null, trustManagers, new SecureRandom());

        return context;
    }

    /**
     * Enables certificate validation for when connecting to NEs.
     * @param urlConnection The connection on which to use
     * certificate validation.
     */
    public void enableNECertificateValidation(URLConnection urlConnection) {

        // Non-HTTPS connections are returned untouched.
        if (urlConnection instanceof HttpsURLConnection) {
            if (TmProperty.TEST_MODE.isSet()) {
                LOG.info("TEST_MODE is set, not using production TrustStore");
                //Bypass the hostname verifier
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } else {
                //Only enable when connecting to a https address
                LOG.finest("Enabling certificate validation for: " + urlConnection.getURL().toExternalForm());
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
        }
    }

    private static final String WINDOWS_SEPARATOR = "\\";
    private static final String FILE_SEPARATOR = "file.separator";

    /**
     * Check if Launcher is running on Windows environment
     * @return boolean,
     *         TRUE if Launcher is running on Windows environment.
     *         FALSE if Launcher is running on non-Windows environment.
     */
    public static boolean runningOnWindows() {
        String fileSeparator = System.getProperty(FILE_SEPARATOR);
        return WINDOWS_SEPARATOR.equals(fileSeparator);
    }

    /**
     * Returns the EmasUtilities
     * @return EmasUtilities
     */
    public static EmasUtilities getInstance() {
        return instance;
    }

    /**
     * Opens an InputStream with the given URL
     * @param url The URL to open
     * @return InputStream
     * @throws IOException
     */
    public InputStream getInputStreamByUrl(URL url) throws IOException {
        InputStream inputStream = null;
        // Only "https", in any letter case, takes this path; every other protocol opens without
        // the socket factory set.
        if (url.getProtocol().equalsIgnoreCase("https")) {
            URLConnection httpsConnection = url.openConnection();
            //Enable certificate check
            getInstance().enableNECertificateValidation(httpsConnection);
            // This connects. The caller owns the returned stream and must close it.
            inputStream = httpsConnection.getInputStream();
        } else {
            inputStream = url.openStream();
        }
        return inputStream;
    }

    /**
     * Closes the given InputStream
     * @param inputStream The stream to close, may be null
     */
    public static void closeInputStream(InputStream inputStream) {
        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // A close failure is logged, not rethrown, so callers cannot tell that the close
                // failed.
                LOG.severe("Could not close file.\n" + e.toString());
            }
        }
    }

    /**
     * Closes the given URLConnection
     * @param urlConnection The connection to close, may be null
     */
    public static void disconnect(URLConnection urlConnection) {
        if (null == urlConnection) {
            return;
        }
        // Connections that are not HTTP, such as file or jar, are left as they are.
        if(urlConnection instanceof HttpURLConnection)
            ((HttpURLConnection) urlConnection).disconnect();
    }
}
