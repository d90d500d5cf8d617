/*
 * Records a cached JAR's product number and revision as an ApplicationFile through setAttributes,
 * together with the file's name and path. The values come either from the manifest's main
 * attributes or from the names of the two directories that enclose the file. The constructor picks
 * the source once and then logs the result, so each reader must leave attributes set whenever it
 * returns normally.
 */
package se.elnolia.security.launcher.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import se.elnolia.security.launcher.ApplicationFile;
import se.elnolia.security.utils.EmLogger;

public class CachedJarFile extends CachedFile {

	private static final EmLogger LOG = EmLogger.LAUNCHER;

	public CachedJarFile(String fileName, boolean manifestAsSource) throws CacheException {
		super(fileName);
		// True opens the file and reads its manifest; false looks only at path names and never
		// touches the file.
		if (manifestAsSource) {
			readRevisionFromFile();
		} else {
			readRevisionFromPath();
		}
		LOG.fine("Found " + getAttributes().getProductNumber() + " " + getAttributes().getRevision() + " for "
				+ fileName);
	}

	@Override
	protected void readRevisionFromFile() throws CacheException {
		File file = new File(getFileName());
		// A directory is not treated as an error: the attributes fall back to UNKNOWN and the
		// constructor still completes.
		if (file.isDirectory()) {
			setAttributes(new ApplicationFile(file.getName(), file.getPath(), "UNKNOWN", "UNKNOWN"));
			LOG.fine("readRevisionFromFile() failed - got directory, not file: " + file);
			return;
		}
		// Unlike the directory case, a missing or unreadable file gets UNKNOWN attributes and then
		// throws.
		if (!file.isFile() || !file.canRead()) {
			setAttributes(new ApplicationFile(file.getName(), file.getPath(), "UNKNOWN", "UNKNOWN"));
			LOG.warning("readRevisionFromFile() failed - Can't read file: " + file);
			throw new CacheException("Can't read jar file '" + file + "'!");
		}

		InputStream in = null;
		JarInputStream jis = null;

		try {
			in = new FileInputStream(file);
			jis = new JarInputStream(in);
			Manifest mf = jis.getManifest();

			if (mf == null) {
				throw new CacheException("No manifest found in " + file.getName());
			}

			Attributes mainattributes = mf.getMainAttributes();
			// Specification-Version supplies the product number and Implementation-Version the
			// revision; if either is absent a CacheException is thrown.
			String productNumber = mainattributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
			String revision = mainattributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);

			if (revision == null) {
				throw new CacheException("No revision info found in manifest of " + file.getName());
			}
			if (productNumber == null) {
				throw new CacheException("No product number found in manifest of " + file.getName());
			}

			setAttributes(new ApplicationFile(file.getName(), file.getPath(), productNumber, revision));
			LOG.fine("Found " + getAttributes().getProductNumber() + " " + getAttributes().getRevision() + " in "
					+ file.getName());

		} catch (IOException ioe) {
			throw new CacheException("Failed to get read versionfile " + file.getName(), ioe);
		} finally {
			if (jis != null) {
				try {
					jis.close();
				} catch (IOException ioe) {
					LOG.warning("Failed to close jarinputstream for " + file.getName());
				} finally {
					jis = null;
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					LOG.warning("Failed to close inpustream for " + file.getName());
				} catch (NullPointerException ioe) {
					// Some JVMs throw a NullPointerException here.
					LOG.fine("Triggered bug in jvm for " + file.getName());
				} finally {
					in = null;
				}
			}
		}
	}

	protected void readRevisionFromPath() throws CacheException {
		String productNumber = "UNKNOWN";
		String revision = "UNKNOWN";

		File jarFile = new File(getFileName());

		// Expects a product/revision/file.jar layout, so cache/ABC/R1A/app.jar yields product ABC
		// and revision R1A; with fewer than two parent directories, such as a bare app.jar or
		// R1A/app.jar, both values stay UNKNOWN.
		File revDir = jarFile.getParentFile();
		if (revDir != null) {
			File prodDir = revDir.getParentFile();
			if (prodDir != null) {
				productNumber = prodDir.getName();
				revision = revDir.getName();
			}
		}

		setAttributes(new ApplicationFile(jarFile.getName(), jarFile.getPath(), productNumber, revision));
	}
}
