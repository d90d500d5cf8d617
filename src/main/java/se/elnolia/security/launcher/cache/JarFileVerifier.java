/*
 * Checks a downloaded JAR in two stages. First, every per-entry manifest section must name an
 * entry that exists in the file. Second, every entry outside META-INF/ must be signed by a chain
 * that validates and whose self-signed root is vouched for by one of the trusted certificates.
 * verifyJarFile drives this, calling hasMissingEntries and then verifyJarEntry for each entry,
 * which goes through getCodeSigners and checkCodeCerts into validateChain and isTrusted, with
 * progress and failures reported to the VerifyListener. Instance fields carry state between these
 * calls and across files, so setJarFileName should come before verifyJarFile, and one instance
 * should verify one file at a time.
 */
package se.elnolia.security.launcher.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import se.elnolia.security.launcher.util.SecurityLogTool;
import se.elnolia.security.utils.EmLogger;

public class JarFileVerifier {
	private static final EmLogger LOG = EmLogger.LAUNCHER;

	/**
	 * isTrusted skips null elements; an empty array fails the first non-directory entry that is
	 * checked.
	 */
	private X509Certificate[] trustedCerts = null;

	/**
	 * Holds the leaf of the last chain that validated. It is kept across entries and across
	 * verifyJarFile calls, so checkCodeCerts can skip re-validating the same signer, but only when
	 * isContainLMName holds for jarFileName.
	 */
	private X509Certificate lastValidatedLeafCert = null;

	private VerifyListener listener;

	/**
	 * Set by verifyJarFile and passed, with jarFileName, to SecurityLogTool when validateChain
	 * finds certificates outside their validity period.
	 */
	private String jarFileWithPath;
	
	private String jarFileName;

	JarFileVerifier(X509Certificate[] trustedCerts, VerifyListener verifyListener) {
		this.trustedCerts = trustedCerts;
		this.listener = verifyListener;
	}

	/**
	 * Verifies that every entry of the JAR file is signed by a trusted
	 * certificate chain.
	 *
	 * @param tempfile The JAR file
	 * @param url url of remote file
	 *
	 * @throws VerifyException if something illegal is detected
	 */
	void verifyJarFile(File tempfile, URL url) throws VerifyException {

		LOG.info("Validating file " + tempfile);

		jarFileWithPath = tempfile.getAbsolutePath();
		FileInputStream fis = null;
		JarInputStream jarIs = null;
		int progress = 0;
		int read = 0;
		byte[] buffer = new byte[8192];

		try {
			// check that every manifest entry exists in the jar file
			JarFile jarFile = new JarFile(tempfile);
			boolean tampered;
			try {
				tampered = hasMissingEntries(jarFile);
			} finally {
				jarFile.close();
			}
			// A missing entry fails the file before any signature is checked; a JAR with no
			// manifest goes to the IOException handler below instead.
			if (tampered) {
				listener.verificationFailed(url.getFile());
				throw new VerifyException("Failed to verify " + url + ". Jarfile has been tampered with");
			}
			fis = new FileInputStream(tempfile);
			// Passing true makes the stream verify digests as entries are read, so a mismatch
			// surfaces as a SecurityException and is reported as a failure.
			jarIs = new JarInputStream(fis, true);
			JarEntry je;
			// progress counts the uncompressed entry bytes read so far, and progress plus the
			// bytes still available is the estimated total; for example, 4000 read with 6000 left
			// reports 4000 of 10000.
			listener.verifying(url, tempfile, progress, fis.available());
			// If the listener reports cancellation, the loop ends and the method returns without
			// throwing.
			for (je = jarIs.getNextJarEntry(); je != null && !listener.isCancelled(); je = jarIs.getNextJarEntry()) {
				// the entry must be read fully before its signers are known
				while ((read = jarIs.read(buffer, 0, buffer.length)) != -1) {
					progress += read;
				}
				// Directory entries are read but never checked for signers.
				if (!je.isDirectory()) {
					verifyJarEntry(je);
					listener.verifying(url, tempfile, progress, progress + fis.available());
				}
			}
			buffer = null;
		} catch (VerifyException ve) {
			LOG.warning("Could not verify file: " + url);
			throw ve;
		} catch (SecurityException se) {
			listener.verificationFailed("SecurityException " + url.getFile());
			throw new VerifyException("Failed to verify " + url, se);
		} catch (IOException ie) {
			listener.verificationFailed("IOException " + url.getFile());
			throw new VerifyException("Failed to verify " + url, ie);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {
					LOG.severe("Failed to close fileinputstream " + tempfile + ioe.toString());
				} finally {
					fis = null;
				}
			}
			if (jarIs != null) {
				try {
					jarIs.close();
				} catch (IOException ioe) {
					LOG.fine("Failed to close jarinputstream " + tempfile + ioe.toString());
				} finally {
					jarIs = null;
				}
			}
		}
	}

	private void verifyJarEntry(JarEntry je) throws VerifyException {
		Certificate[] codeCerts = null;

		// This is checked per entry, so a JAR holding only directory entries passes even without
		// any trusted certificates.
		if (0 == trustedCerts.length) {
			LOG.warning("Verification of jar file failed because no trusted certificate was found. Is launcher.jar signed?");
			listener.verificationFailed("No trusted certificate");
			throw new VerifyException("No trusted certificate was found to verify entry " + je.getName());
		}
		try {
			codeCerts = getCodeSigners(je);
			if (codeCerts == null || codeCerts.length == 0) {
				// entries under META-INF/ may be unsigned
				if (!je.getName().startsWith("META-INF/")) {
					listener.verificationFailed("Unsigned jar file");
					throw new VerifyException("Unsigned jar entry :" + je.getName());
				}
			} else {
				checkCodeCerts(codeCerts);
			}
		} catch (VerifyException ve) {
			listener.verificationFailed("failed to verify");
			throw new VerifyException("Failed to verify entry " + je.getName(), ve);
		}
	}

	private Certificate[] getCodeSigners(JarEntry je) throws VerifyException {
		// getCodeSigners is called reflectively so the class still runs where JarEntry lacks it.
		// There, the getCertificates fallback returns the certificates of all signers in one
		// array, which is why checkCodeCerts handles several roots.
		if (isRunningJava5()) {
			LOG.finer("Java 5 detected.");
			try {
				// reflective call of je.getCodeSigners()
				Method getCodeSigners = je.getClass().getMethod("getCodeSigners");
				Object[] signers = (Object[]) getCodeSigners.invoke(je);
				if (signers == null || signers.length == 0) {
					return null;
				}
				// Only one signer is accepted on this path; its CertPath lists certificates leaf
				// first, which gives checkCodeCerts a single chain.
				if (signers.length != 1) {
					throw new VerifyException("Ambigously signed entry: " + je.getName());
				}
				// reflective call of getSignerCertPath() on the signer
				Method getSignerCertPath = signers[0].getClass().getMethod("getSignerCertPath");
				CertPath certPath = (CertPath) getSignerCertPath.invoke(signers[0]);
				List<? extends Certificate> certs = certPath.getCertificates();
				Certificate[] codeCerts = new Certificate[certs.size()];
				certs.toArray(codeCerts);
				return codeCerts;
			} catch (SecurityException e) {
				throw new VerifyException("Unable to perform verification", e);
			} catch (NoSuchMethodException e) {
				throw new VerifyException("Unable to perform verification", e);
			} catch (IllegalArgumentException e) {
				throw new VerifyException("Unable to perform verification", e);
			} catch (IllegalAccessException e) {
				throw new VerifyException("Unable to perform verification", e);
			} catch (InvocationTargetException e) {
				throw new VerifyException("Unable to perform verification, InvocationTargetException:", e.getCause());
			}
		}
		return je.getCertificates();
	}

	/**
	 * Tests whether the method exists rather than reading the JVM version, and answers false when
	 * a security manager blocks the lookup.
	 */
	private boolean isRunningJava5() {
		try {
			JarEntry.class.getMethod("getCodeSigners");
			return true;
		} catch (SecurityException e) {
			LOG.fine("Cannot determine if running Java 5.");
		} catch (NoSuchMethodException e) {
			/* If we get here then we are not running Java5 */
		}
		return false;
	}

	private void checkCodeCerts(Certificate[] codeCerts) throws VerifyException {
    // Computed once per call; both shortcuts below apply only when it is true.
    boolean isContainLM = SecurityLogTool.isContainLMName(jarFileName);
		//check same jar file with same leaf certificate
		if (lastValidatedLeafCert != null && codeCerts[0].equals(lastValidatedLeafCert) && isContainLM) {
			return;
		}
		// Each root index ends one chain, and the next chain starts right after the previous root.
		// Roots at [2, 3, 6] give chains 0..2, 3..3 (a lone self-signed certificate) and 4..6.
		int[] rootCertsIndex = getCodeCertsRoots(codeCerts);
		for (int i = 0; i < rootCertsIndex.length; i++) {
			int leaf;
			if (i == 0) {
				leaf = 0;
			} else if (rootCertsIndex[i] == rootCertsIndex[i - 1] + 1) {
				leaf = rootCertsIndex[i];
			} else {
				leaf = rootCertsIndex[i - 1] + 1;
			}
			//check same jar file with same leaf certificate
			if (lastValidatedLeafCert != null && codeCerts[leaf].equals(lastValidatedLeafCert) && isContainLM) {
				return;
			}
			// validate chain of certs
			if (validateChain(codeCerts, leaf, rootCertsIndex[i]) && isTrusted((X509Certificate) codeCerts[rootCertsIndex[i]], trustedCerts)) {
        // remember validated certs
        lastValidatedLeafCert = (X509Certificate) codeCerts[leaf];
        LOG.fine("Last Validated Leaf Cert set to " + lastValidatedLeafCert.getSubjectDN());

        //check for put jar info into List
        SecurityLogTool.putDataIntoList(jarFileName, "DOWNLOAD", "nodeLauncher");
				return;
			}
		}
		// Reached when no chain both validates and has a trusted root.
		throw new VerifyException("Could not verify code signing certs");
	}

	/*
	 * Validate the signer certificates, i.e. 1. Log certificates that have expired
	 * or are not valid. 2. Check that the signature of each certificate can be
	 * verified with the public key of its issuer.
	 */
	private boolean validateChain(Certificate[] codeCerts, int leafindex, int rootindex) {
		List<X509Certificate> expiredCerts = new ArrayList<X509Certificate>();
		// check for expired certificates
		for (int i = leafindex; i <= rootindex; i++) {
			X509Certificate cert = (X509Certificate) codeCerts[i];
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				LOG.warning("Certificate has expired " + cert + e.toString());
         expiredCerts.add(cert);
			} catch (CertificateException e) {
				LOG.severe("Certificate not valid " + cert + e.toString());
        expiredCerts.add(cert);
			}
		}
    if(expiredCerts.size() > 0){
       SecurityLogTool.writeEMSecurityLog(jarFileWithPath, expiredCerts, "DOWNLOAD", "nodeLauncher", jarFileName);
    }
		// Verify the signature of each certificate
		for (int i = leafindex; i <= rootindex; i++) {
			X509Certificate cert = (X509Certificate) codeCerts[i];
			try {
				// Each certificate must verify with the next one's public key; the root at
				// rootindex verifies with its own key, as a self-signed certificate does.
				if (i + 1 <= rootindex) {
					cert.verify(codeCerts[i + 1].getPublicKey());
				} else {
					cert.verify(codeCerts[i].getPublicKey());
				}
			} catch (CertificateException e) {
				LOG.severe("Certificate not valid " + cert + e.toString());
				return false;
			} catch (GeneralSecurityException e) {
				StringBuffer sb = new StringBuffer();
				sb.append("Could not verify signature of certificate ");
				sb.append(((X509Certificate) codeCerts[i]).getSubjectDN()).append("\n");
				sb.append("Certificate chain consists of: \n");
				for (int j = leafindex; j < rootindex; j++) {
					sb.append(((X509Certificate) codeCerts[j]).getSubjectDN());
					sb.append("\n");
				}
				LOG.severe(sb.toString() + e.toString());
				return false;
			}

		}
		return true;
	}

	// Find root certs (i.e. self signed) index
	private int[] getCodeCertsRoots(Certificate[] certs) throws VerifyException {
		LOG.fine("Certificate chain has length " + certs.length);
		Vector<Integer> result = new Vector<Integer>(1);
		for (int i = 0; i < certs.length; i++) {
			X509Certificate cert = (X509Certificate) certs[i];
			// Self-signed here means only that the subject DN equals the issuer DN; validateChain
			// checks the signature later. Indices come out ascending, which the chain splitting in
			// checkCodeCerts relies on.
			if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
				LOG.fine("Added Root Code Signing CA " + cert.getSubjectDN() + ", index :" + i);
				result.addElement(new Integer(i));
			}
		}
		if (result.size() == 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("No root certificates found among: \n");
			for (int i = 0; i < certs.length; i++)
				sb.append(((X509Certificate) certs[i]).getSubjectDN()).append("\n");
			LOG.severe(sb.toString());
			// A chain with no self-signed certificate cannot be anchored, so the entry fails.
			throw new VerifyException("Incomplete certificate chain. No root certificate found");
		}
		int[] indexarray = new int[result.size()];
		for (int i = 0; i < indexarray.length; i++) {
			indexarray[i] = result.elementAt(i).intValue();
		}
		return indexarray;
	}

	/*
	 * Check that this root code signer is signed by one of the trusted code
	 * signing CAs
	 */
	static boolean isTrusted(X509Certificate cert, X509Certificate[] trustedCerts) {

		for (int i = 0; i < trustedCerts.length; i++) {
			// Because the root passed in is self-signed, a trusted certificate matches only if its
			// subject DN equals the root's own DN and its public key verifies the root's
			// signature; a failed signature check moves on to the next candidate.
			if (null != trustedCerts[i] && cert.getIssuerDN().equals(trustedCerts[i].getSubjectDN())) {
				try {
					cert.verify(trustedCerts[i].getPublicKey());
					return true;
				} catch (GeneralSecurityException e) {
					LOG.severe("Failed to verify signature of " + cert.getSubjectDN());
				}
			}
		}
		return false;
	}



	/**
	 * Only per-entry manifest sections are compared, not the main attributes, and the scan stops
	 * at the first name that has no matching entry.
	 */
	private boolean hasMissingEntries(JarFile jarFile) throws IOException {
		boolean missingEntry = false;

		// get all manifest entries from MANIFEST.MF file
		Manifest mf = jarFile.getManifest();
		if (mf == null) {
			throw new IOException("No manifest found for: " + jarFile.getName());
		}

		// get all entries from manifest
		Set<Map.Entry<String, Attributes>> entries = mf.getEntries().entrySet();

		// for each element in manifest
		Iterator<Map.Entry<String, Attributes>> itr = entries.iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Attributes> me = itr.next();
			String name = me.getKey();
			// if entry does not exists in subject file
			if (jarFile.getEntry(name) == null) {
				missingEntry = true;
				LOG.severe(jarFile.getName() + " has been tampered with." + " File " + name + " is missing.");
				break;
			}
		}
		return missingEntry;
	}

  /**
   * checkCodeCerts and validateChain pass this value to SecurityLogTool, and verifyJarFile never
   * sets it, so callers must set it first.
   */
  public void setJarFileName(String jarFileName) {
    this.jarFileName = jarFileName;
  }
}
