/*
 * verify returns nothing, so a failure is read back through getFailureReason.
 */
package se.elnolia.security.launcher.cache;

public interface FileVerifier {

	void verify(CachedFile cachedFile);

	String getFailureReason();
}
