/*
 * A synchronized, growable list of CachedFile entries kept in insertion order.
 */
package se.elnolia.security.launcher.cache;

import java.util.Vector;

public class CachedApplication extends Vector<CachedFile> {

	private static final long serialVersionUID = 3100014594336037656L;

}
