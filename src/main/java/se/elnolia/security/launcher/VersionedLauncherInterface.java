package se.elnolia.security.launcher;

import java.net.URL;

/**
 * Interface to a versioned launcher.
 */
public interface VersionedLauncherInterface extends LauncherInterface.RevLATEST {
	
   /**
    * Returns true if base should run app
    * @param app Users that wants to know if they should run base or app
    * @return true for app and false for base
    */
   boolean runsApp(Launchable app);
	
   /**
    * Get the address of the network element the client is currently connected to.
    * @param callerApplication calling application
    * @return Address used to connect the network element
    */
   URL getNEAddress(Launchable callerApplication);	
	
   /**
    * Returns the version of the launcher
    */
   String getVersion();
	
   /**
    * Set the meta-launcher, which is used to find older launchers. Should be set before any lookup is made.
    */
   void setMetaLauncher(MetaLauncherInterface metaLauncher);	
	
   /**
    * Get the launcher gui.
    */
   ProgressListenerInterface getProgressListener();		
	
}
