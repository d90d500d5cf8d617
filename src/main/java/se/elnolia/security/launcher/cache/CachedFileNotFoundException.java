/*
 * Signals a cached file that cannot be found; each constructor hands its arguments unchanged to
 * CacheException, optionally with an EProps and a cause.
 */
package se.elnolia.security.launcher.cache;

import se.elnolia.security.launcher.eprops.EProps;

public class CachedFileNotFoundException extends CacheException {

	private static final long serialVersionUID = 2011045484075665777L;

	public CachedFileNotFoundException(String message, EProps props, Throwable t) {
		super(message, props, t);
	}

	public CachedFileNotFoundException(EProps props, Throwable t) {
		super(props, t);
	}

	public CachedFileNotFoundException(String message) {
		super(message);
	}
}
