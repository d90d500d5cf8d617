/*
 * Turns a set of found LAX files into LaxFile objects and works out where the launcher jar must be
 * installed. parseLaxFiles parses each file, reports its old and new class path, keeps the ones
 * that parsed and collects their distinct install roots. It then appends the launcher's
 * product/revision directory to each root. That directory comes from the cached attributes of the
 * running launcher jar, with placeholder values allowed only when the design flag is set. The
 * getters return the live sets, so they hold results only after parseLaxFiles has run.
 */
package se.elnolia.security.empatcher;

import java.io.File;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.cache.CachedFile;
import se.elnolia.security.launcher.cache.CachedJarFile;
import se.elnolia.security.launcher.util.LauncherTool;

public class LaxFileParser {
	
	static final String INDENT_SINGLE = "   ";
	static final String INDENT_DOUBLE = "      ";
	static final String INDENT_TRIPPLE = "         ";
	
	private static final String LAX_CLASS_PATH_KEY = "lax.class.path";						
	private final CommandLineParameters clp;
	/**
	 * Sorted set of File objects to parse.
	 */
	private final SortedSet foundLaxFiles;
	/**
	 * Holds only files that parsed and reported without error.
	 */
	private SortedSet laxFiles = new TreeSet();
	/**
	 * Root plus product/revision Strings, as consumed by JarFileWriter.writeLaunchers.
	 */
	private final SortedSet dirsToWriteLauncherTo = new TreeSet();

	/**
	 * Usage:<br/>
	 * LaxFileParser laxFileParser = new LaxFileParser( clp, set_of_files_to_parse );<br/>
	 * String report = laxFileParser.parseLaxFiles();<br/>
	 */
	public LaxFileParser( CommandLineParameters clp, SortedSet foundLaxFiles ) throws CacheException{	
		this.clp = clp;
		this.foundLaxFiles = foundLaxFiles;
	}
	
	
	/**
	 * @return String containing info about modification process.
	 */
	public String parseLaxFiles(){
		MsgBuffer report = new MsgBuffer();
		report.setIndent(INDENT_SINGLE);
		
		MsgBuffer errorReport = new MsgBuffer();
		errorReport.setIndent(INDENT_DOUBLE);
		
		// used for building all directories in which the launcher should be stored
		SortedSet laxRootInstallDirs = new TreeSet();
		
		// parse all lax-files
		for( Iterator files = foundLaxFiles.iterator(); files.hasNext(); ){
			File file = (File)files.next();
			report.nl().print("File " + file.getName() + " :");
			report.nl("");
			LaxFile laxFile = null;
			try {
				// The launcher path is looked up again for each file. A CacheException from it
				// lands in the catch, which logs the message and skips the file.
				laxFile = new LaxFile( clp, file, getLauncherPath() );
				laxFile.parse();
				report.append( getModificationInfo(laxFile) );
			} catch (Exception e) {
				// Errors are buffered separately and appended after all per-file details.
				errorReport.nl().print(e.getMessage());
				continue;
			}
			// if successful remember the file and its install dir
			laxFiles.add(laxFile);
			// Files sharing an install root add it once, because the set drops duplicates.
			laxRootInstallDirs.add( laxFile.getLaxRootInstallDir() );
		}
		
		report.append( errorReport );
		buildLauncherPaths( laxRootInstallDirs );
		
		StringBuffer sb = new StringBuffer();
		sb.append("New launcher directorie(s): ");
		sb.append( dirsToWriteLauncherTo.toString() );
		
		report.nl().print(sb.toString());
		
		return report.toString();
	}
	
	public SortedSet getLaxFiles(){
		return laxFiles;
	}
	
	public SortedSet getDirsToWriteLauncherTo(){
		return dirsToWriteLauncherTo;
	}
	
	private MsgBuffer getModificationInfo(LaxFile laxFile) throws Exception{
		MsgBuffer detailsReport = new MsgBuffer();
		detailsReport.setIndent(INDENT_DOUBLE);	
		
		StringBuffer oldLauncherLaxClassPath = new StringBuffer();
		oldLauncherLaxClassPath.append(LAX_CLASS_PATH_KEY);
		oldLauncherLaxClassPath.append("=");
		// When the key is absent this prints "lax.class.path=null".
		oldLauncherLaxClassPath.append( laxFile.getProperty(LAX_CLASS_PATH_KEY) );

		String newLauncherPath = laxFile.getNewLauncherLaxClassPath();
		
		detailsReport.nl().print("Old : " + oldLauncherLaxClassPath.toString());
		detailsReport.nl().print("New : " + newLauncherPath);
		detailsReport.nl("");
		
		return detailsReport;
	}
	
	/**
	 * Example: root ".." with separator "/" and placeholder values gives "../CXC0000000/R0A". A
	 * root whose lookup throws is skipped.
	 */
	private void buildLauncherPaths( SortedSet laxRootInstallDirs ){
		
		for( Iterator launcherDirs = laxRootInstallDirs.iterator(); launcherDirs.hasNext(); ){
			StringBuffer sb = new StringBuffer();
			sb.append( launcherDirs.next() );			
			sb.append( File.separator );
			try {
				sb.append( getLauncherPath() );
			} catch (CacheException e) {
				continue;
			}
			dirsToWriteLauncherTo.add( sb.toString() );
		}		
	}
	
	private String getLauncherPath() throws CacheException{
		StringBuffer sb = new StringBuffer();
		
		String productNumber;
		String revision;
		try {
			CachedFile cachedFile = getCachedFileForExecutingLauncher();
			productNumber = cachedFile.getAttributes().getProductNumber();
			revision = cachedFile.getAttributes().getRevision();
		}
		catch( CacheException e ) {			
			// Without the design flag the lookup failure propagates; with it, fixed placeholder
			// values are used.
			if ( ! clp.isDesignSet() ) {
				throw (e);
			}
			productNumber = "CXC0000000";
			revision = "R0A";
		}
		
		sb.append(productNumber);
		sb.append(File.separator);
		sb.append(revision);
		return sb.toString();
	}
	
	
	
	private CachedFile getCachedFileForExecutingLauncher() throws CacheException {
		String launcherFileNameWithPath = LauncherTool.getCurrentLauncherPath();
		
		CachedJarFile thisLauncherFile = new CachedJarFile( launcherFileNameWithPath, true );
		
		return thisLauncherFile;		
	}
	
	
}
