/*
 * Implements every VerifyListener callback as a no-op, for verification runs that need a listener
 * but show no progress and report no failures.
 */
package se.elnolia.security.launcher.cache;

import java.io.File;
import java.net.URL;

public class StubbedVerifyListener implements VerifyListener {

	/**
	 * @see se.elnolia.security.launcher.cache.VerifyListener#verificationFailed(java.lang.String)
	 */
	public void verificationFailed(String reason) {
	}

	/**
	 * @see se.elnolia.security.launcher.cache.VerifyListener#verifying(java.net.URL,
	 *      java.io.File, int, int)
	 */
	public void verifying(URL url, File localfile, int readSoFar, int total) {
	}

	/**
	 * @see se.elnolia.security.launcher.cache.VerifyListener#cancel()
	 */
	public void cancel() 
	{
	}

	/**
	 * @see se.elnolia.security.launcher.cache.VerifyListener#isCancelled()
	 */
	public boolean isCancelled() 
	{
		// Returning false means this listener never asks a running verification to stop.
		return false;
	}

}
