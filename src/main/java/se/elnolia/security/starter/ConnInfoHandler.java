package se.elnolia.security.starter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.utils.EmLogger;

/**
 * Singleton that keeps the port of a running server in a .portinfo file. It refuses the stored
 * port when the file, or any directory on its path, is open to group or others.
 */
public class ConnInfoHandler {

	/* Logger object*/
	private static final EmLogger LOG = EmLogger.STARTER;
	
	/* Delimiter of IPv6 address groups and its replacement in file names */
	protected static final String IPv6_GRP_DELIM = ":";
	protected static final String IPv6_FILE_NAME_GRP_DELIM = "_";
	private static final String PORT_INFO_FILE_NAME_PREFIX=".portinfo";
	
	private String networkElement;
	/**
	 * The files member has a size of the 
	 * length of the directory array given as argument plus two
	 * <p>
	 * <m>files[0]</m> is the file used to store the port number 
	 * as an object of type <c>ConnInfo</c>
	 * then
	 * <m>files[index]</m> such that <m>index</m> is
	 * within the range <c>[1; files.length - 1]</c>
	 * is a directory on the path to that file, from the
	 * deepest directory down to the root directory;
	 * </p>
	 * <p>
	 *  Example
	 *  <list>
	 *  	<li><c>files[0] = $HOME/.launcher/VM_HOME2/XX_XX_XX_XX/.portinfo_1</c>
	 *  	<li><c>files[1] = $HOME/.launcher/VM_HOME2/XX_XX_XX_XX</c>
	 *  	<li><c>files[2] = $HOME/.launcher/VM_HOME2</c>
	 *  	<li><c>files[3] = $HOME/.launcher</c>
	 *  </list>
	 *  </p>
	 *  where <c>$HOME</c> points to the home of the user 
	 *  who started the launcher
	 */
	File[] files = null;

	static ConnInfoHandler theInstance = null;

	private int port;

	public static synchronized void resetInstance(){
		theInstance = null;
	}
	
	private ConnInfoHandler() {

	}

	/**
	 * method that constructs (once) and returns the theInstance variable 
	 * and whose access is synched among threads. This disables the double checked lock
	 * pattern to be applied.
	 * 
	 * @return instance of the connection information handler class
	 */
	public static synchronized ConnInfoHandler getInstance() {
		if (theInstance == null) {
			theInstance = new ConnInfoHandler();
		}

		return theInstance;
	}
	/**
	 * Initializes with the name of the file as $HOME/.<i>HOST</i>
	 * within this method the valued for the <c>files</c> member are computed;
	 * this member's size depends on the <c>secret_dirs</c>'s length;
	 *  
	 * @param secret_dirs
	 * @param root_dn
	 * @param networkElement
	 * @see #prepareForWrite(String[], String, String)
	 */
	public synchronized void init(String[] secret_dirs, String root_dn, String networkElement) {
		// Example: secret_dirs {"VM_HOME2", "a:b"} gives files of length 4. files[3] is root_dn
		// followed by a separator, files[2] is root_dn/VM_HOME2, and files[1] is
		// root_dn/VM_HOME2/a_b. files[0] is that directory plus ".portinfo" followed directly by
		// the network element, with colons turned into underscores. An empty secret_dirs gives
		// files[1] as root_dn with a separator, and the file directly below it.
		int nr = secret_dirs.length;
		files = new File[nr+2];
		StringBuffer crt_dir = new StringBuffer(root_dn);
		files[nr+1] = new File(crt_dir.toString()+File.separator);
		for(int cnt=nr;cnt>0; cnt--){
			String fileName = secret_dirs[nr-cnt].replaceAll(":", IPv6_FILE_NAME_GRP_DELIM);
			crt_dir = crt_dir.append(File.separator).append(fileName);
			files[cnt] = new File(crt_dir.toString());
		}
		String fileName = PORT_INFO_FILE_NAME_PREFIX+networkElement.replaceAll(":", IPv6_FILE_NAME_GRP_DELIM);
		files[0] = new File(crt_dir.append(File.separator).append(fileName).toString());
	}
	/**
	 * method that creates (if necessary) the directories
	 * within the member <c>files</c> and stores the network element locally;
	 * also sets the permissions for all of the directories as
	 * belonging to the user which runs the script;
	 * 
	 * @param secret_dirs
	 * @param root_dn
	 * @param networkElement
	 * @see #init(String[], String, String)
	 */
	public synchronized void prepareForWrite(String[] secret_dirs, String root_dn, String networkElement){
		// Requires init first. mkdirs on the deepest directory creates the whole chain. Each
		// directory, the root included, is then set to mode 700. On Windows no mode is changed.
		try {
			if(!files[1].exists()){
				files[1].mkdirs();
			}
		} catch (SecurityException e) {
			LOG.warning("Could not create base directory for .launcher files");
		}
		this.networkElement = networkElement;
		for(int i = 1;i<files.length;i++){
			try {
				String chmod_command = "chmod 700 "+files[i].getAbsolutePath();

				if (!EmasUtilities.runningOnWindows()) {
					// Todo: check security on Windows
					Process pr = Runtime.getRuntime().exec(chmod_command);
					pr.waitFor();
				}
			} catch (IOException e) {
				LOG.warning(stackToString(e));
			} catch (InterruptedException ie) {
				LOG.warning(stackToString(ie));
			}
		}
	}
	/**
	 *  Returns a string version from the stack of the supplied exception
	 * @param e
	 * @return
	 */
	private String stackToString(Exception e){
		ByteArrayOutputStream  buffer = new ByteArrayOutputStream ();
		// make a new stream that flushes on newline
		// and use it to construct a new PrintWriter
		PrintWriter writer = new PrintWriter( buffer, true );
		e.printStackTrace(writer);
		String returnValue = buffer.toString();
		writer.close();
		return returnValue;
	}

	/**
	 * Leaves the mode unchanged on Windows or before init.
	 */
	private void setFileProtected() {
		try {
			if (EmasUtilities.runningOnWindows()) return;
			if(files[0]==null){
				return;
			}
			String chmod_command = "chmod 600 "+files[0].getAbsolutePath();
			Process pr = Runtime.getRuntime().exec(chmod_command);
			pr.waitFor();
		} catch (IOException e) {
			LOG.warning(stackToString(e));
		} catch (InterruptedException e) {

		}
	}
	/**
	 * checks whether the it can go on or not 
	 * and it is based on permission protection for the first file names 
	 * @see #setFileProtected()
	 * @return
	 */
	private boolean isFileProtected() {
		// Passes only when the file mode starts with -rw- and has nothing for group and others,
		// and every directory starts with drwx and has nothing for group and others. Missing
		// entries, an empty ls line and any exception give false. On Windows the check always
		// passes.
		try {
			if (EmasUtilities.runningOnWindows()) {
				// Todo: check security on Windows
				return true;
			}
			/*BEGIN Checking .portinfo file*/
			if(files==null){
				return false;
			}
			if(files[0]==null){
				return false;
			}
			String ls_command = "ls -l "+files[0].getAbsolutePath();
			Process pr = Runtime.getRuntime().exec(ls_command);
			pr.waitFor();
			BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			String fileInfo = br.readLine();
			if(fileInfo==null){
				return false;
			}
			int space = fileInfo.indexOf(" ");
			if(space == -1){
				return false;
			}
			String rights = fileInfo.substring(0,space);
			if(!rights.startsWith("-rw-")) {
				return false;
			}
			String others = rights.substring("-rw-".length());
			if(others.indexOf("r")!=-1||others.indexOf("w")!=-1||others.indexOf("x")!=-1){
				LOG.severe("File tampered");
				return false;
			}
			/*END Checking .portinfo file*/
			/*BEGIN Checking .launcher directories*/
			// iterate through the directories
			for(int i = 1;i<files.length;i++){
				if(files[i]==null){
					return false;
				}
				String ls_command1 = "ls -ld "+files[i].getAbsolutePath();
				Process pr1 = Runtime.getRuntime().exec(ls_command1);
				pr1.waitFor();
				BufferedReader br1 = new BufferedReader(new InputStreamReader(pr1.getInputStream()));
				String dirInfo = br1.readLine();
				if(dirInfo==null){
					return false;
				}
				int space1 = dirInfo.indexOf(" ");
				if(space1 == -1){
					return false;
				}
				String rights1 = dirInfo.substring(0,space1);
				LOG.fine("Ran ls -ld on "+files[i].getAbsolutePath()+" and got the result "+dirInfo);
				if(!rights1.startsWith("drwx")) {
					return false;
				}
				String others1 = rights1.substring("drwx".length());
				if(others1.indexOf("r")!=-1||others1.indexOf("w")!=-1||others1.indexOf("x")!=-1){
					LOG.severe("the directory " + files[i].getAbsolutePath() + " tampered");
					return false;
				}
			
			}
			return true;
		} catch (Exception e) {
			LOG.warning(stackToString(e));
			return false;
		}
	}

	/**
	 * Method to store the port number that is
	 * later written by setPort()
	 * 
	 * @param port - the port number to be saved
	 */
	public synchronized void setPortLocal(final int port) {
		this.port = port;
	}

	/**
	 * Method for getting the port number for the client
	 * @return the port number
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public synchronized int getPort() throws IOException, ClassNotFoundException {
		// Returns 0 when the file is missing, cannot be opened, or does not hold a ConnInfo.
		// Requires init first.
		int port = 0;
		try {
			if(files[0].exists()){
			if(!isFileProtected()){
				// Deletion runs from the file up towards the root. File.delete removes a directory
				// only when it is empty, so a directory that still holds other entries remains.
				if(files!=null){
					for(int i = 0;i<files.length;i++){
						if(files[i]!=null){
							files[i].delete();
						}
					}
				}
				throw new IOException("Elements on path to .portinfo"+ networkElement+" file tampered, will not trust port information.");
			}
			FileInputStream fis = new FileInputStream(files[0]);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);

				Object o = ois.readObject();
				if(o instanceof ConnInfo){
					ConnInfo cinfo = (ConnInfo)o;
					port = cinfo.getPort();
				}
				ois.close();
			} finally {
				fis.close();
			}
		}

	} catch (FileNotFoundException e) {
		return 0;
	}
	return port;
}

	/**
	 * Writes the stored port of the server to the port information file
	 */
	public synchronized void setPort() {
		// Writes the value given to setPortLocal, or 0 if none was given. Opening the stream
		// creates or empties the file before its mode is set to 600.
		try {
			if(files!=null){
				if(files[0]!=null){
					FileOutputStream fos = new FileOutputStream(files[0]);
					try {
						ObjectOutputStream oos = new ObjectOutputStream(fos);
						setFileProtected();
						ConnInfo cinfo = new ConnInfo();
						cinfo.setPort(port);
						oos.writeObject(cinfo);
						oos.flush();
						oos.close();
					} finally {
						fos.close();
					}

				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes entries deepest first, as in getPort. It also drops the singleton, so the next
	 * getInstance returns a new handler that needs init again.
	 */
	public synchronized void deleteConnInfo(){
		if(files!=null){
			for(int i = 0;i<files.length;i++){
				if(files[i]!=null){
					files[i].delete();
					files[i]=null;
				}
			}
		}
		files=null;
		resetInstance();
	}
	/**
	 * Returns a string representation of the node
	 * 
	 * @return - string representation of the node
	 */
	@Override
	public String toString(){
		String string = "ConnInfoHandler : Stored to ";
		try{ 
			if(files!=null){
				if(files[0]!=null){
					string += files[0];
					string += " - exists=";
					string += files[0].exists();
				} else {
					string += "null";
				}
			} else {
				string += "null";
			}
		}
		catch(Exception e) {

		}
		return string;
	}
}
