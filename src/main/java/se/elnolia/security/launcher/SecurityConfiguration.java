/*
 * Builds a filtered view of an application cache configuration that keeps only files whose product
 * number equals one security product number, read from the property manager with a built-in
 * default. All the work happens once in the constructor: it copies the NE address, filters the
 * application files and the common application files, and takes the configuration-file collection
 * unfiltered. The getters then return these stored results. The common and configuration
 * collections are fetched only after a reflective check that an interface of the configuration's
 * class declares the needed method.
 */
package se.elnolia.security.launcher;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.utils.EmLogger;

/**
 * Helper class for filtering out security files from all NE's files. This
 * filtering will facilitate the work with local cache.
 */
class SecurityConfiguration implements ApplicationCacheInterface {

    private static final EmLogger LOG = EmLogger.LAUNCHER;

    private URL NEAddress;

    /**
     * Application files of the wrapped configuration whose product number matches; this list is
     * empty, not null, when nothing matches.
     */
    private Collection files;

    private Collection commonFiles;

    /**
     * Taken unchanged from the wrapped configuration; it stays null if the reflective lookup finds
     * no getConfigurationFiles method.
     */
    private Collection referredFiles = null;

    /**
     * Creates an instance of SecurityConfiguration class.
     * 
     * @param configuration
     *            the NE configuration of NE's file collection.
     * @param pm
     *            a reference to property manager.
     */
    public SecurityConfiguration( ApplicationCacheInterface configuration, PropertyManager pm ) {
        NEAddress = configuration.getNEAddress();

        files = new ArrayList();
        commonFiles = new ArrayList();
        Iterator it = configuration.getApplicationFiles().iterator();

        String ssuCxc = pm.getString( "se.elnolia.security.launcher.ssu_cxc", false );
        // An unset property falls back to the built-in product number, so the filter list never
        // holds null.
        if ( ssuCxc == null ) {
            ssuCxc = "CXC1721554";
        }

        String[] securityFiles = { ssuCxc };
        // Matching uses List.contains, so it compares product-number strings with equals, and a
        // file with a null product number never matches.
        List securityFileList = Arrays.asList( securityFiles );

        while ( it.hasNext() ) {
            ApplicationFileInterface af = (ApplicationFileInterface) it.next();
            if ( securityFileList.contains( af.getProductNumber() ) ) {
                files.add( af );
            }
        }

        Class[] interf;
        int i;
        if ( files.size() == 0 ) {
            LOG.fine( "No security files are specified in application configuration file" );
        }

        Collection tempCommonFiles = null;
        // Only interfaces declared directly by the configuration's own class are inspected, not
        // those of superclasses. The first one whose name contains ApplicationCacheInterface and
        // declares the method supplies the common files, and the loop then stops.
        interf = configuration.getClass().getInterfaces();
        for ( i = 0; i < interf.length; i++ ) {
            if ( interf[i].getName().indexOf( "ApplicationCacheInterface" ) != -1 ) {
                try {
                    interf[i].getMethod( "getCommonApplicationFiles", (Class[]) null );
                    tempCommonFiles = configuration.getCommonApplicationFiles();
                    break;
                } catch ( NoSuchMethodException nsme ) {
                    // Shouldn't happen!
                    if ( configuration instanceof ApplicationConfiguration ) {
                        try {
                            configuration.getClass().getMethod( "getCommonApplicationFiles", (Class[]) null );
                            tempCommonFiles = ( (ApplicationConfiguration) configuration ).getCommonApplicationFiles();
                            break;
                        } catch ( NoSuchMethodException nsme1 ) {
                            // Shouldn't happen!!
                            System.out
                                    .println( "This should not happen! The class should have conmtained the method!!!" );
                        }
                    }
                }
            }
        }
        // Check files
        if ( tempCommonFiles != null ) {
            // Filter
            it = tempCommonFiles.iterator();
            // The same product-number filter as for application files. If no common-file
            // collection was obtained, commonFiles stays the empty list created above.
            while ( it.hasNext() ) {
                ApplicationFileInterface af = (ApplicationFileInterface) it.next();
                if ( securityFileList.contains( af.getProductNumber() ) ) {
                    commonFiles.add( af );
                }
            }

            if ( commonFiles.size() == 0 ) {
                LOG.fine( "No files are specified in application configuration file as common files" );
            }
        }
        interf = configuration.getClass().getInterfaces();
        for ( i = 0; i < interf.length; i++ ) {
            if ( interf[i].getName().indexOf( "ApplicationCacheInterface" ) != -1 ) {
                try {
                    interf[i].getMethod( "getConfigurationFiles", (Class[]) null );
                    referredFiles = configuration.getConfigurationFiles();
                    // Returning here ends the constructor, so only the first matching interface
                    // supplies referredFiles.
                    return;
                } catch ( NoSuchMethodException nsme ) {
                    // Shouldn't happen!
                    if ( configuration instanceof ApplicationConfiguration ) {
                        try {
                            configuration.getClass().getMethod( "getConfigurationFiles", (Class[]) null );
                            referredFiles = ( (ApplicationConfiguration) configuration ).getConfigurationFiles();
                            return;
                        } catch ( NoSuchMethodException nsme1 ) {
                            // Shouldn't happen!!
                        }
                    }
                }
            }
        }
    }

    /*
     * Get the address for the NE that uses the cache.
     */
    public URL getNEAddress() {
        return NEAddress;
    }

    /*
     * Get the list with software servers, where the application can be
     * downloaded from.
     */
    public URL[] getSoftwareServers() {
        // This filtered view carries no software server list, so this always returns null.
        return null;
    }

    /*
     * Gets the the list with the software files that the application needs to
     * be up and running.
     */
    public Collection getApplicationFiles() {
        return files;
    }

    public Collection getCommonApplicationFiles() {
        return commonFiles;
    }

    public Collection getConfigurationFiles() {
        return referredFiles;
    }
}
