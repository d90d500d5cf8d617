/*
 * Wraps one LAX launcher configuration file and produces a patched copy of it. parse loads the
 * file as Properties and reads the install root, which getNewLauncherLaxClassPath combines with
 * the launcher's product/revision directory into a new class path line. modifyFile writes a
 * timestamped copy to a .EmPatch.tmp file, replacing the class path and main class lines and
 * copying every other line verbatim. The original file is left alone; the copy is exposed through
 * getNewFile. Instances are ordered by original path so they can live in a TreeSet.
 */
package se.elnolia.security.empatcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;

import se.elnolia.security.launcher.cache.CacheException;

public class LaxFile implements Comparable{
	
	private static final String LAX_MAIN_METHOD_CLASS_KEY = "lax.main.class";
	/**
	 * A whole line written in place of any main-class line.
	 */
	private static final String LAX_MAIN_CLASS_PROPERTY = LAX_MAIN_METHOD_CLASS_KEY+"=se.elnolia.security.starter.Starter";
	private static final String LAX_CLASS_PATH_KEY = "lax.class.path";
	private static final String LAX_ROOT_INSTALL_DIR = "lax.root.install.dir";		
	private static final String FILE_CANNOT_BE_PARSED = "File cannot be parsed.";	
	
	private final File originalLaxFile;
	private File newLaxFile;
	/**
	 * Relative launcher directory, e.g. "CXC0000000/R0A" on a platform with "/" as separator.
	 */
	private final String cxcAndRevDirForLauncher;
	
	private Properties properties = new Properties();	
	private String laxRootInstallDir = null;

	
	/**
	 * Call<br/>
	 * LaxFile laxFile = new LaxFile( clp, file, launcherCxcAndRevDir );<br/>
	 * laxFile.parse();<br/>
	 * <br/>
	 * before using the other methods.
	 */
	LaxFile( CommandLineParameters clp, File laxFile, String launcherCxcAndRevDir){
		this.originalLaxFile = laxFile;
		this.cxcAndRevDirForLauncher = launcherCxcAndRevDir;
	}
	
	/**
	 * For Comparable interface
	 */
	public int compareTo(Object o) {
		// Two instances for the same path compare equal, so a sorted set keeps only one of them.
		return originalLaxFile.compareTo( ((LaxFile)o).originalLaxFile );
	}
	
	/**
	 * EmPatcher is considered "fail fast" so this method might throw an Exception.
	 */
	public void parse() throws Exception{
		
		try (FileInputStream fis = new FileInputStream(originalLaxFile)) {
			properties.load(fis);			
		} catch (IOException e) {
			throw new Exception(FILE_CANNOT_BE_PARSED, e);
		}
		// Falls back to ".." when the file has no install root key.
		laxRootInstallDir = properties.getProperty( LAX_ROOT_INSTALL_DIR, ".." );
	}
	
	
	public String getLaxRootInstallDir(){
		return laxRootInstallDir;
	}
	
	/**
	 * Example: with root ".." and directory "CXC0000000/R0A" on a system using "/" and ":", the
	 * result is "lax.class.path=../CXC0000000/R0A/launcher.jar:lax.jar".
	 */
	public String getNewLauncherLaxClassPath() throws CacheException{
		StringBuffer sb = new StringBuffer();
		
		sb.append(LAX_CLASS_PATH_KEY);
		sb.append("=");
		sb.append(getLaxRootInstallDir());
		sb.append(File.separator);
		sb.append(cxcAndRevDirForLauncher);
		sb.append(File.separator);
		sb.append("launcher.jar");
		sb.append( System.getProperty("path.separator") );
		sb.append("lax.jar");

		return sb.toString();		
	}
	
	public String getProperty( String key ){
		return properties.getProperty(key);
	}
	
	/**
	 * Returns null on success and an error text on failure. newLaxFile is set only on success, so
	 * getNewFile stays null after a failed attempt.
	 */
	public String modifyFile(){
		File newFile = null;
		BufferedReader in = null;
		BufferedWriter out = null;
		
		try {
			newFile = getNewFileFor( originalLaxFile );
			out = new BufferedWriter(new FileWriter( newFile ));
			out.write(getModificationInfo());
			out.newLine();
			out.newLine();
			
			in = new BufferedReader( new FileReader( originalLaxFile ) );
			String line = "";			
			
	        while( (line = in.readLine() ) != null ){
                String trimmed = line.trim();
                // Matches by prefix of the trimmed line, and every matching line is replaced.
                if( trimmed.startsWith( LAX_CLASS_PATH_KEY ) ){
                	// On Windows backslashes are doubled, because the properties format reads a
                	// single backslash as an escape.
                	String path = this.convertToPathToWrite(getNewLauncherLaxClassPath());
                	out.write( path );
                } else if( trimmed.startsWith( LAX_MAIN_METHOD_CLASS_KEY ) ){
                	out.write( LAX_MAIN_CLASS_PROPERTY );
                } else {
                	out.write(line);
                } 
                out.newLine();
            }
	        	       						            		
            // Closing here flushes the writer so write errors reach the catch, and the nulling
            // stops the finally block from closing twice.
            in.close(); in = null;
            out.close(); out = null;
		} catch (Exception e) {
			return "   Failed modifying '" + originalLaxFile + "': " + e;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ioe) {}
			if (out != null)
				try {
					out.close();
				} catch (IOException ioe) {}
		}
		this.newLaxFile = newFile;
		
		return null;
	}
	
	
	public File getOriginalFile(){
		return originalLaxFile;
	}
	
	public File getNewFile(){
		return newLaxFile;
	}
	
	private String getModificationInfo(){
		StringBuffer sb = new StringBuffer();
		sb.append("# This file has been modified by EmPatcher, ");
		Calendar now = Calendar.getInstance();
		// Day name, date, then a 12-hour time with AM/PM marker and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz");		
		
		sb.append( formatter.format(now.getTime() ) );
		return sb.toString();
	}
	
	private File getNewFileFor( File oldFile){
		return new File( oldFile.toString() + ".EmPatch.tmp" );
	}
	
	static File getBakFileFor( File oldFile){
		return new File( oldFile.toString() + ".EmPatch.bak" );
	}	

	/**
	 * Each backslash comes back as its own token and gets a second one appended, e.g.
	 * "..\CXC\R0A\launcher.jar;lax.jar" becomes "..\\CXC\\R0A\\launcher.jar;lax.jar". Other
	 * platforms get the path unchanged.
	 */
	private String convertToPathToWrite( String path ){
		String convertedPath = path;
		
		// check if current plattform is windows
		if( File.separatorChar == '\\' ){ // if platform is widows
			
			// now double backslash
			StringTokenizer tok = new StringTokenizer(path, "\\", true);
			
			StringBuffer buf = new StringBuffer();
			
			while( tok.hasMoreTokens() ){
				String aToken = tok.nextToken();
				buf.append( aToken );
				if( aToken.equalsIgnoreCase("\\") ){
					buf.append( "\\" );
				}
			}
			convertedPath = buf.toString();
		}
		return convertedPath;
	}
}
