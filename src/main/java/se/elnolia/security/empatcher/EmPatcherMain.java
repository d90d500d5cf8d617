package se.elnolia.security.empatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import se.elnolia.security.launcher.cache.CacheException;

/**
 * This program updates all laxfiles to use the correct launcher.jar and cachedir.
 * Also copies the launcher.jar to the cachedir.
 */
public class EmPatcherMain {
    /** The name of this command. */
    public static final String PROGNAME = "EMPatcher";

    /** The parsed command line parameters for this program run. */
    private final CommandLineParameters clp;

    /** The set of LAX files found from the specified directories. */
    private final SortedSet foundLaxFiles;

    /** The set of LAX files that were modified. */
    private SortedSet modifiedLaxFileSet = new TreeSet();

    /** The set of LAX files that were not modified. */
    private SortedSet unmodifiedLaxFileSet = new TreeSet();

    /** The set of LAX files that have been commited. */
    private SortedSet commitedLaxFileSet = new TreeSet();

    /** The set of LAX files that have not been commited. */
    private SortedSet uncommitedLaxFileSet = new TreeSet();

    /** The object doing the work of finding out what to do to the LAX files. */
    private LaxFileParser laxFileParser;
    

    /**
     * This constructor is private, since this is an application and not a library. 
     */
    private EmPatcherMain(final String[] args) {
        // The whole run happens in this constructor, and most outcomes end it through System.exit:
        // 0 after a clean rollback, 1 for cancel, error or information mode.
        clp = new CommandLineParameters(args);
        
        // Find LAX files.
        System.out.println("\nSearching for LAX files at : " + Arrays.asList(clp.getLaxPaths()));
        // The search runs before the rollback check because rollback restores every file found
        // here, not only those modified earlier.
        foundLaxFiles = new FoundLaxFilesSet(clp.getLaxPaths());
        
        if (clp.isRollbackSet()) {
            String reply = ask("\nDo you want to rollback the modified files [y/n] ? ");
            // ask() lowercases the reply, so "Y" and "yes" both confirm; an empty reply at end of
            // input cancels.
            if (!reply.startsWith("y")) {
                System.out.println("\nCancelling the rollback.");
                System.exit(1);
            }
            String rollbackProblems = rollbackModifications();
            // An empty problem string means every found file was restored from its .bak.
            if ("".equals(rollbackProblems)) {
                System.out.println("\nDone.");
                System.exit(0);
            } else {
                System.out.println("ERROR! Problems found while rolling back.");
                System.out.println(rollbackProblems);
                System.exit(1);
            } 
        } // isRollbackSet
  
        
        // Parse lax files and determine what changes to make for each LAX file.
        try {
            laxFileParser = new LaxFileParser(clp, foundLaxFiles);
        } catch (CacheException e) {
            System.out.println("\nERROR! Could not determine product number and revision for the new launcher.");
            System.exit(1);
        }
        String suggestedModifications = laxFileParser.parseLaxFiles();
        System.out.println("\nPreparing for the following modifications:");
        System.out.println(suggestedModifications);
        // Information mode exits with status 1 after printing the plan, before any file is
        // touched.
        if (clp.isInformationSet()) {
            System.exit(1);
        }
                
        
        // Walk the list of found LAX files and update the selected files.
        System.out.println("\n   Modifying LAX files:");
        SortedSet laxFilesToModify = laxFileParser.getLaxFiles();
        // Once the reply is "a" it stays "a", so no more prompts follow; any reply other than "y"
        // or "a", including an empty one, skips only that file.
        String reply = ""; // Ask until the user answers "a"
        if (clp.isForceSet()) {
            reply = "a"; // Implicitly set to update all
        }
        for (Iterator laxFiles = laxFilesToModify.iterator(); laxFiles.hasNext(); ) {
            LaxFile laxFile = (LaxFile)laxFiles.next();
            if (!"a".equals(reply)) {
                reply = ask("\nDo you want to modify " + laxFile.getOriginalFile().getName() + " [ y/n/a] ? ");    
            }
            String problems = null;
            if ("y".equals(reply) || "a".equals(reply)) {
                problems = laxFile.modifyFile();
                // modifyFile() signals success with null; a failed file is kept out of the commit
                // and launcher steps.
                if (null == problems) {
                    modifiedLaxFileSet.add(laxFile);
                } else {
                    System.out.println("\nERROR! Problems encountered while updating LAX files: ");
                    System.out.println(problems);
                    unmodifiedLaxFileSet.add(laxFile);
                }
            } else {
                unmodifiedLaxFileSet.add(laxFile);
            }
        }
                
        // Copy the launcher.jar to all cachedirs.
        if (modifiedLaxFileSet.size() > 0) {
            SortedSet targetDirs = laxFileParser.getDirsToWriteLauncherTo();
            System.out.println("\n   Writing launcher.jar to " + targetDirs.size() + " dirs : " + targetDirs);
            JarFileWriter jarFileWriter = new JarFileWriter();
            String problems = jarFileWriter.writeLaunchers(targetDirs);
            if (!"".equals(problems)) {
                System.out.println("   ERROR! Problems encountered while updating 'launcher.jar' files: ");
                System.out.println(problems);
                // Answering "y" still commits the modified LAX files even though some launcher
                // copies failed.
                String reply1 = ask("\nContinue anyway [y/n] ? ");
                if (!reply1.startsWith("y")) {
                    System.out.println("\nOK, terminating.");
                    System.exit(1);
                }
            }
        } // modifiedLaxFileSet > 0

        // Walk the list of laxfiles we have modified and commit the changes.
        if (modifiedLaxFileSet.size() > 0) {
            System.out.println("\n   Committing updates to modified LAX files");
            String problems = commitModifications();
            if (!"".equals(problems)) {
                System.out.println("\nERROR! Problems encountered while updating LAX files: ");
                System.out.println(problems);
                // This only waits for enter; the run still falls through to "Done!".
                ask("\nHit enter to exit : ");
            }
        }

        System.out.println("\nDone!\n");
    }
    

    /**
     * Commits all modifications done to found LAX files.
     * The old lax file is moved to its backup file (or deleted if a backup
     * already exists) and the new file is renamed to the old name.
     * 
     * @return a String with all problems collected into it. An empty string means success.
     */
    private String commitModifications() {
        MsgBuffer problemLog = new MsgBuffer();
        problemLog.setIndent("      ");
        
        // This set holds LaxFile objects, while the committed and uncommitted sets collect the
        // original File objects.
        for (Iterator files = modifiedLaxFileSet.iterator(); files.hasNext(); ) {
            LaxFile laxFile = null;
            File oldFile = null;
            File newFile = null;
            File bakFile = null;
            try {
                laxFile = (LaxFile)files.next();
                oldFile = laxFile.getOriginalFile();
                newFile = laxFile.getNewFile();
                bakFile = LaxFile.getBakFileFor(oldFile);
                
                // An existing .bak is kept and the current file is deleted, so the oldest backup
                // survives repeated runs.
                if (bakFile.exists()) {
                    // A .bak file is present
                    boolean successDelete = deleteFile(oldFile);
                    if (!successDelete) {
                        problemLog.nl("   Failed deleting old file '" + oldFile);
                    }
                } else {
                    // No plain .bak file, prepare to rename
                    boolean successRename = renameFile(oldFile, bakFile);
                    if (!successRename) {
                        problemLog.nl("   Failed renaming old file to .bak: '" + oldFile);
                    }
                }
                // The rename is tried even when freeing the old name failed above, and its result
                // decides whether the file counts as committed.
                boolean success = newFile.renameTo(oldFile);
                if (success) {
                    commitedLaxFileSet.add(oldFile);
                } else {
                    problemLog.nl("   Failed committing file '" + oldFile + "'!");
                    uncommitedLaxFileSet.add(oldFile);
                }
                
            } catch (Exception e) {
                // oldFile is still null here if the failure came before it was assigned.
                problemLog.nl("   Failed committing file '" + oldFile + "'!");
                problemLog.nl().print(e.toString());
                uncommitedLaxFileSet.add(oldFile);
            }
        }
        
        return problemLog.toString();
    }


    /**
     * Rolls back all modifications done to found LAX files.
     * This is done by copying the .bak file to the original filename.
     * The bak file is not deleted.
     * 
     * @return a String with all problems collected into it. An empty string means success.
     */
    private String rollbackModifications() {
        MsgBuffer problemLog = new MsgBuffer();
        problemLog.setIndent("      ");
        
        
        // Files without a .bak, such as ones the user declined to modify, are each logged, so the
        // result is then non-empty.
        for (Iterator files = foundLaxFiles.iterator(); files.hasNext(); ) {
            Object obj = null;
            File orgFile = null;
            File bakFile = null;
            try {
                obj = files.next();
                // The found set only ever holds File objects.
                orgFile = (File)obj;
                bakFile = LaxFile.getBakFileFor(orgFile);
                
                if (bakFile.exists()) {
                    // Copying rather than renaming leaves the .bak in place, so a rollback can be
                    // repeated.
                    MsgBuffer copyProblems = Java14FileCopy.copy(bakFile, orgFile);
                    problemLog.append(copyProblems);
                } else {
                    problemLog.nl().print("Couldn't find backup file '" + bakFile + "'!");
                }
            } catch (Exception e) {
                problemLog.nl().print("Failed restoring file '" + obj + "'!");
                problemLog.nl().print(e.toString());
            }
        }
        
        return problemLog.toString();
    }


    /**
     * The main method which is called when the program is started.
     * 
     * @param args command line parameters. Use -h or --help for more information.
     */
    public static void main(final String[] args) {
        new EmPatcherMain(args);
    }
    
    
    /**
     * Asks a question on the console and returns a reply.
     * 
     * @param question this will be displayed on the user console
     * @return replies in lowercase way
     */
    public static String ask(String question) {
        System.out.print(question);
        System.out.flush();
        
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String s;
        try {
            s = in.readLine();
            // no reply at the end of the input
            s = s == null ? "" : s.toLowerCase();
        } catch (IOException e) {
            // The exception text is returned as the reply; its leading spaces mean it never starts
            // with "y".
            s = "   " + e.toString();
            System.out.println(s);
        }
        return s;
    }
    
    
    /**
     * Takes an existing File and changes its pathname to a new File.
     * This method may retry the operation many times before giving up trying to rename the File.
     * Retrying the operation may cause the thread to sleep for a little while.
     * 
     * @param fileToRename the file to rename
     * @param newFile the new pathname
     * @return true if the file was successfully renamed, yield false otherwise.
     */
    private boolean renameFile(File fileToRename, File newFile) {
        // At most 20 tries, sleeping 50 ms after each failure, so about one second before giving
        // up.
        int retries = 20;
        for (int i=0; i < retries; i++) {
            boolean renameSuccess = fileToRename.renameTo(newFile);
            if (renameSuccess) {
                return true;
            } else {
                // Pause briefly before retrying
                System.gc();
                try {
                    // An interrupt is swallowed, so only success or the retry limit ends the loop.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // just ignore
                }
            }
        }
        
        return false;
    }

    
    /**
     * Takes an existing File and deletes it from the filesystem.
     * This method may retry the operation many times before giving up trying to delete the File.
     * Retrying the operation may cause the thread to sleep for a little while.
     * 
     * @param fileToDelete the file to delete
     * @return true if the file was successfully deleted, yield false otherwise.
     */
    private boolean deleteFile(File fileToDelete) {
        // Same limit as renameFile: 20 tries, about one second of sleeping in all.
        int retries = 20;
        for (int i=0; i < retries; i++) {
            boolean deleteSuccess = fileToDelete.delete();
            if (deleteSuccess) {
                return true;
            } else {
                // Pause briefly before retrying
                System.gc();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // just ignore
                }
            }
        }
        
        return false;
    }
    
} // EmPatcherMain
