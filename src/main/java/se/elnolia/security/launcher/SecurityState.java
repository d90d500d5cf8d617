package se.elnolia.security.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import se.elnolia.security.launcher.download.DownloadException;
import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.utils.EmLogger;

/**
 * Represents NE's security state - ON or OFF. The class, as well, downloads
 * the list of SLS addresses from the NE.
 */
class SecurityState {
    private static final EmLogger LOG = EmLogger.LAUNCHER;

    private boolean corbaSecurityIsOn = false;

    private String slsUrls = "";

    /**
     * Create a default security state.
     */
    public SecurityState() {
        LOG.fine( "Creating default securityState with security=OFF" );
        corbaSecurityIsOn = false;
    }

    /**
     * Creates an instance of SecurityState class.
     * 
     * @param urlData
     *            the URL data for getting security state from NE.
     * @throws SecurityException
     *             if been unable to access SLS
     */
    public SecurityState( URL urlData ) throws SecurityException {
        DownloadManager dm = new DownloadManager();
        PropertyManager pm = null;
        String path = null;
        Exception cause = null;
        try {
            pm = PropertyManager.getInstance( getClass().getClassLoader() );
            path = pm.getString( "se.elnolia.security.securitystatefile", true );
            URL url = new URL( urlData.getProtocol(), urlData.getHost(), urlData.getPort(), path );

            InputStream is = dm.downloadToInputStream( url );

            Properties props = new Properties();
            props.load( is );

            String stateStr = props.getProperty( "CorbaSecurity" );
            if ( stateStr == null || stateStr.length() == 0 ) {
                LOG.warning( "Assuming that CorbaSecurity=OFF" );
            } else {
                LOG.fine( "CorbaSecurity=" + stateStr );
            }

            props.clear();
            props = null;

            corbaSecurityIsOn = "ON".equalsIgnoreCase( stateStr );

            // get sls urls
            try {
                String slsPath = pm.getString( "se.elnolia.security.launcher.sls_address_url", true );
                URL slsURL = new URL( urlData.getProtocol(), urlData.getHost(), urlData.getPort(), slsPath );

                InputStream sls_is = dm.downloadToInputStream( slsURL );

                BufferedReader br = new BufferedReader( new InputStreamReader( sls_is ) );
                slsUrls = br.readLine();

                if ( slsUrls == null || slsUrls.length() == 0 ) {
                    slsUrls = "";

                    if ( corbaSecurityIsOn ) {
                        LOG.warning( "SLS is not configured." );
                    } else {
                        LOG.info( "SLS is not configured." );
                    }

                } else {
                    String sls = pm.getString( "ssu.propertyname.slsurls", false );

                    // publish the SLS URLs as a system property
                    System.setProperty( sls, slsUrls );

                    LOG.fine( "slsUrls is " + slsUrls );
                }
                return;
            } catch ( MalformedURLException e ) {
                LOG.warning( "Cannot get SLS url since URL is malformed: " + e.getMessage() );
                cause = e;
            } catch ( IOException e ) {
                LOG.warning( "SLS urls, IOException: " + e.getMessage() );
                cause = e;
            } catch ( DownloadException e ) {
                LOG.warning( "Download exception: " + e.getMessage() );
                cause = e;
            }

            // if unable get sls urls in secure mode, fail
            if ( corbaSecurityIsOn ) {
                throw new SecurityException( "Cannot get SLS urls from secure NE", cause );
            }
        } catch ( MalformedURLException e ) {
            LOG.warning( "Cannot get securitystate since URL is malformed: " + e.getMessage() );
        } catch ( IOException e ) {
            LOG.warning( "IOException: " + e.getMessage() );
        } catch ( DownloadException e ) {
            LOG.warning( "Download exception: " + e.getMessage() );
        } catch ( Exception e ) {
            String msg = "Unexpected Exception while constructructiong SecurityState!\n" + "   URL  = \"" + urlData
                    + "\"" + "\n" + "   path = \"" + path + "\"" + "\n" + "   props=\n" + pm;
            LOG.warning( msg, e ); // plus stack trace of exception
            throw new SecurityException( msg, e );
        }
        // Reached when the security state could not be read, or when the SLS
        // URLs could not be read from a non-secure NE: fall back to security OFF
        corbaSecurityIsOn = false;
    }

    /**
     * Checks is security enabled or not for NE.
     * 
     * @return <code>true</code> if security is ON.
     */
    public boolean isSecurityEnabled() {
        return corbaSecurityIsOn;
    }

    /**
     * Get SLS address URLs
     * 
     * @return SLS address URLs
     */
    public String getSLSUrls() {
        return slsUrls;
    }

    /**
     * Check equality of this and other objects. Differing SLS urls are only
     * logged.
     * 
     * @return <code>true</code> if both security states are ON or both are OFF.
     */
    public boolean equals( Object obj ) {
        if ( !( obj instanceof SecurityState ) ) {
            return false;
        }

        SecurityState s = (SecurityState) obj;

        if ( s.isSecurityEnabled() != this.isSecurityEnabled() ) {
            LOG.fine( "state does not match" );
            return false;
        }

        if ( !( s.getSLSUrls().equals( this.getSLSUrls() ) ) ) {
            LOG.warning( "SLS urls do not match" );
        }

        return true;
    }

}
