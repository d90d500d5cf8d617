/*
 * Pairs a cache file name, fixed at construction, with an attribute record that only code in this
 * package can set; the base class always reports itself unverified.
 */
package se.elnolia.security.launcher.cache;

import se.elnolia.security.launcher.ApplicationFileInterface;

public class CachedFile {

	protected final String fileName;

	private ApplicationFileInterface attributes;

	public CachedFile(String cacheFileName) {
		super();
		this.fileName = cacheFileName;
	}

	public ApplicationFileInterface getAttributes() {
		return attributes;
	}

	/**
	 * Package-private, so only cache code attaches attributes; until it does, getAttributes and
	 * toString see null.
	 */
	void setAttributes(ApplicationFileInterface af) {
		this.attributes = af;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isVerified() {
		return false;
	}

	protected void readRevisionFromFile() throws CacheException {
	}

	@Override
	public String toString() {
		String cName = this.getClass().getSimpleName();
		return cName + "{" + fileName + ", " + attributes + "}";
	}

}
