/*
 * Copies one file to another byte for byte, reporting problems as messages instead of exceptions.
 * copy creates the problem log, runs the private pre-checks on both files, and streams data only
 * if they all pass; check and copy failures go into that one log, which copy returns. The
 * pre-check may create an empty destination file even when it reports failure.
 */
package se.elnolia.security.empatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Java14FileCopy {
	
	/**
	 * Every check runs even after one fails, so the log lists all problems at once; any failed
	 * check makes the result false.
	 */
	private static boolean okToCopyFiles( File sourceFile, File destFile, MsgBuffer problemLog ){
		boolean result = true;
		
		// sanity checks
		if(!sourceFile.exists()){
			result = false;
			problemLog.nl().print("no such source file: " + sourceFile.getAbsolutePath());
		}
		
		if(!sourceFile.isFile()){
			problemLog.nl().print("can not copy a directory: " + sourceFile.getAbsolutePath());
			result = false; 
		}
		
		if(!sourceFile.canRead()){
			problemLog.nl().print("source file is not readable: " + sourceFile.getAbsolutePath());
			result = false; 
		}
		
		if(!destFile.getParentFile().isDirectory()){
			problemLog.nl().print("no target directory for target file: " + destFile.getAbsolutePath());
			result = false;
		}else if(!destFile.getParentFile().canWrite()){
			problemLog.nl().print("the target directory isn't writable for target file: " + destFile.getAbsolutePath());
			result = false;
		}
		// The destination is created before its writability is tested, since canWrite is false for
		// a file that does not exist.
		if(!destFile.exists()){
			try {
				destFile.createNewFile();
			} catch (IOException e) {
				problemLog.nl().print("could not create: " + destFile.getAbsolutePath());
				result = false;
			}
		}
		
		if(!destFile.canWrite()){
			problemLog.nl().print("can not write to destination: " + destFile.getAbsolutePath());
			result = false;
		}
		
		return result;
	}

	
	public static MsgBuffer copy( File sourceFile, File destFile ){
		MsgBuffer problemLog = new MsgBuffer();
		problemLog.setIndent(LaxFileParser.INDENT_DOUBLE);
		
		if( okToCopyFiles(sourceFile, destFile, problemLog ) ){
			FileInputStream fromInput = null;
			FileOutputStream toOutput = null;
			
			try {
				fromInput = new FileInputStream( sourceFile);
				toOutput = new FileOutputStream( destFile );
								
				byte[] bufferArray = new byte[4096];
	
				int bytesRead;
				// read returns -1 at end of file; writing only bytesRead bytes copies a final
				// partial chunk, such as 100 of 4096, exactly.
				while ((bytesRead = fromInput.read(bufferArray)) != -1) {
					toOutput.write(bufferArray, 0, bytesRead);
				}
				
			} catch (FileNotFoundException ex) {
				problemLog.nl().print("Could not find the file");
				ex.printStackTrace();
			} catch (IOException e) {
				problemLog.nl().print("Could not copy the file " + sourceFile.getAbsolutePath());
				e.printStackTrace();
			} finally {
				// Each stream is closed on its own and close errors are ignored, so a failure
				// closing the input still lets the output close.
				if (fromInput != null)
					try {
						fromInput.close();
					} catch (IOException ex) {}
				if (toOutput != null)
					try {
						toOutput.close();
					} catch (IOException ex) {}
			}
		}
		
		return problemLog;
	}
		
}
