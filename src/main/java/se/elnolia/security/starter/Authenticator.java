package se.elnolia.security.starter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;

import se.elnolia.security.launcher.util.EmasUtilities;

/**
 * Authentication class, creates a secret value which is stored in a file
 * named with the prefix .secret_string followed by a generated suffix.
 *
 * The suffix is sent to the client, which reads the secret from the file and
 * sends it back; what was received from the client is then compared with the
 * secret that was written.
 */
public class Authenticator {
	/**
	 * The secret length is drawn from MIN_LENGTH up to MAX_LENGTH - 1 bytes, so 6 to 24 bytes with
	 * these values.
	 */
	final int MIN_LENGTH = 6;
	final int MAX_LENGTH = 25;
	private static Authenticator theInstance = null;
	private String secretStringPrefix;
	
	/**
	 * These are the hex widths of the largest values: 16 digits for a long and 8 for an int. The
	 * suffix fields are zero-padded to these widths.
	 */
	private static int LONG_SIZE = Long.toHexString(Long.MAX_VALUE).length();
	private static int INTEGER_SIZE = Integer.toHexString(Integer.MAX_VALUE).length();
	
	/**
	 * Returns the shared instance, creating it on first use
	 * 
	 * @return the theInstance
	 */
	public static synchronized Authenticator getInstance(){
		if(theInstance == null){
			theInstance = new Authenticator();
		}
		return theInstance;
	}
	
	/**
	 * Must be called before either authenticate method, otherwise the prefix is the text "null".
	 * The first two characters are kept as they are, so a leading drive such as C: keeps its
	 * colon, while every later colon, as in an IPv6 network element, becomes an underscore. The
	 * path always has at least 15 characters, so substring(0,2) cannot fail.
	 */
	public void init(String filePath, String networkElement) {
		String tmpPath = filePath + File.separator +".secret_string" + networkElement;
		secretStringPrefix = tmpPath.substring(0,2) + tmpPath.substring(2).replaceAll(":", "_");
	}
	/**
	 * The method generates a random byte sequence
	 * with a minimum  length of MIN_LENGTH and
	 * a length below MAX_LENGTH
	 * @return byte sequence 
	 */
	private byte[] generateRandomString(){
		SecureRandom rcg = new SecureRandom();
		// nextInt(19) yields 0 to 18, so the length is 6 to 24.
		int length = MIN_LENGTH + rcg.nextInt(MAX_LENGTH-MIN_LENGTH);
		byte[] toReturn = new byte[length];
		rcg.nextBytes(toReturn);
		return toReturn;
	}
	
	/**
	 * Method that verifies that only the owner has read and write rights to the
	 * file.
	 * 
	 * @param fileName - file to check
	 * @return - true if file is protected
	 */
	private boolean isProtected(String fileName){
		// Only the exact mode string -rw------- counts as protected. No output, a first field with
		// no following space, or an IOException all give false. On Windows the check always
		// passes.
		try {
			if (EmasUtilities.runningOnWindows()) {
				// Todo: check security on Windows
				return true;
			}
			Process pr = Runtime.getRuntime().exec("ls -l " + fileName);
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
			//-rw-------
			if(rights.equals("-rw-------")){
				return true;
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Method that sets the security on the file so only
	 * the owner has read and write permissions
	 * 
	 * @param fileName - file to fix rights for
	 */
	private void setProtected(String fileName){
		try {
			if (!EmasUtilities.runningOnWindows()) {
				// Todo: check security on Windows
				Process pr = Runtime.getRuntime().exec("chmod 600 "+fileName);
				// Waiting makes sure the mode is in place before the secret bytes are written.
				pr.waitFor();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Method that on the server side performs the 
	 * authentication of the client towards the server
	 * 
	 * @param theOOS - the object output stream of the server
	 * @param theOIS - the object input stream of the server
	 * @param clientPort - the port of the socket for the remote client
	 * 
	 * @return - the result of the authentication
	 */
	Response authenticateTheClient(ObjectOutputStream theOOS, ObjectInputStream theOIS, int clientPort){
		// The suffix is the zero-padded hex time, a dot, then the zero-padded hex port. For
		// example, port 8080 is 1f90, padded to 00001f90. The time is padded with leading zeros to
		// 16 digits, so the suffix is always 25 characters.
		String timeHexString = Long.toHexString(System.currentTimeMillis());
		String portHexString = Integer.toHexString(clientPort);
		StringBuffer paddedString = new StringBuffer(timeHexString);
		int i = 0;
		for(i=timeHexString.length();i<LONG_SIZE;i++) {
			paddedString.insert(0, "0");
		}
		paddedString.append(".");
		for(i=portHexString.length();i<INTEGER_SIZE;i++) {
			paddedString.append("0");
		}
		paddedString.append(portHexString);
		String generated = paddedString.toString();
		String secretFileName = secretStringPrefix + generated;
		
		Response resp = new Response(1,"Authentication failed; connection refused");
		FileOutputStream secretStrFile;
		try {
			File secretFile = new File(secretFileName);
			Object clAuth = null;
			// If a file with this name already exists, createFile throws and the client is
			// refused.
			if (!EmasUtilities.runningOnWindows()) {
				// created readable by the owner only, so no other user can open it before the secret is written
				Files.createFile(secretFile.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
			}
			secretStrFile = new FileOutputStream(secretFile);
			setProtected(secretFileName);
			byte[] secretWritten = generateRandomString();
			secretStrFile.write(secretWritten);
			secretStrFile.close();
			// Only the suffix is sent; the client builds the full name from its own prefix.
			theOOS.writeObject(generated);
			theOOS.flush();
			//timeout implementation starts here
			//the maximum time allowed for processing is 2 seconds
			//and it is computed iterating 100 times waiting all
			//the time 20 millisecs so 2 seconds
			//client wrote 1 byte when auth. information written
			int timeoutCounter = 0;
			// Waits at least 100 x 20 ms = 2 s for the single marker byte the client writes after
			// reading the file. The byte is consumed so that readObject starts at the secret.
			while(timeoutCounter<100){
				if(theOIS.available()>=1){
					theOIS.read();
					break;
				}
				else {
					try {
						Thread.sleep(20);
					} catch (InterruptedException ie){}
					timeoutCounter++;
				}
			}
			// The file is deleted only once the marker has arrived; on timeout it stays on disk.
			if(timeoutCounter>=100) {
				//client did not authenticate in 2 seconds
				return resp;
			} else {
				//client authenticated in less than 2 seconds
				//remove file created for this client
				secretFile.delete();
			}
			clAuth = theOIS.readObject();
			if(!(clAuth instanceof AuthSecret)){
				return resp;
			} else {
				byte[] secretRead = ((AuthSecret)clAuth).getSecret();
				// Lengths are compared first, so the byte loop never indexes past either array.
				if(secretRead.length!=secretWritten.length){
					return resp;
				} else {
					for(i=0;i<secretWritten.length;i++){
						if(secretRead[i]!=secretWritten[i]){
							return resp;
						}
					}
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return resp;
		} catch (ClassNotFoundException cnfe){
			cnfe.printStackTrace();
			return resp;
		}
		// Status 0 is what the client treats as success; 1 means refused.
		resp.setStatus(0);
		resp.setMsg("OK");
		return resp;
	}

	/**
	 * Method that on the client side performs the authentication the server
	 * 
	 * @param socket - the socket used for the connection
	 * @param in - input stream for the socket
	 * @param out - output stream for the socket
	 * 
	 * @return - the result of the authentication
	 */
	public boolean authenticateTowardsServer(final Socket socket, final ObjectInputStream in, final ObjectOutputStream out){
		byte[] secret = new byte[0];
		try {
			// The request names the local user and the local port.
			out.writeObject(new AuthRequest(System.getProperty("user.name")+"@"+socket.getLocalPort()));
			out.flush();
			Object resp = in.readObject();
			// only a generated suffix (hex digits, a dot, hex digits) names a file beside the prefix
			if(resp instanceof String && ((String)resp).matches("[0-9a-f]+\\.[0-9a-f]+")){
				String suffix = (String)resp;
				String fileName = secretStringPrefix+suffix;
				File secretFile = new File(fileName);
				// A file whose mode is anything other than owner read/write only is deleted, and
				// authentication is refused.
				if(!isProtected(fileName)){
					secretFile.delete();
					return false;
				}
				FileInputStream fis = new FileInputStream(secretFile);
				secret = new byte[fis.available()];
				fis.read(secret);
				fis.close();
				//give back the byte 0 to the server
				out.write(0);
				out.flush();
				out.writeObject(new AuthSecret(secret));
				out.flush();
				resp = in.readObject();
				if(resp instanceof Response){
					Response response = (Response)resp;
					if(response.getStatus() != 0){
						return false;
					}
					return true;
				} else {
					return false;
				}
			} else {
					return false;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}  catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
		return false;
	}

}
