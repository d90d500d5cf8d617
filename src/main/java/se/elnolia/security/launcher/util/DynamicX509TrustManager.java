package se.elnolia.security.launcher.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.management.InstanceNotFoundException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.utils.EmLogger;

/**
 * 
 * Implements the {@link X509TrustManager} interface and delegates
 * the calls to a default {@link X509TrustManager}. Replaces the
 * underlying delegate when the user has chosen to trust a new
 * certificate for this session.
 * 
 */
public class DynamicX509TrustManager implements X509TrustManager {
    private static EmLogger LOG = EmLogger.LAUNCHER;

    private final String NC_TRUST_ANCHOR_PATH;
    private static final String NC_TRUST_ANCHOR_PROP = "se.elnolia.security.launcher.node_credential_trust_anchor";

    private X509TrustManager trustManager;
    private List<Certificate> tempTrustedCerts;
    private List<Certificate> notTrustedCerts;

    private static DynamicX509TrustManager instance;

    //Private constructor, singleton
    private DynamicX509TrustManager() throws NoSuchAlgorithmException, InstanceNotFoundException,
                           KeyStoreException, CertificateException {

        //Ensure that the property manager is initialized
        PropertyManager properties = PropertyManager.getInstance(getClass().getClassLoader());

        //Load the path to the NC trust anchor from the property
        NC_TRUST_ANCHOR_PATH = properties.getString(NC_TRUST_ANCHOR_PROP, true);

        if (NC_TRUST_ANCHOR_PATH == null) {
            LOG.warning("se.elnolia.security.launcher.node_credential_trust_anchor property not found." +
                        "\nCertificate validation for nodes with 'Node Credentials' certificate will not be possible.");
        }

        tempTrustedCerts = Collections.synchronizedList(new ArrayList<Certificate>(7));
        notTrustedCerts = Collections.synchronizedList(new ArrayList<Certificate>(7));

        loadTrustStore();
    }

    public static synchronized DynamicX509TrustManager getInstance()
                                         throws InstanceNotFoundException,
                                         NoSuchAlgorithmException, KeyStoreException,
                                         CertificateException {
        if (instance == null) {
            instance = new DynamicX509TrustManager();
        }
        return instance;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String auth) throws CertificateException {
        trustManager.checkClientTrusted(cert, auth);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String auth) throws CertificateException {
        try {
            trustManager.checkServerTrusted(cert, auth);
        } catch (CertificateException e) {
            LOG.finer("Got a CertificateException for certificate: " + cert[0].toString());
            if (notTrustedCerts.contains(cert[0])) {
                //Throw exception again, don't bother user
                throw e;
            }
            if (askUserForTrust(cert)) {
                tempTrustedCerts.add(cert[0]);
                //Reload the truststore so that it includes the newly trusted certificate
                try {
                    loadTrustStore();
                } catch (Exception e1) {
                    LOG.warning("The truststore could not be reloaded. " +
                                "The TrustStore might have to be reloaded before " +
                                "trusted connections will work again.", e1);
                }
            } else {
                notTrustedCerts.add(cert[0]);
                throw(e);
            }
        }
    }

    /**
     * Show a message to the user, asking if a certificate should be trusted.
     * A trusted certificate is only trusted for the duration of this session.
     * @param chain The certificate chain to show to the user
     * @return True if the certificate should be trusted, else false
     */
    private boolean askUserForTrust(X509Certificate[] chain) {

        final int width = 500;
        StringBuilder infoText = new StringBuilder(1024);

        infoText.append("<html><body style='width:").append(width).append("px'>");
        infoText.append("The certificate on the server could not be validated, ");
        infoText.append("it is not issued by a trusted party.<br></br><br></br>");
        infoText.append("If it is normally not a problem to connect towards this NE, this could be ");
        infoText.append("a sign that someone is impersonating the NE ");
        infoText.append("or is monitoring your network connection.<br></br>");
        infoText.append("In order to permanately trust a certificate ");
        infoText.append("it could be added to the folder below:<br></br>");
        infoText.append(NC_TRUST_ANCHOR_PATH).append("<br></br>");
        infoText.append("Note: certificate format Acme supported include JKS,PEM,DER,CRT,CERT,CER<br></br><br></br>");
        infoText.append("The server presented the following certificate chain:<br></br>");
        infoText.append("</html>");

        StringBuilder certText = new StringBuilder(768);

        for (int i = 0; i < chain.length; i++) {
            certText.append(certToString(chain[i]));
            //We want a line break between the certificates in the text, but not at the end
            if (i + 1  != chain.length) {
                certText.append("\n");
            }
        }

        final String finalText =
            "<html><b>Do you want to connect anyway and trust this certificate?</b>" +
            "<br></br>Your choice will be saved for the duration of this session.</html>";

        //Create the text area that will show the certificate text
        JTextArea textArea = new JTextArea(certText.toString());
        JScrollPane scrollPane = new JScrollPane(textArea);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        if (chain.length == 1) {
            //One cert - allocate 130px in height for the scroll pane
            scrollPane.setPreferredSize(new Dimension(width, 130));
        } else {
            //Several certs - allocate 250px in height for the scroll pane
            scrollPane.setPreferredSize(new Dimension(width, 250));
        }

        //Create a box layout to put the parts of the JPane within
        JPanel contents = new JPanel();
        JLabel infoLabel = new JLabel(infoText.toString());
        JLabel finalLabel = new JLabel(finalText);
        contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));

        //Ensure left alignment
        infoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        finalLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        //Add the three bits
        contents.add(infoLabel);
        contents.add(Box.createRigidArea(new Dimension(0, 7)));
        contents.add(scrollPane);
        contents.add(Box.createRigidArea(new Dimension(0, 7)));
        contents.add(finalLabel);
        contents.add(Box.createRigidArea(new Dimension(0, 7)));

        //This is the value we want to fill
        final int[] choice = new int[1];

        //Show the message, with Yes/No buttons
        //Run directly if already in the EDT
        LOG.info("Event Dispatch Thread : " + EventQueue.isDispatchThread());
        if (EventQueue.isDispatchThread()) {
            Object[] options = { UIManager.getString("OptionPane.yesButtonText"),
            UIManager.getString("OptionPane.noButtonText") };
            choice[0] = JOptionPane.showOptionDialog(null, contents, "Certificate Validation Error",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    options, options[1]);
        } else {
            try {
                //If not in EDT - run in EDT
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                            Object[] options = { UIManager.getString("OptionPane.yesButtonText"),
                                    UIManager.getString("OptionPane.noButtonText") };
                                    choice[0] = JOptionPane.showOptionDialog(null, contents, "Certificate Validation Error",
                                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                                    options, options[1]);
                    }
                });
            } catch (InterruptedException e1) {
                LOG.warning("Showing certificate error message failed, certificate will not be trusted.");
                return false;
            } catch (InvocationTargetException e1) {
                LOG.warning("Showing certificate error message failed, certificate will not be trusted.");
                return false;
            }
        }

        return (choice[0] == JOptionPane.YES_OPTION);
    }

    /**
     * Generate a string from certificate data for user interaction purposes
     * @param cert The certificate to generate the string from
     * @return The string representation of the certificate
     */
    private String certToString(X509Certificate cert) {
        StringBuilder builder = new StringBuilder(768);
        builder.append("Issued by: ").append(cert.getIssuerX500Principal().toString()).append("\n");
        builder.append("Issued to: ").append(cert.getSubjectDN().toString()).append("\n");
        builder.append("Valid from ").append(cert.getNotBefore()).append(" until ").append(cert.getNotAfter());
        builder.append("\n");
        builder.append("Serial nr: ").append(cert.getSerialNumber()).append("\n");
        builder.append("Signature algorithm: ").append(cert.getSigAlgName()).append("\n");

        try {
            builder.append("Fingerprint (MD5): ").append(bytesToHex(MessageDigest.getInstance("MD5").digest(cert.getEncoded()))).append("\n");
        } catch (CertificateEncodingException ex) {
            builder.append("Fingerprint (MD5): <could not be computed>\n");
        } catch (NoSuchAlgorithmException ex) {
            builder.append("Fingerprint (MD5): <could not be computed>\n");
        }

        try {
            builder.append("Fingerprint (SHA-1): ").append(bytesToHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()))).append("\n");
        } catch (CertificateEncodingException ex) {
            builder.append("Fingerprint (SHA-1): <could not be computed>\n");
        } catch (NoSuchAlgorithmException ex) {
            builder.append("Fingerprint (SHA-1): <could not be computed>\n");
        }

        return builder.toString();
    }

    private static String bytesToHex(byte[] bytesInput) {
        final String hexSymbols = "0123456789ABCDEF";
        final char[] hexDigits = hexSymbols.toCharArray();
        final char[] hexChars = new char[bytesInput.length * 2];
        for (int i = 0; i < bytesInput.length; i++) {
            int unsigned = bytesInput[i] & 0xFF;

            hexChars[i * 2] = hexDigits[unsigned >>> 4];
            hexChars[i * 2 + 1] = hexDigits[unsigned & 0xF];
        }

        return new String(hexChars);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    private void loadTrustStore()
            throws NoSuchAlgorithmException, InstanceNotFoundException,
            KeyStoreException, CertificateException {

        LOG.finer("Loading truststore sources...");

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trustStore = KeyStore.getInstance("jks");

        // Initializing keystore
        try { trustStore.load(null, null); } catch (IOException e) { LOG.severe("KeyStore could not be initialized."); }

        loadNCTrustStore(trustStore);
        loadVCTrustStore(trustStore);
        loadTempTrustStore(trustStore);

        // Checking if loaded
        if (trustStore.size() > 0) {
            trustManagerFactory.init(trustStore);
        } else {
            LOG.warning("No node credential trust anchors loaded. Certificate validation for nodes with 'Node Credentials' certificate will not be possible.");
        }

        //Store the default X509 trust manager
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        for (TrustManager t : trustManagers) {
            if (t instanceof X509TrustManager) {
                trustManager = (X509TrustManager) t;
                break;
            }
        }
        if (trustManager == null) {
            throw new InstanceNotFoundException();
        }
    }

    /**
     * Loads certificates into the provided truststore from the temporary
     * trusted memory storage.
     * @param trustStore The KeyStore to load the certificates into
     */
    private void loadTempTrustStore(KeyStore trustStore) {
        LOG.finer("Attempting to load temporarily trusted certificates (" + tempTrustedCerts.size() + ").");
        synchronized (tempTrustedCerts) {
            for (Certificate c : tempTrustedCerts) {
                try {
                    trustStore.setCertificateEntry("Temp_Trusted_Cert_" + UUID.randomUUID(), c);
                } catch (KeyStoreException e) {
                    LOG.warning("A temporarily trusted certificate could not be added to the TrustStore: " + c.toString());
                }
            }
        }
    }

    /**
     * Loads Node Credentials certificates into the provided truststore.
     * @param ncTrustStore The KeyStore to load the certificates into
     */
    private void loadNCTrustStore(KeyStore ncTrustStore) {
        boolean failed = false;
        LOG.fine("Attempting to load Node Credentials trust anchor from: " + NC_TRUST_ANCHOR_PATH);

        if (NC_TRUST_ANCHOR_PATH != null) {
            File trustAnchorPath = new File(NC_TRUST_ANCHOR_PATH);

            //Check for a directory - if it is a single file then load that directly
            if (trustAnchorPath.isDirectory()) {
                //Loop through that directory for JKS, PEM, DER, CRT, CER and CERT files
                //and load them
                File[] files = trustAnchorPath.listFiles();
                for (File file : files) {
                    if (file.isFile() && file.getName().toUpperCase().matches(".*\\.JKS|.*\\.PEM|.*\\.DER|.*\\.CRT|.*\\.CER|.*\\.CERT")) {
                        loadCertificateIntoStore(ncTrustStore, file.getAbsolutePath());
                    }
                }
                if (files.length == 0) {
                    failed = true;
                }
            } else if (trustAnchorPath.isFile()) {
                loadCertificateIntoStore(ncTrustStore, NC_TRUST_ANCHOR_PATH);
            } else {
                LOG.warning("'" + NC_TRUST_ANCHOR_PATH + "' neither points to a file or a directory.");
                failed = true;
            }

        } else {
            LOG.warning("se.elnolia.security.launcher.node_credential_trust_anchor property not found." +
                    "\nCertificate validation for nodes with 'Node Credentials' certificate will not be possible.");
        }
        if (failed) {
            LOG.warning("No certificates loaded. Certificate validation for Node Credentials will not be possible.");
        }
    }


    /**
     * Loads Vendor Credentials certificate into the provided truststore.
     * @param vcTrustStore The KeyStore to load the certificate into
     */
    private void loadVCTrustStore(KeyStore vcTrustStore) {
        LOG.fine("Attempting to load Vendor Credentials trust anchor.");
        try {
            InputStream inputStream = DownloadManager.class.getResourceAsStream("VC_Root_CA_A1.pem");
            CertificateFactory factory = CertificateFactory.getInstance("X.509");

            while ( inputStream.available() > 0 ) {
                Certificate cert = factory.generateCertificate(inputStream);
                vcTrustStore.setCertificateEntry("VENDOR_CREDENTIAL_" + UUID.randomUUID(), cert);
                }
        } catch (Exception e) {
            LOG.warning("Truststore for VC certificate could not be initialized.\n" +
                        "Certificate validation for nodes using 'Vendor Credentials' certificate will not be possible.", e);
            }
    }

    /**
     * Loads the given certificate or JKS file into the provided trustStore
     * @param trustStore The KeyStore to load the certificates into
     * @param trustAnchorPath The path to the certificate(s)
     */
    private void loadCertificateIntoStore(KeyStore trustStore, String trustAnchorPath) {
        LOG.fine("Attempting to load: " + trustAnchorPath);
        try {
            try {
                trustStore.size();
            } catch (KeyStoreException e1) {
                trustStore.load(null, null);
            }
            if (trustAnchorPath.toUpperCase().matches(".*\\.JKS$")) {
                //Load directly with the jks loader
                loadCertificatesFromJKSStream(trustStore, new FileInputStream(trustAnchorPath), null);

            } else {

                BufferedInputStream bufferedStream = new BufferedInputStream(
                        new FileInputStream(trustAnchorPath));
                CertificateFactory factory = CertificateFactory.getInstance("X.509");

                while ( bufferedStream.available() > 0 ) {
                    Certificate cert = factory.generateCertificate(bufferedStream);
                    trustStore.setCertificateEntry("NODE_CREDENTIAL_" + UUID.randomUUID(), cert);
                }

            }
        } catch (Exception e) {
            LOG.warning(new StringBuilder()
                    .append("The certificate '")
                    .append(trustAnchorPath)
                    .append("' could not be added to the TrustStore.")
                    .append("Certificate validation for nodes using this certificate will not be possible.").toString(), e);
        }
    }

    /**
     * Loads the given JKS file into the provided KeyStore *trustStore*
     * @param trustStore The KeyStore to load the certificates into
     * @param stream The stream of the JKS file
     * @param pass The password of the JKS file, may be null
     */
    private void loadCertificatesFromJKSStream(KeyStore trustStore, InputStream stream, char[] pass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        //Initialize keystore if needed
        try {
            trustStore.size();
        } catch (KeyStoreException e1) {
            trustStore.load(null, null);
        }

        //Load and iterate construct the keystore
        KeyStore tmpStore = KeyStore.getInstance("JKS");
        tmpStore.load(stream, pass);

        Enumeration<String> aliases = tmpStore.aliases();
        while(aliases.hasMoreElements()) {
            String alias = aliases.nextElement();

            //If cert chain : Get every certificate in the chain and add the certificates to the truststore
            Certificate[] certs = tmpStore.getCertificateChain(alias);
            if (certs != null) {
                for (Certificate cert : certs) {
                    trustStore.setCertificateEntry(alias, cert);
                }
            //If single cert add that certificate to the truststore
            } else {
                Certificate cert = tmpStore.getCertificate(alias);
                if (cert != null)
                    trustStore.setCertificateEntry(alias, cert);
            }
        }
    }
}
