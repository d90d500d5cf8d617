/*
 * Holds the test-mode launcher settings as enum constants, each with a default and a mutable value
 * shared by every caller in the JVM. Callers store text through setValue, which runs
 * validateValue: empty text becomes the default, shorthand such as "." or "DEFAULT" is expanded
 * into a path, and the result is checked on disk before isSet is raised. Readers use getValue,
 * getBoolean or getArray, which all see null until a value has been set. The static helpers walk
 * every constant to test, clear or print the whole configuration.
 */
package se.elnolia.security.launcher.testmode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import se.elnolia.security.launcher.eprops.EKEY;
import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.utils.EmLogger;

/**
 * Contains all configurable aspects of LauncherTestmode for EMAS
 */
public enum TmProperty {

    /**
     * @see {@link TmTestMode}
     */
    TEST_MODE(TmPropertyDefaults.DEFAULT_TEST_MODE),

    /**
     * If set to "true", no jars are used by LauncherTestMode. When left empty, it is derived from whether the
     * application runs from Eclipse.
     */
    DISABLE_JARS(TmPropertyDefaults.DEFAULT_DISABLE_JARS),

    /**
     * If set to "true", emas will not continue with NONTEST mode after stubbing a node.
     * If set to "false" emas will stub the node, including MIB/MOM and continue loading in NONTEST mode.
     */
    DISABLE_SECONDARY_LAUNCHER(TmPropertyDefaults.DEFAULT_DISABLE_SECONDARY_LAUNCHER),

    /**
     * Controls what method is used for launching the application when test mode is enabled.
     * true = launch directly without showing splash window.
     * false = launch with splash window.
     */
    DISABLE_SPLASH_WINDOW(TmPropertyDefaults.DEFAULT_DISABLE_SPLASH_WINDOW),

    /**
     * Directory with override jars. Note! The stored value always ends with a file separator.
     */
    OVERRIDE_LIB(TmPropertyDefaults.DEFAULT_OVERRIDE_LIB),

    /**
     * Jar with SEMLA, returned as url by TmUtilities.getSemlaUrlArray
     */
    SEMLA(TmPropertyDefaults.DEFAULT_SEMLA),

    /**
     * Comma separated list of directories from where http requests will return contents of the matching file
     */
    HTTP_ROOT(TmPropertyDefaults.DEFAULT_HTTP_ROOT),

    /**
     * File read at node startup
     */
    MIB(TmPropertyDefaults.DEFAULT_MIB_FILE),

    /**
     * File read at node startup
     */
    MOM(TmPropertyDefaults.DEFAULT_MOM_FILE),

    /**
     * Logging configuration file
     */
    LOGGING_CONFIG_FILE(TmPropertyDefaults.DEFAULT_LOGGING_CONFIG_FILE)
    ;

    private static final EmLogger LOG = EmLogger.STARTER;
    private static final String EMPTY_STRING = "";
    private static final String MIB_PARSER_JAR = "mibparser.jar";
    private static final String PROBLEM_USER_LEVEL = "Error in test mode configuration data detected at startup";
    private final String defaultValue;
    /**
     * Stays false until setValue succeeds, so readers treat the property as unset even if value
     * holds text.
     */
    private boolean isSet = false;
    private String value = null;

    private TmProperty(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return getStringValue();
    }

    public boolean getBoolean() {
        return Boolean.valueOf(getStringValue());
    }

    public ArrayList<String> getArray() {
        // Expects the property to be set, since getStringValue yields null otherwise; "a,b" gives
        // the list [a, b].
        return new ArrayList<String>(Arrays.asList(getStringValue().split(",")));
    }

    public boolean isSet() {
        return isSet;
    }

    public void setValue(final boolean force, final String value) throws TmException {
        // The first stored value wins unless force is true; setValue(false, "a") then
        // setValue(false, "b") keeps "a". isSet is raised only after validation returns, so a
        // throwing validator leaves the flag as it was.
        if (force || !isSet) {
            this.value = validateValue(value);
            isSet = true;
        }
    }

    public void reset() throws TmException {
        value = null;
        isSet = false;
    }

    public String toShortString() {
        final StringBuilder sb = new StringBuilder(name());
        // Pads the name to 14 characters so values line up in toStringAll; "MIB" gets 11 spaces,
        // while longer names such as LOGGING_CONFIG_FILE get none.
        while (sb.length() < 14) {
            sb.append(' ');
        }
        if (isSet) {
            sb.append(" = ").append(getValue());
        } else {
            sb.append(" : (not set)");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '.' + toShortString();
    }

    private String getStringValue() {
        if (isSet) {
            return value;
        }
        return null;
    }

    private String validateValue(final String wantedValue) throws TmException {
        // The EProps context is filled before any check so every thrown TmException carries the
        // property, the requested value and the previous state.
        EProps ep = new EProps();
        ep.put(EKEY.ACTION, "Validating LauncherTestmode configuration data for " + name());
        ep.put(EKEY.JAVA_METHOD, getClass().getSimpleName() + ".validateValue");
        ep.put(EKEY.JAVA_PARAMS, "" + name() + " = '" + wantedValue + "'");
        ep.put(EKEY.JAVA_INFO, "Old value : " + toString());
        ep.append(EKEY.ENV_OTHER_ENV, "\n   ", "TESTMODE_CFG_FILES=" + System.getenv("TESTMODE_CFG_FILES"));

        if (wantedValue == null) {
            throw new TmException("Cannot set value to 'null', use method reset instead");
        }

        // Empty input falls back to the default, which is written into the value field before the
        // per-property checks run.
        value = wantedValue.equals(EMPTY_STRING) ? defaultValue : wantedValue;

        String correctValue;
        switch (this) {
        case TEST_MODE:
            validateTestMode(value);
            correctValue = value;
            break;

        case DISABLE_SECONDARY_LAUNCHER:
        case DISABLE_SPLASH_WINDOW:
            // No special handling
            correctValue = value;
            break;

        case DISABLE_JARS:
            // Only reached when the default is also empty; then whether the class was loaded from
            // a jar decides the flag.
            if (value.equals(EMPTY_STRING)) {
                value = Boolean.toString(TmUtilities.runningFromEclipse());
            }
            correctValue = value;
            break;

        case OVERRIDE_LIB:
            // Empty means the user's home BLACK_LIB directory and "." means BLACK_LIB under the
            // working directory; the directory must exist before a separator is appended.
            if (value.equals(EMPTY_STRING)) {
                value = getDefaultOverrideLib();
            } else if (value.equals(".")) {
                value = getCurrentBlackLib();
            }
            validatePath(value, true, null);
            correctValue = addSlash(value);
            break;

        case SEMLA: {
            StringBuilder sb = new StringBuilder();
            // Empty or "DEFAULT" becomes home/BLACK_LIB/mibparser.jar and "." becomes
            // working-dir/BLACK_LIB/mibparser.jar; any other text is used as given and must name a
            // readable file ending in "jar".
            if (value.equals(EMPTY_STRING) || value.equals("DEFAULT")) {
                sb.append(getDefaultOverrideLib()).append(MIB_PARSER_JAR);
            } else if (value.equals(".")) {
                sb.append(getCurrentBlackLib()).append(MIB_PARSER_JAR);
            } else {
                sb.append(value);
            }
            value = sb.toString();
            validatePath(value, false, "jar");
            correctValue = value;
            break;
        }

        case HTTP_ROOT:

            ArrayList<String> completeHttpRoots = new ArrayList<String>();
            // Each comma-separated entry is expanded, checked as a readable directory and given a
            // trailing separator, then the entries are joined again; "DEFAULT,." becomes the
            // default root plus working-dir/semla_rbs/, separated by a comma.
            ArrayList<String> httpRoots = new ArrayList<String>(Arrays.asList(value.split(",")));
            for (String httpRoot : httpRoots) {
                if (httpRoot.equals("DEFAULT")) {
                    httpRoot = TmPropertyDefaults.DEFAULT_HTTP_ROOT;
                } else if (httpRoot.equals(".")) {
                    httpRoot = getCurrentRoot();
                }
                validatePath(httpRoot, true, null);
                httpRoot = addSlash(httpRoot);
                completeHttpRoots.add(httpRoot);
            }
            correctValue = completeHttpRoots.get(0);
            for (int i = 1; i < completeHttpRoots.size(); i++) {
                correctValue = correctValue + "," + completeHttpRoots.get(i);
            }
            break;

        case MIB:
        case MOM:
            validatePath(value, false, "xml");
            correctValue = value;
            break;

        case LOGGING_CONFIG_FILE:
            // An empty extension makes validatePath skip the suffix check, so any readable file is
            // accepted.
            validatePath(value, false, EMPTY_STRING);
            correctValue = value;
            break;

        default:
            // Reached only for a constant that has no case above, so adding a constant without a
            // case makes every set of it fail.
            ep.put(EKEY.PROBLEM_USER_LEVEL, "Internal programming error in EMAS");
            ep.put(EKEY.PROBLEM_DESIGNER_LEVEL, "No validation implemented for " + name());
            throw new TmException(ep);
        }
        return correctValue;

    }

    private String addSlash(String path) {
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return path;
    }

    /**
     * Checks run in a fixed order (exists, readable, directory, extension) and stop at the first
     * failure. The extension check applies only when directory is false, so a null extension is
     * harmless for directories. endsWith is a plain suffix test, so "xml" accepts "a.xml".
     */
    private void validatePath(final String path, final boolean directory, final String extension) throws TmException {
        EProps ep = new EProps();
        ep.put(EKEY.ACTION, "Validating path for test mode property " + name());
        ep.put(EKEY.JAVA_PARAMS, "path=" + path + ", directory=" + directory + ", extension=" + extension);

        final StringBuffer sb = new StringBuffer();
        sb.append("Validating property ").append(this.name()).append(" for value: '").append(path).append("'");
        LOG.finest(TmUtilities.getLogMessage(sb.toString()));

        try {
            final File file = new File(path);
            if (!file.exists()) {
                ep.put(EKEY.PROBLEM_USER_LEVEL, PROBLEM_USER_LEVEL);
                ep.put(EKEY.PROBLEM_DESIGNER_LEVEL, "File/directory doesn't exist, " + path);
                throw new TmException("File/directory doesn't exist, " + path, ep, null);
            }

            if (!file.canRead()) {
                ep.put(EKEY.PROBLEM_USER_LEVEL, PROBLEM_USER_LEVEL);
                ep.put(EKEY.PROBLEM_DESIGNER_LEVEL, "No read access, " + path);
                throw new TmException("No read access, " + path, ep, null);
            }
            if (directory && !file.isDirectory()) {
                ep.put(EKEY.PROBLEM_USER_LEVEL, PROBLEM_USER_LEVEL);
                ep.put(EKEY.PROBLEM_DESIGNER_LEVEL, "Not a directory, " + path);
                throw new TmException("Not a directory, " + path, ep, null);
            }

            if (!directory && !"".equals(extension) && !path.endsWith(extension)) {
                ep.put(EKEY.PROBLEM_USER_LEVEL, PROBLEM_USER_LEVEL);
                ep.put(EKEY.PROBLEM_DESIGNER_LEVEL, "Expected extension '" + extension + "' not found for " + path);
                throw new TmException("Expected extension '" + extension + "' not found", ep, null);
            }

        } catch (final TmException e) {
            // Logs the failure with the same message prefix and rethrows, so the caller still
            // receives the TmException.
            LOG.warning(TmUtilities.getLogMessage("Failed " + sb.toString()), e);
            throw e;
        }
    }

    private void validateTestMode(final String value) throws TmException {
        // getEnum matches case-insensitively and returns UNKNOWN for anything else, including
        // null, so "black" passes while "other" fails. The literal "UNKNOWN" also maps to UNKNOWN
        // and is rejected.
        TmTestMode testMode = TmTestMode.getEnum(value);
        if (testMode == TmTestMode.UNKNOWN) {
            EProps ep = new EProps();
            ep.put(EKEY.ACTION, "Validating value for test mode property " + name());
            ep.put(EKEY.JAVA_PARAMS, "value=" + value);
            ep.put(EKEY.PROBLEM_USER_LEVEL, PROBLEM_USER_LEVEL);
            ep.put(EKEY.PROBLEM_DESIGNER_LEVEL, "Expected value should be one of: " + Arrays.toString(TmTestMode.values()));
            throw new TmException("TEST_MODE value '" + value + "' not implemented.", ep, null);
        }
    }

    private String getDefaultOverrideLib() {
        final StringBuilder sb = new StringBuilder();
        // Reads user.home at each call, so a changed system property affects later validations.
        sb.append(System.getProperty("user.home")).append(File.separatorChar).append("BLACK_LIB")
                .append(File.separatorChar);
        return sb.toString();
    }

    private String getCurrentBlackLib() {
        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("user.dir")).append(File.separatorChar).append("BLACK_LIB")
                .append(File.separatorChar);
        return sb.toString();
    }

    private String getCurrentRoot() {
        StringBuilder sb = new StringBuilder();
        // Used only for "." in HTTP_ROOT, resolving to the semla_rbs directory under the working
        // directory.
        sb.append(System.getProperty("user.dir")).append(File.separatorChar).append("semla_rbs")
                .append(File.separatorChar);
        return sb.toString();
    }

    /**
     * @return true if/when at least one property is set.
     */
    public static boolean isAnyPropSet() {
        // Stops at the first set constant; false only when every constant is unset.
        for (TmProperty tmProp : TmProperty.values()) {
            if (tmProp.isSet()) {
                return true;
            }
        }
        return false;
    }

    public static void resetAllProps() {
        for (TmProperty tmProp : TmProperty.values()) {
            // Clears value and isSet on every constant, after which setValue without force accepts
            // new values again.
            tmProp.reset();
        }
    }

    /**
     * @return multiline string with overview of configuration.
     */
    public static String toStringAll() {
        StringBuilder sb = new StringBuilder();
        sb.append("TmProperty:");
        for (TmProperty tmProp : TmProperty.values()) {
            // One line per constant, in declaration order, using the padded form from
            // toShortString.
            sb.append("\n   ").append(tmProp.toShortString());
        }
        return sb.toString();
    }
}
