/*
 * Loads an application's main class through a given class loader, creates an instance and runs it
 * on whatever thread runs this Runnable, while another thread can block in getInstance until that
 * instance exists. run and getInstance share instance, wait and exceptionalExit, and both read and
 * write them only under this object's monitor. Once the instance is stored and its configuration
 * registered with the launcher, a waiting reader is woken before the application's own run method
 * starts. Every exit from run passes through notifyInstanceReader, so a reader of a failed start
 * stops waiting and gets null.
 */
package se.elnolia.security.launcher;

import java.util.Properties;

import se.elnolia.security.launcher.eprops.EKEY;
import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.utils.EmLogger;

class ApplicationWrapper implements Runnable {
    private static final EmLogger LOG = EmLogger.LAUNCHER;

    /**
     * True only while getInstance is blocked in wait(), telling the starting thread whether a
     * notify is needed.
     */
    private boolean wait;
    /**
     * Holds a failed start that happened before any reader waited, so a later getInstance returns
     * null at once instead of blocking forever.
     */
    private boolean exceptionalExit;
    private String className;
    ClassLoader classloader;
    private String NE;
    private Launchable parent;
    private Properties parameters;
    private VersionedLauncherInterface launcher;
    private Launchable instance;
    private String startedByThread;
    private ApplicationConfiguration configuration;
    private boolean is_application;


    public ApplicationWrapper(ClassLoader aClassloader, ApplicationConfiguration config,
        boolean is_appl, String aHostname, Properties theParameters,
        VersionedLauncherInterface theLauncher, Launchable parent_ref) {

        is_application = is_appl;
        // Captured here because run executes on a new thread, and the creator's identity is only
        // available now for the diagnostics in run.
        startedByThread = Thread.currentThread().toString();

        wait = false;
        classloader = aClassloader;
        className = config.getApplicationClass();
        NE = aHostname;
        parameters = theParameters;
        launcher = theLauncher;
        parent = parent_ref;
        configuration = config;


        instance = null;
        exceptionalExit = false;
    }

    /**
     * Called from run's finally block. If a reader is waiting it is woken; otherwise the outcome
     * is stored. Example: the class is not found before getInstance is called, so wait is false,
     * exceptionalExit becomes true, and getInstance then skips waiting and returns null.
     */
    private void notifyInstanceReader(boolean excExit) {
        synchronized (this) {
            if (wait) {
                notify();
            } else {
                // Store the value until it could be read.
                exceptionalExit = excExit;
            }
        }
    }

    public void run() {
        // Built before the try so every LauncherException created below carries the same context
        // about the loader, class, host and threads.
        EProps ep = new EProps();
        ep.put(EKEY.PROBLEM_DESIGNER_LEVEL, "Failed to start new application!");
        ep.put(EKEY.JAVA_METHOD, "ApplicationWrapper.run");
        ep.append(EKEY.JAVA_METHOD, "classloader    = " + classloader);
        ep.append(EKEY.JAVA_METHOD, "className      = " + className);
        ep.append(EKEY.JAVA_METHOD, "NE             = " + NE);
        ep.append(EKEY.JAVA_METHOD, "parameters     = " + parameters);
        ep.append(EKEY.JAVA_METHOD, "launcher       = " + launcher);
        ep.append(EKEY.JAVA_METHOD, "parent         = " + parent);
        ep.append(EKEY.JAVA_METHOD, "thread         = "
            + Thread.currentThread());
        ep.append(EKEY.JAVA_METHOD, "startedByThread= "+startedByThread);
        ep.append(EKEY.JAVA_METHOD, "this           = " + this);
        ep.append(EKEY.JAVA_METHOD, "classloader    = "
            + getClass().getClassLoader());
        ep.append(EKEY.JAVA_METHOD, "cl.parent      = "
            + getClass().getClassLoader().getParent());

        try {

                Class applClass = classloader.loadClass(className);
                Object applObj = applClass.newInstance();

                if (!(applObj instanceof Launchable)) {
                    LOG.warning("The application is not an instance of " +
                        "Launchable");
                    // The finally block still runs on this return and releases any waiting reader
                    // with a null instance.
                    return;
                }

                ProgressListenerInterface pli = launcher.getProgressListener();

                // The listener and the application are linked both ways, so each can reach the
                // other.
                if (applObj instanceof ProgressUpdaterInterface) {
                    ProgressUpdaterInterface p = (ProgressUpdaterInterface)applObj;
                    p.setProgressListener(pli);
                    pli.setUpdater(applObj);
                }

                // Storing the instance and registering its configuration under the lock means
                // getInstance, which takes the same lock, never returns an instance whose
                // configuration is not yet registered.
                synchronized (this) {
                    instance = (Launchable)applObj;
                    // Store Launchable object and its configuration
                    ((Launcher)launcher).putApplicationConfiguration(instance, configuration, is_application);

                    // Null notify safe since the if test states this.wait==true.
                    if (wait) {
                        notify();
                    }
                }

                try {
                    LOG.info("before run instance, className : " + className);
                    // Called outside the lock, so getInstance is not blocked for the application's
                    // whole run.
                    instance.run(NE, parameters, launcher, parent);
                    LOG.info("after run instance, className : " + className);

                } catch (Exception e) {
                    LauncherException launcherException = Launcher.createLauncherException(
                        "Failed to start new application!", ep, e);
                    ErrorDialog edial = new ErrorDialog(
                            "An exception was thrown by the application's "
                                + "run method", launcherException);
                    // The dialog is shown unless the system property launchertest.silent is set to
                    // true.
                    edial.setVisible(!Boolean.getBoolean("launchertest.silent"));
                    launcherException.printStackTrace();
                }
                // Passes through finally with instance set, so excExit is false and a later reader
                // is not blocked.
                return;

        } catch (ClassNotFoundException e) {
            LauncherException launcherException = Launcher.createLauncherException(
                "Failed to start new application!", ep, e);
            ErrorDialog edial = new ErrorDialog(
                    "The application's main class " + className
                        + " was not found", launcherException);
            edial.setVisible(!Boolean.getBoolean("launchertest.silent"));
            launcherException.printStackTrace();
        } catch (InstantiationException e) {
            LauncherException launcherException = Launcher.createLauncherException(
                "Failed to start new application!", ep, e);
            ErrorDialog edial = new ErrorDialog("The application class "
                    + className + " could not properly be instantiated", launcherException);
            edial.setVisible(!Boolean.getBoolean("launchertest.silent"));
            launcherException.printStackTrace();
        } catch (IllegalAccessException e) {
            LauncherException launcherException = Launcher.createLauncherException(
                "Failed to start new application!", ep, e);
            ErrorDialog edial = new ErrorDialog(
                    "There was an illegal access exception"
                        + " when trying to instantiate the class " + className,
                    launcherException);
            edial.setVisible(!Boolean.getBoolean("launchertest.silent"));
            launcherException.printStackTrace();
        } catch (RuntimeException e) {
            // Runtime exceptions and errors are printed and rethrown, leaving this thread only
            // after finally has released any reader.
            LauncherException launcherException = Launcher.createLauncherException(null, ep, e);
            launcherException.printStackTrace();
            throw e;
        } catch (Error err) {
            LauncherException launcherException = Launcher.createLauncherException(
                "Error was thrown while trying to start new application!", ep, err);
            launcherException.printStackTrace();
            throw err;
        } finally {
            // null notify safe due to that wait==true is the evaluated if
            // condition when the method is called. Without an instance the
            // start failed, which a later reader must not wait for.
            notifyInstanceReader(instance == null);
        }
        // Reached only after one of the three checked-exception handlers, since every other path
        // returns or rethrows.
        LOG.severe("Could not start application");
    }

    public Launchable getInstance() {
        synchronized (this) {
            // Waits only when no instance exists yet and no failed start has been recorded.
            if (instance == null && !exceptionalExit) {
                try {
                    this.wait = true;
                    this.wait();
                    this.wait = false;
                } catch (InterruptedException ie) {
                    // The interrupt status is restored for the caller, and instance may still be
                    // null here.
                    this.wait = false;
                    Thread.currentThread().interrupt();
                }
            }
        }
        return instance;
    }
}
