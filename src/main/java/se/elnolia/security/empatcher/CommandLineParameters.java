package se.elnolia.security.empatcher;

import java.io.File;

/**
 * This class represents the command line parameters given by the user on the command line,
 * and provides methods for parsing the command line.
 */
public class CommandLineParameters {
    /** The name of this command. */
    public static final String PROGNAME = "EmCertificatePatcher";

    
    /** The default directories where to look for LAX files. */
    private static final String DEFAULT_INSTALL_DIR
    = System.getProperty("user.home") + File.separatorChar + "Ericsson";
    
    
    /** The value of the -force flag. Overrides the interactive query to modify a laxfile. */
    private boolean optForce = false;
    /** The value of the -extractlauncher flag. */
    private boolean optExtractLauncher = false;
    /** The value of the -information flag. */
    private boolean optInformation = false;
    /** The value of the -oss flag. */
    private boolean optOss = false;
    /** The value of the -rollback flag. */
    private boolean optRollback = false;
    /** The value of the -design flag. */
    private boolean optDesign = false;

    
    /** The value of the laxpaths key. The default value points to the default installdirs. */
    private String[] optLaxPaths = { DEFAULT_INSTALL_DIR }; 
    

    /**
     * Prints out the command line options the program can be run with.
     */
    public static void printUsage() {
        System.out.println("USAGE:");
        System.out.println("  > java -jar " + PROGNAME + ".jar [options] [<laxpaths>]");
        System.out.println("");
        System.out.println("Where");
        System.out.println("    [options] are zero or more of:");
        System.out.println("        -f,   --force           Copies the launcher.jar into the cache and modifies each");
        System.out.println("                                found LAX file without querying first.");
        System.out.println("        -i,   --information     Prints information about which LAX files that");
        System.out.println("                                can be modified. No changes will be made.");
        System.out.println("        -r,   --rollback        Restores the modified files to their original state.");
        System.out.println("");
        System.out.println("    <laxpaths>  Files or directories to scan for files with extension '.lax'.");
        System.out.println("                Directories are scanned recursively.");
        System.out.println("                Default is directory " + DEFAULT_INSTALL_DIR);
        System.out.println("");
        System.out.println("DESCRIPTION:");
        System.out.println("  Scans all found laxfiles for the cachedir and for the used version of launcher.jar.");
        System.out.println("  The new launcher.jar is stored in the correct dir under found cachedir(s).");
        System.out.println("  The <laxfiles> are updated with the location of the new launcher.jar.");
        System.out.println("");
    }


    /**
     * Prints out the program name and a short description.
     * Intended to be used in the begining of output of a
     * new program run.
     */
    public static void printProgramName() {
        System.out.println(PROGNAME + " - Patches Element Managers to fix \"Java Certificate Expired\" dec 2011");
    }


    /**
     * Prints out the usage text and terminates the program.
     */
    public static void printHelp() {
        System.out.println("");
        printUsage();
        System.exit(1);
    }


    /**
     * Prints out an error message caused by a command line error.
     * @param msg the error message describing what was wrong
     */
    public static void commandLineError(String msg) {
        System.out.println("");
        System.out.println("COMMAND LINE ERROR! " + msg);
        System.out.println("");
        printUsage();
        System.exit(1);
    }


    /**
     * Constructor which parses the command line parameters. Terminates the program
     * if an unrecognized command line parameter is given.
     * @param args the command line parameters
     */
    public CommandLineParameters(final String[] args) {
        printProgramName();
        for (int i=0; i < args.length; i++) {
            String arg = args[i];
            if ("-d".equals(arg) || "--design".equals(arg)) {
                optDesign = true;
            } else if ("-f".equals(arg) || "--force".equals(arg)) {
                optForce = true;
            } else if (arg.startsWith("-h") || arg.startsWith("--h")) {
                printHelp();
                System.exit(1);
            } else if ("-i".equals(arg) || "--information".equals(arg)) {
                optInformation = true;
            } else if ("-oss".equals(arg)) {
                optOss = true;
            } else if ("-r".equals(arg) || "--rollback".equals(arg)) {
                optRollback = true;
            } else if ("-xl".equals(arg) || "--extractlauncher".equals(arg)) {
                optExtractLauncher = true;
            } else if (!arg.startsWith("-")) {
                optLaxPaths = new String[args.length - i];
                System.arraycopy(args, i, optLaxPaths, 0, optLaxPaths.length);
                return;
            } else {
                commandLineError("Unrecognized command line option: " + arg);
            }
        }
    }


    /**
     * Returns the value of the -force flag.
     * @return true if the -force flag was set, false otherwise
     */
    public boolean isForceSet() {
        return optForce;
    }

    
    /**
     * Returns the value of the -extractlauncher flag.
     * @return true if the -extractlauncher flag was set, false otherwise
     */
    public boolean isExtractLauncherSet() {
        return optExtractLauncher;
    }

    
    /**
     * Returns the value of the -information flag.
     * @return true if the -information flag was set, false otherwise
     */
    public boolean isInformationSet() {
        return optInformation;
    }
    
    
    /**
     * Returns the value of the -oss flag.
     * @return true if the -oss flag was set, false otherwise
     */
    public boolean isOssSet() {
        return optOss;
    }


    /**
     * Returns the value of the -rollback flag.
     * @return true if the -rollback flag was set, false otherwise
     */
    public boolean isRollbackSet() {
        return optRollback;
    }
    
    
    /**
     * Returns the value of the -design flag.
     * @return true if the -design flag was set, false otherwise
     */
    public boolean isDesignSet() {
        return optDesign;
    }


    /**
     * Returns the <laxpaths> value(s). If no <laxpaths> were given on the command line,
     * then the default installdirs will be given as value.
     * @return an array with the <laxpaths> value(s), may be empty
     */
    public String[] getLaxPaths() {
        return optLaxPaths;
    }
}
