/*
 * Records certificate warnings for JAR files in a size-rotated log under a Logs folder in the
 * user's home directory, and keeps an in-memory list of JARs already seen. writeEMSecurityLog
 * takes a launcher or a load-module path. Each path checks jarFilesList and calls writeWarningInfo
 * only when no matching entry exists. The log methods never add to the list themselves; only
 * putDataIntoList and parseLauncherData do. writeWarningInfo holds a file lock on a separate lock
 * file so that other processes cannot interleave, rotates the log above 2 MiB, and appends one
 * entry built by createEntryByCertificate. transmitLauncherData and parseLauncherData carry
 * launcher entries between processes as a string.
 */
package se.elnolia.security.launcher.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import se.elnolia.security.launcher.Launcher;
import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.cache.CachedJarFile;
import se.elnolia.security.utils.EmLogger;

public class SecurityLogTool {
	private static final EmLogger LOG = EmLogger.LAUNCHER;
	
	/**
	 * Set once by setIpAddress and printed as the node address in every entry.
	 */
	private static String ipAddress = "";
	/**
	 * Rebuilt at the start of every writeWarningInfo call. handleLogFile relies on it having been
	 * set first to find the folder of the rotated file.
	 */
	private static String certificateExpiredLogDir = "";
	
	//store the data of the used Loadmodule JAR and the launcher JAR 
	public static List<LoadmoduleData> jarFilesList = new  ArrayList<LoadmoduleData>();
	public static final String VALIDATE_SCENARIO_LOCAL = "LOCAL"; //the validation of the certificate failed at the local
	public static final String VALIDATE_SCENARIO_DOWNLOAD = "DOWNLOAD"; //the validation of the certificate failed when download the JAR  
	public static final String CLIENT_LAUNCHER = "clientLauncher";
	public static final String NODE_LAUNCHER = "nodeLauncher";
	
	/**
	 * Read only by getLauncherTypeInTrustedCertificate, together with isUpdateLauncher.
	 */
	public static boolean isUseClientLauncher = false;
	public static boolean isUpdateLauncher = false;
	/**The Windows and Linux line break symbol */
    private static final String LINE_BREAK = "\r\n";
	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes. A log longer than this is rotated before the next entry
	 * is appended.
	 */
	private static final long FILE_SIZE_MAX = 2*1024*1024;
	/**
	 * Name of the active log; the rotated copy uses the same name ending in 0.
	 */
	private static final String SECURITY_LOG_ONE = "EM Security log1";
	/**This index means sign certificate orderly. */
	private static final int SIGN_CERTIFICATE_INDEX = 0;
	/**
	 * A JAR with exactly this name follows the launcher rules, deduplicated by scenario and
	 * launcher type. Every other JAR follows the load-module rules, deduplicated by name.
	 */
	private static final String LAUNCHER_JAR_NAME = "launcher.jar";
	
	/**
	 * Appends one warning entry for the JAR and its certificates. The method is synchronized on
	 * the class so threads in this JVM take turns. The FileChannel lock covers the size check, the
	 * rotation and the write against other processes. Every exception is logged and swallowed, so
	 * callers never see a failure.
	 */
	public static synchronized void writeWarningInfo(String jarFileWithPath, List<X509Certificate> expiredCerts, String jarFileName) {
		StringBuffer sb = new StringBuffer();
    	sb.append(System.getProperty("user.home"));
    	sb.append(System.getProperty("file.separator"));
    	sb.append("Ericsson");
    	sb.append(System.getProperty("file.separator"));
    	sb.append("Logs");
    	sb.append(System.getProperty("file.separator"));
    	certificateExpiredLogDir = sb.toString();
    	
    	File emSecurityLog1 = new File(certificateExpiredLogDir + SECURITY_LOG_ONE);
    	
    	// Built from the directory path alone, so the lock file is a file named .lock inside the
    	// Logs directory.
    	File lockFile = new File(sb.toString() + ".lock");
    
    	BufferedWriter bw = null;
    	FileLock lock = null;
    	FileChannel channel = null;
    	FileOutputStream fo = null;
    	try {  	    
    	    File dirFile = emSecurityLog1.getParentFile();  
    	    // Creates the folder, the log and the lock file on first use. A false result from
    	    // mkdirs or createNewFile only skips the info message.
    	    if (!dirFile.exists()) {
    	    	if (dirFile.mkdirs()) {
    	    		LOG.info("Logs directory create success");
    	    	}
    	    }
    	    if (!emSecurityLog1.exists()) {
    	    	if (emSecurityLog1.createNewFile()) {
    	    		LOG.info("EM Security log create success");
    	    	}
    	    }
    	    if (!lockFile.exists()) {
    	    	if (lockFile.createNewFile()) {
    	    		LOG.info("EM lock file create success");
    	    		//make the file hidden
    	    		if (LauncherTool.runningOnWindows()) {
    	    		    LOG.info("attrib +H \"" + lockFile.getAbsolutePath() + "\"");
    	    		    // Runtime.exec starts the attrib command without waiting for it, so the
    	    		    // hidden flag may be applied after the lock below is taken.
    	    		    Runtime.getRuntime().exec("attrib +H \"" + lockFile.getAbsolutePath()+"\"");
    	    		}
    	    	}    	    	
    	    }
    	    //lock SecurityLog1 through the lock file
    	    fo  = new FileOutputStream(lockFile,true);
    	    channel =   fo.getChannel();
    	    // Blocks until no other process holds the lock. Opening the stream in append mode
    	    // leaves the lock file's content untouched.
    	    lock = channel.lock();    	    
    	    
    	    LOG.info("current file size : "+ emSecurityLog1.length());
    	    //If the file SecurityLog1 size is bigger than 2M, it should be renamed to be SecurityLog0;
    	    //Then create a new file SecurityLog1
    	    if (emSecurityLog1.length() > FILE_SIZE_MAX) {
    	    	// Rotation runs under the lock, so two processes cannot both rename the same file.
    	    	handleLogFile(emSecurityLog1);
    	    }
    	    
    		// Opened after any rotation so the entry lands in the current log, and in append mode
    		// so earlier entries stay.
    		bw = new BufferedWriter (new FileWriter(emSecurityLog1, true));
    		StringBuffer content = createEntryByCertificate(jarFileWithPath, expiredCerts, jarFileName);
			bw.write(content.toString());
			bw.flush();
    	} catch (IOException e) {
    		LOG.severe("have IOException : "+ e);
    	} catch (Exception e) {
    		LOG.severe("have Exception : " + e);
    	}finally {
    		// Each resource closes in its own try, so a failure closing one still lets the rest
    		// close; the flush above has already written the entry.
    		try {
    			if (null != lock) {
    				lock.release();
    			}    			
    		} catch (IOException e) {
    			LOG.severe("have IOException when lock release  : "+ e);
    		}
    		try {
    			if (null != channel) {
    				channel.close();
    			}  			
    		} catch (IOException e) {
    			LOG.severe("have IOException when channel close : "+ e);
    		}
    		try {
    			if (null != fo) {
    				fo.close();
    			}    			
    		} catch (IOException e) {
    			LOG.severe("have IOException when fileOutputStream close : "+ e);
    		}
    		try {
    			if (null != bw) {
    				bw.close();
    			}    			
    		} catch (IOException e) {
    			LOG.severe("have IOException when bufferedWriter close : "+ e);
    		}

    	}		
	}
	
	public static void setIpAddress(String ip) {
		// Only the first non-empty value is kept. An empty argument leaves the field unset, so a
		// later call can still fill it.
		if("".equals(ipAddress)) {
			ipAddress = ip;
		}
	}
	
	private static CachedJarFile getCachedJarFileWithLaunch() {
		// Finds the JAR that holds the Launcher class from its code source. Only %20 is turned
		// back into a space; other percent escapes stay as they are.
		URL launcherUrl = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
		String launcherFile = launcherUrl.getPath().replaceAll("%20", " ");
		
		return getCachedJarFile(launcherFile);
	}
	
	private static CachedJarFile getCachedJarFile(String file) {
		CachedJarFile thisLauncherFile = null;	
	    try {
	    	// A CacheException yields null rather than an error, so createEntryByCertificate just
	    	// leaves out that JAR's product line.
	    	thisLauncherFile = new CachedJarFile(file, true);
	    } catch (CacheException e) {
	    	LOG.info("have CacheException : "+ e);
	    }	    
		return thisLauncherFile;
	}

	public static void writeEMSecurityLog(String jarFileWithPath, List<X509Certificate> certs, String scenario, String launcherType, String jarFileName) {		
		// Only writes the log. Recording the JAR in jarFilesList is left to putDataIntoList.
		LOG.info("jarFileWithPath : "+ jarFileWithPath +", jarFileName : "+jarFileName);
		LOG.info("scenario : "+ scenario +", launcherType : "+launcherType);
		
		if (LAUNCHER_JAR_NAME.equals(jarFileName)) {//for launcher.jar
			writeEMSecurityLogForLauncher(jarFileWithPath, certs, scenario, launcherType, jarFileName);
		} else {//For not launcher.jar
			writeEMSecurityLogForLM(jarFileWithPath, certs, jarFileName);
		}		
	}
	
	//for launcher.jar	
	private static  void writeEMSecurityLogForLauncher(String jarFileWithPath, List<X509Certificate> certs,
			                                               String scenario, String launcherType, String jarFileName) {
		// Skips the write only when the same scenario and launcher type pair is already listed, so
		// a launcher is logged at most once per pair.
		boolean isWriteLog = true;
		for (LoadmoduleData lm : jarFilesList) {
			if (LAUNCHER_JAR_NAME.equals(lm.getName())) {
				if (scenario.equals(lm.getScenario()) && launcherType.equals(lm.getLauncherType())) {
					isWriteLog = false;
					break;
				}
			}
		}
		if (isWriteLog) {
			writeWarningInfo(jarFileWithPath, certs, jarFileName);
		}
	}
	
	//for not launcher.jar
	private static void writeEMSecurityLogForLM(String jarFileWithPath, List<X509Certificate> certs, String jarFileName) {
		// Load modules are deduplicated by name alone, whatever scenario was stored.
		boolean isWriteLog = true;
		for (LoadmoduleData lm : jarFilesList) {
			if (jarFileName.equals(lm.getName())) {
				//if this LM has existed. so not output SecurityLog anymore
				isWriteLog = false;
				break;
			}
		}
		if (isWriteLog) {
			writeWarningInfo(jarFileWithPath, certs, jarFileName);
		}
	}
	
	public static boolean isContainLMName(String jarName) {
		// Linear scan by exact name; a launcher entry matches just as a load-module entry does.
		for (LoadmoduleData lm : jarFilesList) {
			if (jarName.equals(lm.getName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 1. if there has the same launcher with the same scenario and launcherType, don't put
	 * 2. if there has the same LM name, don't put
	 * @param jarFileName
	 * @param scenario
	 * @param launcherType
	 */
	public static synchronized void putDataIntoList(String jarFileName, String scenario, String launcherType) {
		// Synchronized so two threads that check and add the same entry cannot both add it.
		if (LAUNCHER_JAR_NAME.equals(jarFileName)) { //the name is launcher.jar
			putLauncherIntoList(jarFileName, scenario, launcherType);
		} else {//other jar
			putLoadModuleIntoList(jarFileName, scenario);
		}
		LOG.info("after putDataIntoList, jarFilesList : "+ jarFilesList);
	}
	
	public static String transmitLauncherData() {
		// Joins each launcher entry as scenario_type with '-'. Entries (LOCAL, clientLauncher) and
		// (DOWNLOAD, nodeLauncher) give LOCAL_clientLauncher-DOWNLOAD_nodeLauncher. With no
		// launcher entries the result is an empty string.
		StringBuffer sb = new StringBuffer();
		for (LoadmoduleData lm : jarFilesList) {
			if (LAUNCHER_JAR_NAME.equals(lm.getName())) {
				sb.append('-');
				sb.append(lm.getScenario());
				sb.append('_');
				sb.append(lm.getLauncherType());
			}
		}
		String value = sb.toString();
		if (value.length() > 0) {
			return value.substring(1);//drop the leading '-'
		}
		return "";
	}
	
	public static void parseLauncherData(String transmitData) {
		if ("".equals(transmitData)||null == transmitData) {
            return;
		}
		// Reverses transmitLauncherData. Pieces that do not split into exactly two parts on '_'
		// are skipped. Pairs are added with no duplicate check, so parsing the same text twice
		// lists each pair twice.
		String[] datas = transmitData.split("-");
		if (datas.length == 0) {
			return;
		}
		for (int i = 0; i < datas.length; i++) {
			String[] launcherData = datas[i].split("_");
			if (launcherData.length == 2) {
				jarFilesList.add(new LoadmoduleData(LAUNCHER_JAR_NAME, launcherData[0], launcherData[1]));
			}
		}
	}
	
	public static String getLauncherTypeInTrustedCertificate() {
		// Gives nodeLauncher only when isUpdateLauncher is true and isUseClientLauncher is false.
		// Every other combination gives clientLauncher.
		String launcherType = "";
		if (isUpdateLauncher) {
			 if (isUseClientLauncher) {			
				 launcherType = CLIENT_LAUNCHER;
			 } else {
				 launcherType = NODE_LAUNCHER;
			 }
		} else {
			 launcherType = CLIENT_LAUNCHER;
		}	
		return launcherType;
	}
	
	private static void putLauncherIntoList(String jarName, String scenario, String launcherType) {
		boolean isNeedPutLauncher = true;
		// Only entries named launcher.jar are compared, so a load-module entry never blocks a
		// launcher put.
		for (LoadmoduleData lm : jarFilesList) {
			if (LAUNCHER_JAR_NAME.equals(lm.getName())) {
				if (scenario.equals(lm.getScenario()) && launcherType.equals(lm.getLauncherType())) {
					//if the launcher has existed in the list and have a  same scenario and launcherType
					isNeedPutLauncher = false;
					break;
				}
			}
		}
		if (isNeedPutLauncher) {
			jarFilesList.add(new LoadmoduleData(jarName, scenario, launcherType));
		}
	}
	
	private static void putLoadModuleIntoList(String jarName, String scenario) {
		boolean isNeedPutLM = true;
		// The first scenario stored for a name is kept, and load modules get no launcher type.
		for (LoadmoduleData lm : jarFilesList) {
			if (jarName.equals(lm.getName())) {
				isNeedPutLM = false;
				break;
			}
		}
		if (isNeedPutLM) {
			jarFilesList.add(new LoadmoduleData(jarName, scenario));
		}
	}
	
	private static void handleLogFile(File emSecurityLog1) {
		// Keeps one old generation: any existing log0 is deleted, log1 is renamed to log0, and an
		// empty log1 is created. If the rename returns false, log1 keeps its size, createNewFile
		// finds it present, and the next append still goes to it.
		LOG.info("current file size is larger than 2M. ");
		File emSecurityLog0 = new File(certificateExpiredLogDir + "EM Security log0");
		if (emSecurityLog0.exists()) {
			//delete the log firstly, then rename
	    	if (emSecurityLog0.delete()) {
	    		LOG.info("delete EM Security log0 sucess");
	    	}
	    }
	    if (emSecurityLog1.renameTo(emSecurityLog0)) {
	    	LOG.info("emSecurityLog1 renameTo emSecurityLog0 sucess");
	    }
	    File emSecurityLog1New = new File(certificateExpiredLogDir + SECURITY_LOG_ONE);
	    try {
	    	if (emSecurityLog1New.createNewFile()) {
	    		LOG.info("emSecurityLog1New create sucess");
	    	}
	    } catch (IOException e) {
	    	LOG.severe("have IOException when createNewFile : "+ e);
	    }
	}
	
	private static StringBuffer createEntryByCertificate(String jarFileWithPath, List<X509Certificate> expiredCerts, String jarFileName) {
		// Writes a header line with the time, the node address and, if the launcher JAR can be
		// read, its product number and revision. Then comes a line for the JAR itself when it can
		// be read, two lines per certificate, and a closing blank line.
		StringBuffer content = new StringBuffer();
		content.append("Timestamp : ");
		content.append((new Date()).toString());
		content.append(", Node address : ");
		content.append(ipAddress);
		content.append(',');
    	
		CachedJarFile launcherFile = getCachedJarFileWithLaunch();
		if (null != launcherFile) {
	    	content.append(" EM launcher's product number and revision : ");
	    	content.append(launcherFile.getAttributes().getProductNumber() + 
					  " " + launcherFile.getAttributes().getRevision());
		}	
    	content.append(LINE_BREAK);
    	
    	CachedJarFile lmJarFile = getCachedJarFile(jarFileWithPath);
    	if (null != lmJarFile) {
    		content.append("The loadmodule's name : "+ jarFileName);
        	content.append(", Product number and revision : "); 
        	content.append(lmJarFile.getAttributes().getProductNumber() + 
  					" " + lmJarFile.getAttributes().getRevision());
        	content.append(LINE_BREAK);
    	}
		
    	Iterator<X509Certificate> it = expiredCerts.iterator();
    	int index = 0;
    	while (it.hasNext()) {
    		X509Certificate cert = it.next();
    		// Only the first certificate in the list is labelled as the signing certificate for
    		// the JAR, so the list order decides the labels.
    		if (SIGN_CERTIFICATE_INDEX == index) {
    			content.append("The signing certificate's subjectDN for "+ jarFileName+" : ");
        	} else {
        		content.append("The certificate's subjectDN : ");
    		}
    		content.append(cert.getSubjectX500Principal().toString());
    		
    		// Subject and issuer are both taken from the same certificate; the issuer's own
    		// certificate is not looked up.
    		content.append(", The issuer certificate's subjectDN : ");
    		content.append(cert.getIssuerX500Principal().toString());
			content.append(LINE_BREAK);
			
			content.append("Valid from: ");
			content.append(cert.getNotBefore().toString());
			content.append(" until: " );
			content.append(cert.getNotAfter().toString());
			content.append(LINE_BREAK);
			index++;
    	}		
    	content.append(LINE_BREAK);	
		return content;
	}
}
