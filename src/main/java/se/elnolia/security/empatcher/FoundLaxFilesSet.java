package se.elnolia.security.empatcher;

import java.io.File;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class represents a list of found LAX files.
 */
public class FoundLaxFilesSet extends TreeSet {
    private static final long serialVersionUID = 1538031073577430691L;

    /** The initial state of debugging. */
    private final boolean isDebugOn;

    /**
     * Creates a SortedSet with Files, the underlying TreeSet is sorted by the {@link File#compareTo} method.
     * 
     * @param laxPaths a String[] with either filenames of LAX files directories to which are then scanned for files with extension &quot;.lax&quot;
     */
    public FoundLaxFilesSet(String[] laxPaths) {
        this(false, laxPaths);
    }
    

    /**
     * Creates a SortedSet with Files, the underlying TreeSet is sorted by the {@link File#compareTo} method.
     * 
     * @param isDebugSet whether debug messages are printed
     * @param laxPaths a String[] with either filenames of LAX files directories to which are then scanned for files with extension &quot;.lax&quot;
     */
    public FoundLaxFilesSet(boolean isDebugSet, String[] laxPaths) {
        // The public single-argument constructor always passes false here.
        isDebugOn = isDebugSet;

        // Ensure files are absoulute and that they exist.
        SortedSet paths = new TreeSet();
        for (int i=0; i < laxPaths.length; i++) {
            File path = new File(laxPaths[i]);
            if (!path.exists()) {
                CommandLineParameters.commandLineError("Can't find " + path);
            }
            // Directories pass this check; only a plain file must end in ".lax".
            if (path.isFile() && !isLax(path)) {
                CommandLineParameters.commandLineError("Specified file '" + path + "' doesn't have extension '.lax'!");
            }
            // Making paths absolute lets the TreeSet merge the same path given in relative and
            // absolute form.
            path = path.getAbsoluteFile();
            paths.add(path);
        }
        
        // Ok, now we have a Set of absolute and existing paths.
        
        // Add all found files to our Set.
        for (Iterator iter = paths.iterator(); iter.hasNext(); ) {
            File path = (File)iter.next();
            SortedSet foundBelow = findLaxFiles(path); // recurses down the file structure
            // Overlapping paths, such as a directory and one of its subdirectories, find the same
            // files, but the set keeps each once.
            addAll(foundBelow);
        }
        
        // Ends the line of progress dots.
        System.out.println();
    }


    /**
     * Returns all files having extension &quot;.lax&quot;.
     * Recurses into subdir given as parameter.
     * Prints dots on stdout to indicate that something happens.
     * 
     * @param path the path to look in
     * @return a SortedSet will all files ending with &quot;.lax&quot;.
     */
    private SortedSet findLaxFiles(File path) {
        SortedSet found = new TreeSet();
        // A path is collected only if it is a regular file; a directory whose name ends in ".lax"
        // is still searched below.
        if (isLax(path)) {
            found.add(path);
        }
        if (isInterestingDir(path)) {
            // listFiles() returns null when the directory cannot be read, so that directory is
            // skipped.
            File[] entries = path.listFiles();
            if (null != entries) {
                for (int i=0; i < entries.length; i++) {
                    // One dot is printed for every entry visited, files included.
                    System.out.print(".");
                    File entry = entries[i];
                    SortedSet foundBelow = findLaxFiles(entry); // Recurse down
                    found.addAll(foundBelow);
                }
            } else {
                printDebug("Ignored : " + path);
            }
        } else {
            // Ignore this dir
            printDebug("Ignored : " + path);
        }
        return found;
    }


    /**
     * Tells whether this is a dir to recurse down into.
     * @param f the File describing the resource to inspect
     * @return true if the resource is a dir to recurse down into, false otherwise
     */
    private boolean isInterestingDir(File f) { 
        if (!f.isDirectory()) {
            return false;
        }
        // The check is a case-sensitive prefix match on the last name only; it also applies to a
        // directory given on the command line, which then yields no files.
        String[] IGNORED = { "CXC", "Uninstall_"};
        
        String basename = f.getName();
        for (int i=0; i < IGNORED.length; i++) {
            String p = IGNORED[i];
            if (basename.startsWith(p)) {
                return false;
            }
        }
        
        return true;
    }


    /**
     * Is this an existing file whose name ends with &quot;.lax&quot; ?
     * @param path a filename
     * @return true if the path ends with &quot;.lax&quot; and is a file
     */
    private boolean isLax(File path) {
        // The test uses the whole path string and is case-sensitive, so ".LAX" does not match.
        String p = path.toString();
        boolean endsWithLax = p.endsWith(".lax"); 
        boolean result = endsWithLax && path.isFile();
        return result;
    }
    
    
    /**
     * Sends a message to stdout if debugging is activated.
     * 
     * @param msg the message to print
     */
    private void printDebug(String msg) {
        if (isDebugOn) {
            System.out.println("DEBUG:   " + msg);
        }
    }
    
} // FoundLaxFilesSet
