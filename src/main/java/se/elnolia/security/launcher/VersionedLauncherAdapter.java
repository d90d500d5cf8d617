package se.elnolia.security.launcher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import se.elnolia.security.launcher.download.DownloadListener;
import se.elnolia.security.utils.EmLogger;

/**
 * Adapter for connecting to any version of the launcher 
 */
public class VersionedLauncherAdapter implements VersionedLauncherInterface {
   /** Logging instance */
   private static final EmLogger LOG = EmLogger.LAUNCHER;
	
   /**
    * Launcher instance, object because we can't include the Launcher directly as version changes
    */
   private Object launcher;

   /**
    * Classloader to use
    */
   private ClassLoader classLoader;
	
   /**
    * Creates an adapter for the launcher with the same version as the classLoader
    * @param cl The classloader containing the same version of the launcher
    * @throws LauncherException When failing to create adapter
    */
   public VersionedLauncherAdapter(ClassLoader cl) throws LauncherException
   {
      classLoader = cl;
		
      try {
         // Loading through the given class loader binds this adapter to the Launcher version that
         // loader holds, not to any Launcher visible to this class.
         Class c = classLoader.loadClass("se.elnolia.security.launcher.Launcher");
         Method m = c.getMethod("getInstance", new Class[] {ClassLoader.class});
         // getInstance is static, so the receiver is null; the class loader is passed on to the
         // launcher as its single argument.
         launcher = m.invoke(null, new Object[] {cl});
      }
      catch(ClassNotFoundException e) {
         LOG.severe("Unable to load initial Loader" + e.toString());
         throw new LauncherException("Failed to create adapter: " + e.getMessage());		
      }
      catch(IllegalAccessException e) {
         LOG.severe("Unable to access class" + e.toString());
         throw new LauncherException("Failed to create adapter: " + e.getMessage());
      }
      catch(NoSuchMethodException e) {
         LOG.severe("Failed method access: " + e.toString());
         throw new LauncherException("Failed to create adapter: " + e.getMessage());
      }
      catch(InvocationTargetException e) {
         LOG.severe("Failed method invocation: " + e.toString());
         e.getTargetException().printStackTrace();
         throw new LauncherException("Failed to create adapter: " + e.getTargetException().getMessage());
      }
   }	
	
   /**
    * Get the version of the associated launcher.
    * 
    * @return The version of the launcher
    */
   public String getVersion() 
   {
      String version;
		
      try {
         // A failed call yields null, so callers must allow for a null version.
         version = (String) callMethod("getVersion", null, null);
      }
      catch(LauncherException e) {
         LOG.severe("Failed getting version: " + e.getMessage());
         return null;
      }

      return version;
   }
  
   /**
    * Get the product number of the associated launcher.
    * 
    * @return The product number of the launcher
    */
   public String getProductNumber()
   {
      String productNbr;
		
      try {
         productNbr = (String) callMethod("getProductNumber", null, null);
      }
      catch(LauncherException e) {
         // This message says version although the value requested is the product number.
         LOG.severe("Failed getting version: " + e.getMessage());
         return null;
      } 
      return productNbr;
   }

   /** 
    * Get the launcher gui.
    * 
    * @return The progress listener of the launcher
    */
   public ProgressListenerInterface getProgressListener() 
   {
      ProgressListenerInterface gui = null;
		
      try {
         gui = (ProgressListenerInterface) callMethod("getProgressListener", null, null);
      }
      catch(LauncherException e) {
         // A launcher version without this method is only a warning; the caller gets null either
         // way.
         if (e.getCause() instanceof NoSuchMethodException) {
            LOG.warning(e.getMessage());
         } 
         else {
            LOG.severe(e.getMessage());
         }
         return null;
      }
		
      return gui;
   }

   /** 
    * Set the meta-launcher, which is used to find older launchers. Should be set before any lookup is made.
    * 
    * @param metaLauncher The meta launcher used to lookup different launcher versions 
    */
   public void setMetaLauncher(MetaLauncherInterface metaLauncher)
   {
      try {
         Class[] parTypes = new Class[1];
         parTypes[0] = MetaLauncherInterface.class;
		
         Object[] arglist = new Object[1];
         arglist[0] = metaLauncher;
		
         // The return value is ignored; on failure the error is only logged, so later lookups run
         // without a meta-launcher.
         callMethod("setMetaLauncher", parTypes, arglist);			
      }
      catch(LauncherException e) {
         LOG.severe("Unable to set meta-launcher" + e.getMessage());
      }
   }

   /** 
    * Runs a downloaded/locally saved application.
    * 
    * @param fileFQN     The file to run application from FQN
    * @param hostname    The file to run application from host
    * @param arguments   The command line arguments to pass to the called program 
    * @param parent_ref  The parent launchable to register the new launchable under
    * @return The launchable executing the called program
    */
   public Launchable runApplication(String fileFQN, String hostname, Properties arguments, Launchable parent_ref) 
      throws LauncherException 
   {
      Class[] parTypes = new Class[4];
      parTypes[0] = String.class;
      parTypes[1] = String.class;
      parTypes[2] = Properties.class;
      parTypes[3] = Launchable.class;
		
      Object[] arglist = new Object[4];
      arglist[0] = fileFQN;
      arglist[1] = hostname;
      arglist[2] = arguments;
      arglist[3] = parent_ref;
		
      // Unlike most methods here, failures are thrown to the caller rather than logged and
      // swallowed.
      return (Launchable) callMethod("runApplication", parTypes, arglist); 
   }

   /** 
    * Runs a resource file.
    * 
    * @param fileFQN     The file to run resource from
    * @param hostname    The id of the host 
    * @param arguments   The command line arguments to pass to the called program 
    * @param parent_ref  The parent launchable to register the new launchable under
    * @return            The launchable executing the called program
    */
   public Launchable runResource(String fileFQN, String hostname, Properties arguments, Launchable parent_ref) 
      throws LauncherException 
   {
      Class[] parTypes = new Class[4];
      parTypes[0] = String.class;
      parTypes[1] = String.class;
      parTypes[2] = Properties.class;
      parTypes[3] = Launchable.class;
		
      Object[] arglist = new Object[4];
      arglist[0] = fileFQN;
      arglist[1] = hostname;
      arglist[2] = arguments;
      arglist[3] = parent_ref;
			
      // Failures are thrown to the caller, as in runApplication.
      return (Launchable) callMethod("runResource", parTypes, arglist);
   }

   /** 
    * Returns true if current NE version is same as ne version
    * 
    * @param neId The NE to check
    * @param callerApplication callerApplication
    */
   public boolean hasNESameVersion(String neId, Launchable callerApplication) 
   {
      try {
         Class[] parTypes = new Class[2];
         parTypes[0] = String.class;
         parTypes[1] = Launchable.class;

         Object[] arglist = new Object[2];
         arglist[0] = neId;
         arglist[1] = callerApplication;

         // The launcher returns a boxed Boolean through reflection, and it is unboxed below.
         Boolean res = (Boolean) callMethod("hasNESameVersion", parTypes, arglist);

         // If the call fails, the method answers false, the same as a real mismatch.
         return res.booleanValue();
      } 
      catch(LauncherException e) {
         LOG.severe(e.getMessage());
         return false;
      }
   }

   /** 
    * Returns true if current NE has same security state as neId
    * 
    * @param neId The NE to check
    * @param callerApplication callerApplication
    */
   public boolean hasNESameSecurityState(String neId, Launchable callerApplication) 
   {
      try {
         Class[] parTypes = new Class[2];
         parTypes[0] = String.class;
         parTypes[1] = Launchable.class;

         Object[] arglist = new Object[2];
         arglist[0] = neId;
         arglist[1] = callerApplication;

         Boolean res;
		
         res = (Boolean) callMethod("hasNESameSecurityState", parTypes, arglist);
			
         // As with hasNESameVersion, a failed call returns false.
         return res.booleanValue();
      } 
      catch(LauncherException e) {
         LOG.severe(e.getMessage());
         return false;
      }
   }

   /** 
    * Forces a download of a file and returns the local name of it.
    * 
    * @param fileURL The URL of the file to download
    * @param downloadListener Listener that is notified of the download progress
    * @return The local name of the downloaded file
    */
   public String getFile(URL fileURL, DownloadListener downloadListener) throws LauncherException 
   {
      Class[] parTypes = new Class[2];
      parTypes[0] = URL.class;
      parTypes[1] = DownloadListener.class;

      Object[] arglist = new Object[2];
      arglist[0] = fileURL;
      arglist[1] = downloadListener;
      
      // Both getFile overloads call the launcher method of the same name; the parameter type array
      // decides which overload is found.
      return (String) callMethod("getFile", parTypes, arglist);      
   }

   /**
    * Forces a download of a file and returns the local name of it, for the NE indicated by
    * the given product information.
    * 
    * @param fileURL The URL of the file to download.
    * @param productName the product name of the NE.
    * @param productNumber the product number of the NE.
    * @param productRevision the revision information of the NE we want to download from.
    * @param downloadListener Listener that is notified of the download progress.
    * @return The local name of the downloaded file.
    * @throws LauncherException If the call to the launcher failed.
    */
   public String getFile(URL fileURL, 
         String productName, String productNumber, 
         String productRevision, DownloadListener downloadListener) 
   throws LauncherException 
   {
      Class[] parTypes = new Class[5];
      parTypes[0] = URL.class;
      parTypes[1] = String.class;
      parTypes[2] = String.class;
      parTypes[3] = String.class;
      parTypes[4] = DownloadListener.class;

      Object[] arglist = new Object[5];
      arglist[0] = fileURL;
      arglist[1] = productName;
      arglist[2] = productNumber;
      arglist[3] = productRevision;
      arglist[4] = downloadListener;
      
      // Five parameter types select the product-aware getFile overload on the launcher.
      return (String) callMethod("getFile", parTypes, arglist);      
   }

   /** 
    * Called when an application exits
    * 
    * @param app The exiting application
    */
   public void onExit(Launchable app) 
   {
      try {
         Class[] parTypes = new Class[1];
         parTypes[0] = Launchable.class;

         Object[] arglist = new Object[1];
         arglist[0] = app;

         // Exit notification never throws; a failure is only logged.
         callMethod("onExit", parTypes, arglist);
      } 
      catch(LauncherException e) {
         LOG.severe(e.getMessage());
      }
   }


   /**
    * Returns all running application launchables.
    * 
    * @return Return all running application launchables
    */
   public Collection getRunningApplications() 
   { 
      try {
         // The returned collection is passed through from the launcher as it is; on failure the
         // result is null, not empty.
         return (Collection) callMethod("getRunningApplications", null, null);
      } 
      catch(LauncherException e) {
         LOG.severe(e.getMessage());
         return null;
      }
   }

   /** 
    * Returns all running resource launchables.
    * 
    * @return Return all running resource launchables
    */
   public Collection getRunningResources() 
   {
      try {
         // As with getRunningApplications, null is returned on failure.
         return (Collection) callMethod("getRunningResources", null, null);
      } 
      catch(LauncherException e) {
         LOG.severe(e.getMessage());
         return null;
      }
   }

   /** 
    * Returns a descriptive version of the calling process.
    * 
    * @param callerApplication The application asking for the current version
    * @return Properties containing a descriptive version of the caller
    */
   public Properties getApplVersion(Launchable callerApplication) 
   {
      try {
         Class[] parTypes = new Class[1];
         parTypes[0] = Launchable.class;

         Object[] arglist = new Object[1];
         arglist[0] = callerApplication;

         // Null on failure, so callers must check before reading properties.
         return (Properties) callMethod("getApplVersion", parTypes, arglist);
      } 
      catch(LauncherException e) {
         LOG.severe(e.getMessage());
         return null;
      }
   }

   /** 
    * Notifies the launcher of a switch to another NE.
    * 
    * @param NEId id for NE
    * @param callerApplication callerApplication
    * @throws LauncherException When notification can not be performed.
    */
   public void NESwitch(String NEId, Launchable callerApplication) throws LauncherException
   {
      Class[] parTypes = new Class[2];
      parTypes[0] = String.class;
      parTypes[1] = Launchable.class;

      Object[] arglist = new Object[2];
      arglist[0] = NEId;
      arglist[1] = callerApplication;

      // Failures propagate to the caller rather than being logged here.
      callMethod("NESwitch", parTypes, arglist);
   }

   /**
    * Returns true if base should run app
    * @param app Users that wants to know if they should run base or app
    * @return true for app and false for base
    */
   public boolean runsApp(Launchable app)
   {
      try {
         Class[] parTypes = new Class[1];
         parTypes[0] = Launchable.class;

         Object[] arglist = new Object[1];
         arglist[0] = app;

         // A failed call returns false, which selects base.
         Boolean res = (Boolean) callMethod("runsApp", parTypes, arglist);
		
         return res.booleanValue();
      }
      catch (LauncherException e) {
         LOG.severe(e.getMessage());
         return false;
      }		
   }

   /**
    * Get the address of the network element the client is currently connected to.
    * @param callerApplication calling application
    * @return Address used to connect the network element
    */
   public URL getNEAddress(Launchable callerApplication)
   {
      try {
         Class[] parTypes = new Class[1];
         parTypes[0] = Launchable.class;
		
         Object[] arglist = new Object[1];
         arglist[0] = callerApplication;
		
         // Null on failure, the same as for the other getters.
         return (URL) callMethod("getNEAddress", parTypes, arglist);
		
      }
      catch (LauncherException e) {
         LOG.severe(e.getMessage());
         return null;
      }
   }

   /** 
    * Get the configuration files of the application.
    * @param app the application to get the files for.
    * @return Collection containing the configuration files of the application.
    */
   public Collection getConfigurationFiles(Launchable app)
   {
      try {
         Class[] parTypes = new Class[1];
         parTypes[0] = Launchable.class;
		
         Object[] arglist = new Object[1];
         arglist[0] = app;
		
         // Unlike getUsedJars, a failure here returns null rather than an empty collection.
         return (Collection) callMethod("getConfigurationFiles", parTypes, arglist);
      }
      catch (LauncherException e) {
         LOG.severe(e.getMessage());		
         return null;		
      }
   }	

   /**
    * Get a ProgressListener (aka Splash screen)
    * @return a progress listener
    */
   public ProgressListenerInterface openSplash()
   {
      try {
         return (ProgressListenerInterface) callMethod("openSplash", null, null);
      }
      catch (LauncherException e) {
         // As in getProgressListener, a missing method is logged as a warning and no splash is
         // returned.
         if (e.getCause() instanceof NoSuchMethodException) {
            LOG.warning(e.getMessage());
         } 
         else {
            LOG.severe(e.getMessage());
         }
         return null;
      }
   }

   /**
    * Set the exception handler for the launchable application. 
    * @param launchable Launchable to listen for exceptions
    * @param exceptionHandler Used to handle / log
    */
   public void setExceptionHandler(Launchable launchable, ExceptionHandlerInterface exceptionHandler)
   {
      try {
         Class[] parTypes = new Class[2];
         parTypes[0] = Launchable.class;
         parTypes[1] = ExceptionHandlerInterface.class;
		
         Object[] arglist = new Object[2];
         arglist[0] = launchable;
         arglist[1] = exceptionHandler;
		
         // On failure the handler is not registered, and this is only logged.
         callMethod("setExceptionHandler", parTypes, arglist); 
      } 
      catch(LauncherException e) {
         LOG.severe(e.getMessage());
      }
   }	
	
   /** {@inheritDoc} */
   public Collection getUsedJars(ApplicationFileInterface appFileI)
   {
      try {
         Class[] parTypes = new Class[1];
         parTypes[0] = ApplicationFileInterface.class;

         Object[] arglist = new Object[1];
         arglist[0] = appFileI;

         return (Collection) callMethod("getUsedJars", parTypes, arglist);
      } 
      catch (LauncherException e) {
         // A failure here returns an empty Vector rather than null, so callers can iterate the
         // result without a null check.
         if (e.getCause() instanceof NoSuchMethodException) {
            LOG.warning(e.getMessage());
         } 
         else {
            LOG.severe(e.getMessage());
         }
         // A fresh Vector is returned on each failure, so a caller that adds to it affects no
         // other caller.
         return new Vector();
      }
   }

   /**
    * Generic callMethod that calls launchers and returns result
    */
   private Object callMethod(String methodName, Class[] pTypes, Object[] args) 
      throws LauncherException
   {
      try {
         LOG.fine("launcher.getClass(): " + launcher.getClass());
         
         // getMethod matches parameter types exactly, and these Class objects come from this
         // adapter's loader, so lookup only succeeds when the launcher's methods use the same
         // loaded types. A null pTypes selects the no-argument method.
         Method m = launcher.getClass().getMethod(methodName, pTypes);
         LOG.fine("Method to call: " + m.getName());
         // The null check on args is part of the loop condition, so no-argument calls log nothing
         // here.
         for(int i = 0; args != null && i < args.length; i++) {
            if(args[i] != null) {
               LOG.fine("argument: " + args[i].toString());
            }
            else {
               LOG.fine("null as argument");
            }
         }
         
         // A null args is accepted by invoke for no-argument methods. Runtime exceptions from
         // invoke, such as IllegalArgumentException on an argument mismatch, are not caught here
         // and reach the caller unwrapped.
         return m.invoke(launcher, args);
      }
      catch(IllegalAccessException e) {
         throw new LauncherException("Unable to access class when calling method " + methodName, e);
      }
      catch(NoSuchMethodException e) {
         throw new LauncherException("Failed method access when calling method " + methodName, e);
      }
      catch(InvocationTargetException e) {
         throw new LauncherException("Failed to invoke method " + methodName, e.getTargetException());
      }
   }
   
   /**{@inheritDoc}*/
   public File getAndChmodFile(File cacheDirectory, URL wantedFile) 
   throws LauncherException {
      File targetFile = null;
      try {
          Class[] parTypes = new Class[2];
          parTypes[0] = File.class;
          parTypes[1] = URL.class;	
          
          Object[] argList = new Object[2];
          argList[0] = cacheDirectory;
          argList[1] = wantedFile;
          
          targetFile =  (File) callMethod("getAndChmodFile", parTypes, argList);
      }catch (LauncherException e){
          // On any failure, including a missing method, null is returned rather than the exception
          // being propagated, even though the signature declares LauncherException.
          if (e.getCause() instanceof NoSuchMethodException) {
             LOG.warning(e.getMessage());
          } 
          else {
             LOG.severe(e.getMessage());
          }
      }
      return targetFile;
   }

    /** {@inheritDoc}*/
    public boolean chmodFile(File fileToChmod) 
    {
        try {
            Class[] parTypes = new Class[1];
            parTypes[0] = File.class;
            
            Object[] argList = new Object[1];
            argList[0] = fileToChmod;
            
            Boolean result = (Boolean) callMethod("chmodFile", parTypes, argList);
            // The Boolean from the launcher is auto-unboxed to the primitive return value.
            return result;
         }catch (LauncherException e){
             if (e.getCause() instanceof NoSuchMethodException) {
                 LOG.warning(e.getMessage());
             } 
             else {
                 LOG.severe(e.getMessage());
             }
             // A launcher that lacks chmodFile gives false, the same as a failed chmod.
             return false;
         }
    }
    
   /**{@inheritDoc}*/
   public void addObserver(Observer observer) {
      try {
          Class[] parTypes = new Class[1];
          parTypes[0] = Observer.class;
          Object[] argList = new Object[1];
          argList[0] = observer;
          // A failed registration is only logged, so the observer then receives no updates.
          callMethod("addObserver", parTypes, argList);
      }
      catch (LauncherException e) {
          LOG.severe(e.getMessage());
      }
   }
   
   /**{@inheritDoc}*/
   public void removeObserver(Observer observer){
      try {
          Class[] parTypes = new Class[1];
          parTypes[0] = Observer.class;
          Object[] argList = new Object[1];
          argList[0] = observer;
      
          // Removal failures are only logged, so the observer may stay registered.
          callMethod("removeObserver", parTypes, argList);
      }
      catch (LauncherException e) {
          LOG.severe(e.getMessage());
      }
   }
}
