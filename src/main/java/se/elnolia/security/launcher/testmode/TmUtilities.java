package se.elnolia.security.launcher.testmode;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import se.elnolia.security.launcher.eprops.EKEY;
import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.launcher.eprops.EmasException;
import se.elnolia.security.utils.EmLogger;

/**
 * Utility methods
 */
public class TmUtilities {

    /**
     * A null value means no stub starter is registered, and isSemlaActive reports false.
     */
    private static TmStarterInterface stubStarterInstance = null;

    protected static final EmLogger LOG = EmLogger.STARTER;
    private static final Class<?> THIS = TmUtilities.class;
    private static final String TESTMODE_HANDLING_HEADER = "TESTMODE handling";
    public static final String NEW_INDENTED_LINE = "\n   ";
    public static final String NEW_DOUBLE_INDENTED_LINE = "\n      ";

    /**
     * Setup a default handler to replace the uncaught exception handler to detect problems within the JVM
     */
    private static final Thread.UncaughtExceptionHandler newDefaultUEH = new Thread.UncaughtExceptionHandler() {
        // Field initializers run before the instance initializer below, so this captures the
        // previous default handler rather than this one. The handler is installed when TmUtilities
        // is initialised.
        private final Thread.UncaughtExceptionHandler oldDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        {
            // Install this handler as the JVM default, the previous one is still called afterwards
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(final Thread t, final Throwable e) {
            try {
                // If building or logging the wrapped exception fails, the fallback logs the thread
                // and the secondary failure separately.
                final EmasException ne = new EmasException("UncaughtException killed thread '" + t.getName() + "'!",
                        EProps.getRevisionProperties(), e);
                LOG.severe("Caught by DefaultUncaughtExceptionHandler", ne);
            } catch (final Throwable nt) {
                LOG.severe("Caught by DefaultUncaughtExceptionHandler", t);
                LOG.severe("Caused in DefaultUncaughtExceptionHandler", nt);
            } finally {
                // Runs in finally so that the previous default handler always gets the original
                // exception, even when logging throws.
                if (oldDefaultUEH != null) {
                    oldDefaultUEH.uncaughtException(t, e);
                }
            }
        }
    };

    /**
     * Use this stubStarter to communicate with stubbed semla classes.
     * 
     * @see TmStarterInterface javadoc for details.
     * 
     * @param stubStarter
     *            the TmStarterInterface implementer.
     */
    public static void setStubStarter(final TmStarterInterface stubStarter) {
        stubStarterInstance = stubStarter;
    }

    public static boolean isSemlaActive() {
        return stubStarterInstance != null;
    }

    public static TmStarterInterface getStubStarter() {
        return stubStarterInstance;
    }

    /**
     * Standard logging preamble for LauncherTestmode classes
     * 
     * @param text
     *            the message to log
     * @return the message wrapped with the testmode header
     */
    public static String getLogMessage(final String text) {
        final StringBuffer sb = new StringBuffer();
        // For example, "x" becomes "TESTMODE handling\n   x\n   ".
        sb.append(TESTMODE_HANDLING_HEADER).append(NEW_INDENTED_LINE);
        sb.append(text).append(NEW_INDENTED_LINE);
        return sb.toString();
    }

    /**
     * @return true if/when at least one property is set.
     */
    public static boolean isTmPropertiesLoaded() {
        return TmProperty.isAnyPropSet();
    }

    /**
     * @return true if/when properties "DISABLE_JARS" == true, or assumed based on if running in Eclipse.
     */
    public static boolean isClassLoadingFromJarsDisabled() {
        boolean isDisabled;
        // An explicit DISABLE_JARS setting wins over detection. A set value is never empty,
        // because validation replaces empty input.
        if (TmProperty.DISABLE_JARS.isSet()) {
            isDisabled = TmProperty.DISABLE_JARS.getBoolean();
        } else {
            isDisabled = runningFromEclipse();
        }
        return isDisabled;
    }

    /**
     * Runs check for "jar" to see if class is loaded from within a JAR.
     * 
     * @return true if/when running from within Eclipse (not from JAR).
     */
    public static boolean runningFromEclipse() {
        // This class's own .class resource has a "jar:" URL when loaded from a jar, and a "file:"
        // URL when loaded from a class directory.
        final URL url = THIS.getResource(THIS.getSimpleName() + ".class");
        final boolean startsWithJar = url.toString().startsWith("jar");
        return !startsWithJar;
    }

    /**
     * 
     * @return [] if null, otherwise [url of SEMLA]
     */
    public static URL[] getSemlaUrlArray() {
        // Never returns null. When there is no SEMLA, the array is empty.
        final URL semlaJarUrl = getSafeSemlaUrl();
        if (semlaJarUrl == null) {
            return new URL[] {};
        } else {
            return new URL[] { semlaJarUrl };
        }
    }

    /**
     * Resolves the URL to SEMLA, return null if can't resolve for any reason.<br>
     * 
     * @return the SEMLA url, null if not possible
     */
    public static URL getSafeSemlaUrl() {
        // Returns null when SEMLA is unset or DISABLE_JARS is true. An unset DISABLE_JARS reads as
        // false here, so SEMLA is used.
        if (TmProperty.SEMLA.isSet() && !TmProperty.DISABLE_JARS.getBoolean()) {
            URL semlaJarUrl = null;
            EProps ep = new EProps();
            try {
                final File semlaJarFile = new File(TmProperty.SEMLA.getValue());
                ep.append(EKEY.JAVA_INFO, NEW_INDENTED_LINE, "SEMLA = '" + TmProperty.SEMLA.getValue() + "'");
                ep.append(EKEY.JAVA_INFO, NEW_INDENTED_LINE, "File  = '" + semlaJarFile + "'");

                // A missing file is logged only at fine. Every failure in this method ends in null
                // rather than an exception.
                if (!semlaJarFile.isFile()) {
                    LOG.fine(getLogMessage("SEMLA jar is not a file : '" + TmProperty.SEMLA.getValue()));
                    return null;
                }

                if (!semlaJarFile.canRead()) {
                    final String error = "SEMLA jar is not a file : '" + TmProperty.SEMLA.getValue();
                    LOG.severe(getLogMessage(error));
                    return null;
                }

                try {
                    semlaJarUrl = semlaJarFile.toURI().toURL();
                    ep.append(EKEY.JAVA_INFO, NEW_INDENTED_LINE, "URL   = '" + semlaJarUrl + "'");
                } catch (MalformedURLException e) {
                    LOG.severe(getLogMessage("Failed creating a URL to SEMLA jar file : '" + semlaJarFile + "'"), e);
                    return null;
                }
            } catch (Throwable t) {
                LOG.severe(getLogMessage("Unexpected Error when creating a URL to SEMLA jar file : '"
                        + TmProperty.SEMLA.getValue() + "'"), t);
                return null;
            }
            return semlaJarUrl;

        } else {
            return null;
        }
    }

}
