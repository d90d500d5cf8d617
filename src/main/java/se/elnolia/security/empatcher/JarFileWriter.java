/*
 * Copies the jar that holds this class into cache directories as launcher.jar and checks each copy
 * against the source. At construction the jar path is resolved from this class's own resource URL
 * and its MD5 is computed once; both fields are read by every later write. writeLaunchers turns
 * each directory name into a target file and hands it to writeLauncher. writeLauncher copies to a
 * .EmPatcher.new temp file, compares its MD5 with the source, moves the current launcher.jar aside
 * and renames the temp file into place. Problems are gathered in MsgBuffer logs and returned as
 * text, while exceptions are thrown only by writeLauncher.
 */
package se.elnolia.security.empatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.SortedSet;

import se.elnolia.security.launcher.cache.CacheAccessException;
import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.cache.VerifyException;
import se.elnolia.security.launcher.util.EmasUtilities;

public class JarFileWriter {

	private static final Class THIS_CLASS = JarFileWriter.class;
	/**
	 * Resolved per instance when the object is built; null when the jar cannot be located, which
	 * makes writeLaunchers report an internal error instead of copying.
	 */
	private final String LAUNCHER_JAR_SOURCE = findLauncherJarFile();
	/**
	 * Must stay after LAUNCHER_JAR_SOURCE because field initializers run in textual order; null
	 * when the source is missing or could not be hashed.
	 */
	private final String LAUNCHER_JAR_MD5SUM = LAUNCHER_JAR_SOURCE == null ? null : getMd5sum( new File(LAUNCHER_JAR_SOURCE) );
	
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the source jar, or null under the same
	 * conditions as the field.
	 */
	String getNewMd5sum(){
		return LAUNCHER_JAR_MD5SUM;
	}	

	/**
	 * Elements must be directory path Strings, because they are cast. An exception for one
	 * directory is logged with its stack trace and the loop moves on, so the remaining directories
	 * are still written. Only the returned text shows whether any copy failed.
	 */
	public String writeLaunchers( SortedSet dirsToWriteLauncherTo ){
		MsgBuffer problemLog = new MsgBuffer();
		problemLog.setIndent(LaxFileParser.INDENT_DOUBLE);		
		if( LAUNCHER_JAR_SOURCE == null ){
			problemLog.nl().print("INTERNAL ERROR! Could not find launcher.jar to copy into cache!");
			return problemLog.toString();
		}
		
		for( Iterator iterator = dirsToWriteLauncherTo.iterator(); iterator.hasNext(); ){
			String directory = null;
			try {
				directory = (String)iterator.next();
				// hack due hiding of backslash
				
				
				if( File.separatorChar == '\\' ){ // if platform is widows					
					// On Windows, square brackets and double quotes are stripped and forward
					// slashes become backslashes, e.g. "[C:/app/CXC/R0A]" becomes
					// "C:\app\CXC\R0A".
					directory = directory.replaceAll("\\]", "");
					directory = directory.replaceAll("\\[", "");
					directory = directory.replace('/', '\\');
					directory = directory.replaceAll("\"", "");
				}
				
				
				File toFile = new File(directory, "launcher.jar");
				MsgBuffer buf = writeLauncher( toFile );
				problemLog.append( buf );
			} catch (Exception except) {
				problemLog.nl().print("Failed to copy launcher.jar to cache dir '" + directory + File.separator + "launcher.jar" + "'!");
				problemLog.nl().print("   " + except.toString());
				except.printStackTrace();
			}
		}	
		
		return problemLog.toString();
	}	
	
	
	/**
	 * Expects File elements rather than Strings and does no MD5 check. A failed mkdirs or a
	 * missing temp file returns at once, so later directories are not processed.
	 */
	public String old_writeLaunchers( SortedSet dirsToWriteLauncherTo ){
		MsgBuffer problemLog = new MsgBuffer();
		problemLog.setIndent(LaxFileParser.INDENT_DOUBLE);		
		if( LAUNCHER_JAR_SOURCE == null ){
			problemLog.nl().print("INTERNAL ERROR! Could not find launcher.jar to copy into cache!");
			return problemLog.toString();
		}
		
		File fromFile = new File(LAUNCHER_JAR_SOURCE);
		for( Iterator iterator = dirsToWriteLauncherTo.iterator(); iterator.hasNext(); ){
			Object objDir = null;
			try {
				objDir = iterator.next();
				
				File toDir = (File)objDir;
				File toFile = new File(toDir, "launcher.jar");
				// Temp and backup names sit beside the target, e.g. launcher.jar.EmPatcher.new and
				// launcher.jar.EmPatcher.bak.
				File newFile = new File( toFile.toString() + ".EmPatcher.new" );
				File bakFile = new File( toFile.toString() + ".EmPatcher.bak" );
	
				if( !toDir.isDirectory() ){
					if( !toDir.mkdirs() ){
						problemLog.nl().print("ERROR! Failed to create dir '" + toDir + "'!");
						return problemLog.toString();
					}
				}
				
				// copy to tmp file
				MsgBuffer copyProblems = Java14FileCopy.copy(fromFile, newFile);
				problemLog.append( copyProblems );
				
				if( !newFile.exists() ){
					problemLog.nl().print("ERROR! Failed to create file '" + newFile + "'!");
					return problemLog.toString();
				}
				
				// rename old to bak
				if( !bakFile.exists() ) 
					toFile.renameTo(bakFile);
				else 
					toFile.delete();
		
				// rename tmp to old
				if( !toFile.exists() ){
					newFile.renameTo(toFile);
				} else {
					problemLog.nl().print("Failed to remove old file " + toFile );
					newFile.deleteOnExit();
					newFile.delete();
					return problemLog.toString();
				}
			} catch (Exception ex) {
				problemLog.nl().print("Failed to copy launcher.jar to cache dir '" + objDir + "'!");
				problemLog.nl().print("   " + ex.toString());
			} 
		}	
		
		return problemLog.toString();
	}

	public MsgBuffer writeLauncher( File toFile )throws VerifyException, CacheException, IOException{
		MsgBuffer problemLog = new MsgBuffer();
		problemLog.setIndent(LaxFileParser.INDENT_DOUBLE);		
		
 		File fromFile = new File(LAUNCHER_JAR_SOURCE);
		File newFile = new File( toFile.toString() + ".EmPatcher.new" );
		File bakFile = new File( toFile.toString() + ".EmPatcher.bak" );


		// Records the current step so the wrapped exception names it. For example, a failed rename
		// yields "Renaming the tempfile launcher.jar.EmPatcher.new to launcher.jar failed.\n".
		// Failures before the rename carry an empty action and read just " failed.\n".
		String action = "";
		String message = "";
		
		try {

			// mkdirs returns true only if it created a directory, which later triggers the chmod
			// of new directories. It returns false when the directory already exists, hence the
			// separate isDirectory check.
			boolean created = toFile.getParentFile().mkdirs();
			
			if( !toFile.getParentFile().isDirectory() ){
				problemLog.nl().print("Failed creating directory " + toFile.getParentFile());
				return problemLog;
			}
			
			// copy to tmp file
			MsgBuffer copyProblems = Java14FileCopy.copy(fromFile, newFile);
			problemLog.append( copyProblems );

			// sanity
			if( !newFile.isFile() ){
				problemLog.nl().print("Failed temp file " + newFile );
				return problemLog;
			}			
			
			// check md5sums
			String newMd5sum = getMd5sum(newFile);
			// A null digest or a null source digest never matches, so the temp file is removed and
			// nothing is replaced.
			if( newMd5sum == null || !newMd5sum.equals( LAUNCHER_JAR_MD5SUM ) ){
				problemLog.nl().print("ERROR! md5sums differ between source file and target file!");
				problemLog.nl().print("   Source : " + LAUNCHER_JAR_MD5SUM + " - " + LAUNCHER_JAR_SOURCE );
				problemLog.nl().print("   Target : " + newMd5sum + " - " + newFile );
				// deleteOnExit is a fallback in case the immediate delete fails.
				newFile.deleteOnExit();
				newFile.delete();
				return problemLog;
			}
			
			// calculate executable permissions
			if( created ){
				// Only for freshly created directories: opens up the temp file's parent and
				// grandparent, the revision and product directories when targets come from
				// LaxFileParser.
				chmodCreated(newFile);
			}
			
			// rename old to bak
			if( !bakFile.exists() ) 
				renameFile(toFile, bakFile);
			else 
				toFile.delete();
	
			// rename tmp to old
			if( !toFile.exists() ){
				// Reached only when the old launcher.jar is gone. On the first run it was moved to
				// .bak; when a .bak already exists the old file is deleted, so the earliest backup
				// is kept.
				action = "Renaming the tempfile " + newFile.getName() + " to " + toFile.getName();
				if ( ! renameFile(newFile, toFile) ) {
					message = action + " failed.";
					// This CacheException is caught by the generic handler below, which removes
					// the temp file and wraps it in another CacheException.
					throw new CacheException(message);
				}
				
				// calculate read permissions
				action = "Setting read permission on " + toFile.getAbsolutePath();
				chmodFileForReading(toFile);
				
			} else {
				// The old launcher.jar could be neither renamed nor deleted, so the temp file is
				// discarded and the target is left unchanged.
				problemLog.nl().print("Failed to remove old file " + toFile );
				newFile.deleteOnExit();
				newFile.delete();
				return problemLog;
			}
			
		} catch(VerifyException ve){
			// VerifyException keeps its own type for callers. Every other exception, including
			// IOException and the CacheException thrown above, is rethrown wrapped in a
			// CacheException.
			deleteFileIfPossible(newFile);
			message = action + " failed.\n"; 
			throw new VerifyException(message, ve);
		}
		catch (Exception e) {
			deleteFileIfPossible(newFile);
			message = action + " failed.\n"; 
			throw new CacheException(message, e);
		} 

		return problemLog;
	}
		
	
	/*
	 * Return true if the file was successfully renamed. 
	 */
	private boolean renameFile( File fileToRename, File newFile ) {
		/* On Windows; some within the Jvm may still hold the file, locking 
		 * it on the file system
		 * The mitigation is to retry the rename up to 20 times, 50 ms apart,
		 * for about 1 second in total.
		 */
		for ( int i = 0; i < 20; i++ ) {
			// Between failed attempts a garbage collection is requested, so unreferenced streams
			// still holding the file can be collected. An interrupt during the sleep is ignored
			// and retrying goes on.
			if ( fileToRename.renameTo(newFile) )
				return true;
			else {
				System.gc();
				try {
					Thread.sleep( 50L );
				}
				catch ( InterruptedException ie ){
				}
			}
		}
		return false;
	}
	
	/**
	 * Does nothing on Windows; otherwise starts "chmod 775" on the file's grandparent and parent
	 * directories, in that order.
	 */
	private void chmodCreated( File file ) throws CacheAccessException {
		if ( ! EmasUtilities.runningOnWindows() ) {
			Runtime rt = Runtime.getRuntime();
			String parent = file.getParentFile().toString();
			String grandParent = file.getParentFile().getParentFile().toString();
			try {
				rt.exec(new String[] { "chmod", "775", grandParent });
				rt.exec(new String[] { "chmod", "775", parent });
			}
			catch( Exception exc ) {
				String message = "Could not do 'chmod 775' on " + parent + " or on " + grandParent + ". ";
				// A failure to start either chmod surfaces as CacheAccessException naming both
				// directories.
				throw new CacheAccessException(message, exc);
			}
		}
	}


	
	/**
	 * Starts "chmod a+r" on the installed launcher.jar so all users can read it; skipped on
	 * Windows.
	 */
	private void chmodFileForReading( File file ) throws Exception {
		if ( EmasUtilities.runningOnWindows() )
			return;

		Runtime rt = Runtime.getRuntime(); 
		String absoluteFileName = file.toString();
		rt.exec(new String[] { "chmod", "a+r", absoluteFileName });
	}

	
	/**
	 * Accepts null and ignores any exception, because it runs inside error handlers that are
	 * already rethrowing.
	 */
	private void deleteFileIfPossible( File file ) {
		if ( file != null ) {
			try {
				file.delete();
			}
			catch ( Exception exc ) {
				// no action; just don't crash the applicatoin
			}
		}
	}

	/**
	 * The system property switches the lookup to a properties resource. Otherwise the class's own
	 * .class path is used, e.g. "se/elnolia/security/empatcher/JarFileWriter.class".
	 */
	private static String selectIdentifyingResource() {
		if ( Boolean.getBoolean("se.elnolia.security.empatcher.executed.from.debugger") ) {
			return "se/elnolia/security/empatcher/empatcher.properties";
		}
		else {
			String fullClassName = THIS_CLASS.getName();
			fullClassName = fullClassName.replace('.', '/');
			fullClassName = fullClassName + ".class"; 
			return fullClassName;
		}
	}

	
	/**
	 * A class inside a jar yields a URL like
	 * "jar:file:/opt/x/launcher.jar!/se/.../JarFileWriter.class". URL.getPath drops "jar:",
	 * URI.getPath drops "file:" and decodes escapes such as %20, and the text before "!/" gives
	 * "/opt/x/launcher.jar". A resource outside a jar has no "!/", so substring throws
	 * StringIndexOutOfBoundsException, which is not an IOException and leaves the constructor.
	 */
	private static String findLauncherJarFile() {
		try{
		ClassLoader cl = THIS_CLASS.getClassLoader();
		// A null loader means the bootstrap loader, so the system loader is used instead.
		if( cl == null ){
			cl = ClassLoader.getSystemClassLoader();
		}
		String identifyingResource = selectIdentifyingResource();
		URL classFileUrl = cl.getResource( identifyingResource );
		if ( classFileUrl == null )
			throw new FileNotFoundException( "Unable to find jar file from which em_patcher was executed" );

		URI uriWithoutJarScheme = null;
		
		try {
			uriWithoutJarScheme = new URI( classFileUrl.getPath() );
		}
		catch( URISyntaxException ex ){
			throw new FileNotFoundException( "Unable to find jar file from which demobem was executed" );
		}
		

		String urlWithoutScheme = uriWithoutJarScheme.getPath();
		int endIndex = urlWithoutScheme.indexOf("!/");
		return urlWithoutScheme.substring(0, endIndex);
		} catch (IOException ioExcep){
			// Only IOException, including FileNotFoundException, is turned into a printed message
			// and a null result.
			System.out.print("\n      ERROR! Can't find source launcher.jar!");
			System.out.print("\n         " + ioExcep.toString());
			return null;
		}
		
	}	


	/**
	 * Reads the file in 1024-byte blocks and formats each digest byte as two hex digits. Adding
	 * 0x100 forces three digits, and substring(1) drops the leading 1: byte 0x0a gives 266, then
	 * "10a", then "0a". Any failure prints a message and returns null.
	 */
	private static String getMd5sum( File file ){
		try {
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
			FileInputStream fistream = new FileInputStream( file );
			
			byte[] dataByteArray = new byte[1024];
			int nreadVal = 0;
			while( (nreadVal = fistream.read(dataByteArray)) != -1 ){
				mDigest.update(dataByteArray, 0, nreadVal);
			}
			fistream.close();
			
			byte[] mDigestBytes = mDigest.digest();
			StringBuffer sBuffer = new StringBuffer("");
			
			for(int i=0; i<mDigestBytes.length; i++){
				sBuffer.append(
						Integer.toString( ( mDigestBytes[i] & 0xff ) + 0x100, 16).substring(1)
				);
			}
			return sBuffer.toString();

		} catch (Exception ex){
			System.out.print("\n      ERROR! Can't caluculate MD5SUM for source launcher.jar!");
			System.out.print("\n         " + ex.toString());
			
			return null;
		}
	}
}
