package se.elnolia.security.launcher;

import se.elnolia.security.launcher.cache.CacheException;
import se.elnolia.security.launcher.cache.CachedJarFile;

/**
 * Prints the version of the local launcher and of the given jar files.
 */
public class ShowVersion {

    public static void main( String[] args ) {
        ShowVersion sv = new ShowVersion();
        try {
            if ( args.length == 0 ) {
                System.out.println( "Usage: java se.elnolia.security.launcher.GetVersion [jar-file(s) ...]" );
            }
            sv.getLocalVer();
            for ( int i = 0; i < args.length; ++i ) {
                System.out.println( "Version for " + args[i] + ": "
                        + sv.getVersion( args[i] ) );
            }
        } catch ( Exception e ) {
            System.err.println( e.getMessage() );
        }
    }

    /**
     * Loads up a Jar file and retrieves its version.
     * 
     * @param filename
     * @return ver string
     * @throws CacheException
     */
    private String getVersion( String filename ) throws CacheException {
        CachedJarFile jf = new CachedJarFile( filename, true );
        return jf.getAttributes().getRevision();
    }

    /**
     * Gives the launcher's version
     */
    void getLocalVer() {
        Launcher l = new Launcher();
        System.out.println( "Local Launcher version = '" + l.getVersion() + "'" );
    }

}
