package se.elnolia.security.launcher.cache;

import java.io.File;
import java.net.URL;

/**
 * Interface used by applications interested in receiving information from a Verifier instance.
 */
public interface VerifyListener {

	/**
	 * Called when a file fails verification.
	 * 
	 * @param reason
	 *            describes the file that failed validation
	 * @see se.elnolia.security.launcher.cache.VerifyException
	 */
	void verificationFailed(String reason);

	/**
	 * Called when a file is about to be verified.
	 * 
	 * @param url
	 *            The URL
	 * @param localfile The local file
	 * @param readSoFar
	 *            number of bytes read so far
	 * @param total
	 *            total number of bytes in file
	 */
	void verifying(URL url, File localfile, int readSoFar, int total);

	/**
	 * This method is called when the user requests to cancel the update
	 */
	void cancel();

	/**
	 * This method will return true if the user requested to cancel the update
	 * 
	 * @return true if the user requested to cancel the update
	 */
	boolean isCancelled();

}
