/*
 * Loads the stub starter class by reflection and uses it in one of two ways. It can call its
 * startStubbedWebServer method on a dedicated thread whose context class loader adds the SEMLA jar
 * URLs. It can also create a TmStarterInterface instance through a class loader the caller
 * supplies, and cache that instance in TmUtilities. startStubbedWebServer blocks until the worker
 * thread ends and then rethrows any failure the thread recorded. findStubStarter returns the
 * cached instance first, and treats a load failure as fatal only when SEMLA is set.
 */
package se.elnolia.security.launcher.testmode;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import se.elnolia.security.launcher.ApplicationClassLoader;
import se.elnolia.security.launcher.eprops.EKEY;
import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.utils.CliArguments;
import se.elnolia.security.utils.EmLogger;

/**
 * Test mode utilities that load and start the StubStarter by reflection.
 */
public class TmUtilitiesExt {

    private static final Class<?> THIS = TmUtilitiesExt.class;

    /** Class logger. */
    private static final EmLogger LOG = EmLogger.STARTER;

    private static final String STUB_STARTER = "se.elnolia.cello.mibparser.starter.StubStarter";

    /**
     * Starts the stubbed web server.
     * Start within a separate thread, whose context class loader has the semla.jar added to its classpath.
     *
     * @throws Exception if interrupted while waiting for the starter thread, or a TmException if the
     *         stubbed web server failed to start.
     */
    public static void startStubbedWebServer() throws Exception {
        // The same EProps record is attached to the TmException on failure and to the log entry
        // when the properties are missing, so it carries the caller's thread and class-loader
        // details.
        final EProps ep = new EProps();
        ep.put(EKEY.JAVA_METHOD, "TmUtilitiesExt.startStubbedWebServer");
        ep.append(EKEY.JAVA_METHOD, "cliArgProps      = " + CliArguments.CLI_ARGUMENTS.getProperties());
        ep.append(EKEY.JAVA_METHOD, "thread         = " + Thread.currentThread());
        ep.append(EKEY.JAVA_METHOD, "THIS           = " + THIS.getName());
        ep.append(EKEY.JAVA_METHOD, "classloader    = " + THIS.getClassLoader());
        ep.append(EKEY.JAVA_METHOD, "cl.parent      = " + THIS.getClassLoader().getParent());
        ep.append(EKEY.JAVA_METHOD, "TmProperty     = " + TmProperty.toStringAll());

        // Both properties must be set; otherwise nothing starts and only a finest-level entry is
        // logged, without throwing to the caller.
        if (TmProperty.HTTP_ROOT.isSet() && TmProperty.SEMLA.isSet()) {
            // An exception thrown from run() reaches only the thread's uncaught handler, never
            // join(), so this one-element array carries the failure back to the caller.
            final TmException[] failure = new TmException[1];
            Thread webStarter = new Thread("StubbedWebServerStarter") {
                // These field initializers run in the calling thread while the Thread is
                // constructed, so the parent loader is the caller's context loader, not the new
                // thread's.
                final String httpRoot = TmProperty.HTTP_ROOT.getValue();
                final ClassLoader parentClassLoader = Thread.currentThread().getContextClassLoader();
                final URL[] semlaJarUrl = TmUtilities.getSemlaUrlArray();
                final ClassLoader classloader = new ApplicationClassLoader(
                        "StubedWebStarter", semlaJarUrl, parentClassLoader, null);

                @Override
                public void run() {
                    try {
                        setContextClassLoader(this.classloader);
                        ClassLoader classloader = this.getContextClassLoader();
                        // Passing true runs the class's static initializers under the loader that
                        // includes the SEMLA jar.
                        Class<?> clazz = Class.forName(STUB_STARTER, true, classloader);
                        Object obj = clazz.newInstance();
                        Method method = clazz.getMethod("startStubbedWebServer");
                        method.invoke(obj);
                        // The caller's loader is restored only on success; on failure the thread
                        // ends with the new loader still set.
                        setContextClassLoader(parentClassLoader);
                    } catch (Exception e) {
                        final String error = "Failed starting stubbed web server!";
                        ep.put(EKEY.PROBLEM_USER_LEVEL,
                                "Unexpected error in EMAS (rellated to LauncherTestMode) detected at startup");
                        ep.put(EKEY.JAVA_PROBLEM, "TmUtilities failed to start the NanoHTTPD WebServer.");
                        ep.append(EKEY.JAVA_PROBLEM, "Used classloader : " + this.classloader);
                        final TmException tme = new TmException(error, ep, e);
                        LOG.severe(TmUtilities.getLogMessage(error), tme);
                        // Recorded before the throw so the caller can see it once join returns.
                        failure[0] = tme;
                        throw tme;
                    }
                    LOG.finest(TmUtilities.getLogMessage("StubbedWebServer started for HTTP_ROOT=" + httpRoot));
                }
            };
            webStarter.start();
            // join makes the worker's write to failure[0] visible here, so checking after it is
            // reliable.
            webStarter.join();
            if (failure[0] != null) {
                throw failure[0];
            }
            LOG.finest(TmUtilities.getLogMessage("StubbedWebServer start completed - back to main thread."));
        } else {
            LOG.finest(
                    "STRANGE. startStubbedWebServer called, but relevant TmProperties not set.",
                    new TmException("", ep, null));
        }
    }

    public static TmStarterInterface findStubStarter(URLClassLoader commonCL) {
        EProps ep = new EProps();
        ep.put(EKEY.ENV_TESTMODE_CFG, TmProperty.toStringAll());
        ep.put(EKEY.JAVA_METHOD, "findStubStarter");
        ep.put(EKEY.JAVA_PARAMS, "Common classLoader=" + commonCL);

        // A starter cached by an earlier call is reused, so reflection runs at most once
        // successfully.
        TmStarterInterface stubStarterInstance = TmUtilities.getStubStarter();
        if (stubStarterInstance != null) {
            // return already initiated StubStarter
            return stubStarterInstance;
        }

        // then at least attempt to return newly initiated StubStarter
        try {
            stubStarterInstance = newStubStarter(commonCL);
            TmUtilities.setStubStarter(stubStarterInstance);
            return stubStarterInstance;
        } catch (Throwable e) {
            // With SEMLA set, the class is expected to load, so failure becomes a TmException.
            // Without SEMLA, a missing class is normal and null is returned, so callers must
            // handle null.
            if (TmProperty.SEMLA.isSet()) {
                final String error = "Failed entering LauncherTestMode!";
                ep.put(EKEY.JAVA_PROBLEM, "ApplicationClassLoader failed to load StubStarter from SEMLA jar!");
                ep.put(EKEY.PROBLEM_USER_LEVEL,
                        "Unexpected error in EMAS (rellated to LauncherTestMode) detected at startup");
                final TmException tme = new TmException(error, ep, e);
                LOG.severe(TmUtilities.getLogMessage(error), tme);
                throw tme;
            } else {
                LOG.finest(TmUtilities.getLogMessage("StubStarter not yet present on class path (" + e.getMessage() + ")."));
                return null;
            }
        }
    }

    private static TmStarterInterface newStubStarter(ClassLoader classLoader)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Passing false defers static initialization until newInstance on the next line.
        Class<?> clazz = Class.forName(STUB_STARTER, false, classLoader);
        TmStarterInterface stubStarter = (TmStarterInterface) clazz.newInstance();
        LOG.finest(TmUtilities.getLogMessage("StubStarter present on class path."));
        return stubStarter;
    }
}
