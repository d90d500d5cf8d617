/*
 * Checks that a jar is signed by certificate chains that end in a trusted root, and reports
 * expired or invalid certificates to the security log. verifyJarFile streams the jar entry by
 * entry. verifyJarEntry gets each entry's signer certificates. checkCodeCerts then splits them
 * into chains at the self-signed certificates found by getCodeCertsRoots, and validateChain checks
 * the dates, the signatures and the trust of the root. verifyJarFile must run first, because it
 * sets the jar path and name that the later steps log with. The trusted roots and the last
 * validated leaf are kept in fields and reused for later entries and later jars.
 */
package se.elnolia.security.launcher.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import se.elnolia.security.launcher.LauncherException;
import se.elnolia.security.launcher.util.SecurityLogTool;
import se.elnolia.security.utils.EmLogger;

/**
 * Verifies digital certificate validity of a JarFile.
 */

public class LocalJarFileVerifier {

	private static final EmLogger LOG = EmLogger.LAUNCHER;
	/**
	 * Absolute path of the jar under verification, set by verifyJarFile and passed to the security
	 * log when a chain holds invalid certificates.
	 */
	private String jarFileWithPath;
	private String jarFileName;
	/**
	 * Leaf of the last chain that passed validateChain; entries whose leaf equals it may skip the
	 * chain check.
	 */
	private X509Certificate lastValidatedLeafCert = null;
	/**
	 * Loaded on the first validateChain call that reaches the signature checks, then reused.
	 */
	private X509Certificate[] trustedCerts = null;

	/**
	 * Validate Launcher.jar certificate
	 * 
	 * @param jarFileWithPath
	 *            the path of launcher.jar
	 */
	public void verifyLauncherCertificate(String jarFileWithPath) {
		LOG.fine("Validating local launcher.jar file");
		// The certificates come from the code source of this class, not from the file at
		// jarFileWithPath, which only names the launcher in the security log.
		CodeSource thisCodeSource = getClass()
				.getProtectionDomain().getCodeSource();
		X509Certificate x509Cert;
		Certificate[] certificates = thisCodeSource.getCertificates();
		// With no signer certificates the method returns before anything is written to the
		// security log.
		if (null == certificates) {
			return;
		}
		List<X509Certificate> expiredCerts = new ArrayList<X509Certificate>();

		for (int i = 0; i < certificates.length; i++) {
			if (certificates[i] instanceof X509Certificate) {
				x509Cert = (X509Certificate) certificates[i];
				try {
					// An invalid certificate is logged and collected, but it neither stops the
					// loop nor makes the method fail.
					x509Cert.checkValidity();
				} catch (CertificateException ce) {
					LOG
							.severe("The certificate of launcher.jar has expired, please update launcher.jar or reinstall EM.");

					LOG.severe("Certificate with SubjectDN = "
							+ x509Cert.getSubjectDN() + " is not valid, " + ce);
					expiredCerts.add(x509Cert);
				}

			} else {
				// This should not happen. All certificates expected to be
				// X509.
				LOG
						.severe("Trusted Certificate from launcher is not X509. Type= "
								+ certificates[i].getType());
			}
		}
		File launcherFile = new File(jarFileWithPath);
		if (expiredCerts.size() > 0) {
			SecurityLogTool.writeEMSecurityLog(jarFileWithPath, expiredCerts, "LOCAL", "clientLauncher", launcherFile.getName());
		
		}
		SecurityLogTool.putDataIntoList(launcherFile.getName(),"LOCAL","clientLauncher");
		LOG.fine("Validate launcher.jar file end");
	}

	/**
	 * Verify a jar file downloaded to a local file
	 * 
	 * @param localFile
	 *            the local file to verify
	 * @throws VerifyException
	 *             if file could not be verified
	 */
	void verifyJarFile(File localFile) throws VerifyException {
		LOG.info("Validating local file " + localFile);
		JarEntry je;
		// Set before reading so that checkCodeCerts and validateChain, reached through
		// verifyJarEntry, report against this jar.
		this.jarFileWithPath = localFile.getAbsolutePath();
		this.jarFileName = localFile.getName();
		FileInputStream fis = null;
		JarInputStream jarIs = null;
		int progress = 0;
		int read = 0;
		byte[] buffer = new byte[8192];
		try {
			fis = new FileInputStream(localFile);
			// With verify set to true, entry digests are checked against the signature files as
			// data is read, and a mismatch arrives as the SecurityException caught below.
			jarIs = new JarInputStream(fis, true);
			je = jarIs.getNextJarEntry();
			while (je != null) {
				// Each entry is read to its end because a JarEntry only exposes its signers after
				// its data has been fully read; progress only feeds the warning on failure.
				while ((read = jarIs.read(buffer, 0, buffer.length)) != -1) {
					progress += read;
				}
				if (!je.isDirectory()) {
					verifyJarEntry(je);
				}
				je = jarIs.getNextJarEntry();
			}
			buffer = null;
		} catch (VerifyException ve) {
			LOG.warning("Could not verify file, progress :" + progress);
			throw ve;
		} catch (IOException ie) {
			throw new VerifyException("Failed to verify ", ie);
		} catch (SecurityException se) {
			throw new VerifyException("Failed to verify ", se);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {
					LOG.severe("Failed to close fileinputstream " + localFile
							+ ioe.toString());
				} finally {
					fis = null;
				}
			}
			if (jarIs != null) {
				try {
					jarIs.close();
				} catch (IOException ioe) {
					LOG.fine("Failed to close jarinputstream " + localFile
							+ ioe.toString());
				} finally {
					jarIs = null;
				}
			}
		}
	}

	private void verifyJarEntry(JarEntry je) throws VerifyException {
		Certificate[] codeCerts = null;
		try {
			codeCerts = getCodeSigners(je);

			// Only entries under META-INF/ may lack signers, since the signature files themselves
			// are unsigned; any other unsigned entry fails the whole jar.
			if (codeCerts == null || codeCerts.length == 0) {
				if (!je.getName().startsWith("META-INF/")) {
					throw new VerifyException("Unsigned jar entry :"
							+ je.getName());
				} else {
					// ignore certificate/signature files in jar
					return;
				}
			}

			checkCodeCerts(codeCerts);
		} catch (VerifyException ve) {
			throw new VerifyException("Failed to verify entry "
					+ je.getName(), ve);
		}
	}

	private Certificate[] getCodeSigners(JarEntry je) throws VerifyException {
		// When JarEntry has getCodeSigners, it is called by reflection so that exactly one
		// signer's certificate path is returned; otherwise getCertificates may return several
		// chains one after another.
		if (isRunningJava5()) {
			LOG.finer("Java 5 detected.");
			try {
				Method getCodeSigners = je.getClass().getMethod("getCodeSigners");
				Object[] signers = (Object[]) getCodeSigners.invoke(je);
				if (signers == null || signers.length == 0) {
					return null;
				}
				// An entry with two or more signers is rejected rather than picking one.
				if (signers.length != 1) {
					throw new VerifyException("Ambigously signed entry: "
							+ je.getName());
				}
				Method getSignerCertPath = signers[0].getClass().getMethod("getSignerCertPath");
				// The path lists the signer certificate first and moves toward the root, the order
				// checkCodeCerts and validateChain expect.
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
		} else {
			return je.getCertificates();
		}
	}

	private boolean isRunningJava5() {
		try {
			// Only probes whether the method exists; the probe is repeated for each entry.
			JarEntry.class.getMethod("getCodeSigners");
			return true;
		} catch (SecurityException e) {
			LOG.fine("Cannot determine if running Java 5.");
		} catch (NoSuchMethodException e) {
			// do nothing
		}
		return false;
	}

	private void checkCodeCerts(Certificate[] codeCerts) throws VerifyException {
		boolean isContain = SecurityLogTool
				.isContainLMName(this.jarFileName);
		// Repeated work for entries of the same jar is skipped when the leaf matches the last
		// validated one and SecurityLogTool.isContainLMName accepts the jar name.
		if (lastValidatedLeafCert != null
				&& codeCerts[0].equals(lastValidatedLeafCert) && isContain) {
			return;
		}

		int rootCertsIndex[] = getCodeCertsRoots(codeCerts);

		for (int i = 0; i < rootCertsIndex.length; i++) {
			int leaf;
			// Chains are cut at root indices: the first runs from 0 to the first root, and each
			// later one runs from the index after the previous root to its own root. For [A, B,
			// R1, C, R2] the roots are 2 and 4, giving chains 0..2 and 3..4; both branches below
			// yield the index after the previous root.
			if (i == 0) {
				leaf = 0;
			} else {
				if (rootCertsIndex[i] == (rootCertsIndex[i - 1] + 1)) {
					leaf = rootCertsIndex[i];
				} else {
					leaf = rootCertsIndex[i - 1] + 1;
				}
			}
			if (lastValidatedLeafCert != null
					&& codeCerts[leaf].equals(lastValidatedLeafCert)
					&& isContain) {
				return;
			}
			// The first chain that validates ends the search; if none does, the exception below
			// rejects the entry.
			if (validateChain(codeCerts, leaf, rootCertsIndex[i])) {
				lastValidatedLeafCert = (X509Certificate) codeCerts[leaf];
				LOG.fine("Last Validated Leaf Cert set to "
						+ lastValidatedLeafCert.getSubjectDN());
				
				SecurityLogTool.putDataIntoList(this.jarFileName,"LOCAL","nodeLauncher");
				return;
			}

		}
		throw new VerifyException("Could not verify code signing certs");
	}

	private boolean validateChain(Certificate[] codeCerts, int leafindex,
			int rootindex) {  
		List<X509Certificate> expiredCerts = new ArrayList<X509Certificate>();
		// Dates are checked on every certificate in the chain; invalid ones are logged and
		// reported, but the chain can still pass.
		for (int i = leafindex; i <= rootindex; i++) {             
			X509Certificate cert = (X509Certificate) codeCerts[i];
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				LOG.warning("Certificate has expired " + cert
						+ e.toString());
				expiredCerts.add(cert);
			} catch (CertificateException e) {
				LOG.severe("Certificate not valid " + cert + e.toString());
				expiredCerts.add(cert);
			}
		}
		if (expiredCerts.size() > 0) {
			SecurityLogTool.writeEMSecurityLog(this.jarFileWithPath, expiredCerts, "LOCAL", "nodeLauncher", this.jarFileName);
		}
		// each certificate must be signed by the next, and the root by a trusted certificate
		try {
			for (int i = leafindex; i < rootindex; i++) {
				// Each certificate must verify with the public key of the next one; a failing
				// signature throws, and the chain is rejected.
				codeCerts[i].verify(codeCerts[i + 1].getPublicKey());
			}
			if (trustedCerts == null) {
				trustedCerts = new TrustedCertificateManager().getTrustedCerts();
			}
		} catch (GeneralSecurityException e) {
			LOG.severe("Could not verify the signature of a certificate " + e);
			return false;
		} catch (LauncherException e) {
			LOG.severe("No trusted certificates found. " + e.getMessage());
			return false;
		}
		// The chain passes only when its root is found among the trusted certificates.
		return JarFileVerifier.isTrusted((X509Certificate) codeCerts[rootindex], trustedCerts);
	}

	private int[] getCodeCertsRoots(Certificate[] certs)
			throws VerifyException {
		LOG.fine("Certificate chain has length " + certs.length);

		Vector<Integer> result = new Vector<Integer>(1);

		for (int i = 0; i < certs.length; i++) {
			X509Certificate cert = (X509Certificate) certs[i];

			// A certificate counts as a root when its subject and issuer names are equal, so
			// several roots mean several chains.
			if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
				LOG.fine("Added Root Code Signing CA "
						+ cert.getSubjectDN());
				result.addElement(new Integer(i));
			}
		}

		// When no root is found, every subject is logged to show what chain was received.
		if (result.size() == 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("No root certificates found among: \n");
			for (int i = 0; i < certs.length; i++) {
				sb
						.append(((X509Certificate) certs[i]).getSubjectDN())
						.append("\n");
			}
			LOG.severe(sb.toString());
			throw new VerifyException(
					"Incomplete certificate chain. No root certificate found");
		}
		int[] indexarray = new int[result.size()];
		for (int i = 0; i < indexarray.length; i++) {
			indexarray[i] = result.elementAt(i).intValue();
		}
		return indexarray;
	}
}
