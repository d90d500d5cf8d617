package se.elnolia.security.launcher.testmode;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

import se.elnolia.security.launcher.eprops.EKEY;
import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.launcher.util.PropertyConstants;
import se.elnolia.security.utils.CliArguments;
import se.elnolia.security.utils.EmLogger;

/**
 * Loads Properties belonging to Testmode:
 * <p>
 * Sources, processed in this order: <br />
 * 1. Config files listed in environment variable TESTMODE_CFG_FILES (comma separated) <br />
 * 2. Config files listed in command line property TESTMODE_CFG_FILES (comma separated) <br />
 * 3. Command line "<PropertyName>" <br />
 * </p>
 * Afterwards, properties are adjusted according to the selected TEST_MODE.<br />
 */
public class TmPropertiesLoader {
    /** The logger of the Launcher */
    private static final EmLogger LOG = EmLogger.STARTER;

    private static final String CONFIG_FILES = "TESTMODE_CFG_FILES";
    private final static String ROOT_DIR_TOKEN = "%ROOT_DIR%";
    /**
     * Static and kept across calls. Only the last source is recorded per property, since put
     * replaces the entry.
     */
    private static TreeMap<TmProperty, String> usedProperties = new TreeMap<TmProperty, String>();

    public static void loadProperties() throws TmException {
        final Properties cliProperties = CliArguments.CLI_ARGUMENTS.getProperties();
        final EProps rev = EProps.getRevisionProperties();
        final EProps ep = new EProps();
        try {

            // LOOK FOR FILES WITH TM PROPERTIES ON ENVIRONMENT
            // ----------------------------------------------------------------------------------------------------
            String configFilesStr;
            ep.put(EKEY.ACTION, "Loading testmode properties from files defined by environment variable");
            if ((configFilesStr = System.getenv(CONFIG_FILES)) != null) {
                // The environment entry sets the revision text. A command line list is appended to
                // it as a further line.
                rev.set(EKEY.ENV_TESTMODE_CFG_FILES, "From ENV : " + CONFIG_FILES + "=" + configFilesStr);
                ep.set(EKEY.ENV_TESTMODE_CFG_FILES, "From ENV : " + CONFIG_FILES + "=" + configFilesStr);
                loadPropertiesFromFile("FILE (environment)", configFilesStr);
            }

            // LOOK FOR FILES WITH TM PROPERTIES ON COMMANDLINE
            // ----------------------------------------------------------------------------------------------------
            ep.put(EKEY.ACTION, "Loading testmode properties from files defined on command line");
            if ((configFilesStr = cliProperties.getProperty(CONFIG_FILES)) != null) {
                // Dropped so the file list is not left among the command line arguments, just as
                // recognised testmode keys are below.
                CliArguments.CLI_ARGUMENTS.removeProperty(CONFIG_FILES);
                rev.append(EKEY.ENV_TESTMODE_CFG_FILES, "\n   ", "From cmdline : " + configFilesStr);
                loadPropertiesFromFile("FILE (property)", configFilesStr);
            }

            // LOOK FOR TM PROPERTIES ON COMMANDLINE
            // ----------------------------------------------------------------------------------------------------
            ep.put(EKEY.ACTION, "Removing parsed testmode arguments from command line arguments");
            // A null file marks the command line source, and storeLogInfo then omits the file
            // line.
            ArrayList<String> validProperties = storeAllValidProperties(cliProperties, "CLI", null);
            CliArguments.CLI_ARGUMENTS.removeProperties(validProperties);

            // Runs only after every source is read, so TEST_MODE may come from any of them.
            setPropertiesAccordingToTestMode();

            // DONE
            // ----------------------------------------------------------------------------------------------------
            final String resultingConfig = TmProperty.toStringAll();
            LOG.finest(TmUtilities.getLogMessage("Loaded properties from config files and CLI arguments:\n   " + resultingConfig));
            rev.put(EKEY.ENV_TESTMODE_CFG, "LauncherTestMode configuration: " + resultingConfig);

        } catch (final Exception e) {
            ep.put(EKEY.PROBLEM_USER_LEVEL, "Failed loading configuration data at startup");
            ep.put(EKEY.PROBLEM_DESIGNER_LEVEL, "Failed parsing LauncherTestMode configuration data");
            ep.put(EKEY.JAVA_INFO, "Loaded so far : " + TmProperty.toStringAll());
            throw new TmException(null, ep, e);

        }
    }

    private static void loadPropertiesFromFile(final String source, final String filesStr) throws TmException {

        final EProps ep = new EProps();
        ep.put(EKEY.ACTION, "Load test mode config from file");
        try {
            // No trimming is done, so spaces around commas stay in the path. An empty entry, as in
            // "a,,b" or an empty variable, opens "" and fails with an IOException.
            final String[] configFiles = filesStr.split(",");
            for (final String configFile : configFiles) {
                // Updated per file so the error report names the file that failed.
                ep.put(EKEY.INPUT_FILE, configFile);
                final Properties properties = new Properties();
                try (final FileInputStream fis = new FileInputStream(configFile)) {
                    properties.load(fis);
                }
                ep.put(EKEY.ACTION, "Validate and store all test mode config from file");
                // The returned keys are ignored here. Only command line keys are removed
                // afterwards.
                storeAllValidProperties(properties, source, configFile);
            }
        } catch (final IOException e) {
            // Only I/O errors are handled here. A TmException from storing values passes through
            // unchanged.
            LOG.finest(TmUtilities.getLogMessage("Failed loading test mode properties from file: '" + ep.get(EKEY.INPUT_FILE) + "'"), e);
            throw new TmException("Failed loading test mode properties from file'", ep, e);
        }

    }

    /**
     * Store all properties whose key names a test mode property.
     *
     * @param properties
     * @param source
     * @param configFile
     * @return the keys of the recognized properties
     * @throws TmException
     */
    private static ArrayList<String> storeAllValidProperties(final Properties properties, final String source, final String configFile) throws TmException {
        // Keys with a valid name, returned so the caller (CLI) can remove them
        final ArrayList<String> validPropertyKeys = new ArrayList<String>();
        TmProperty tmProperty;
        String value;

        for (final Object tmpKey : properties.keySet()) {
            // Properties loaded from a file always have String keys. Command line properties are
            // assumed to as well.
            final String key = (String) tmpKey;
            value = properties.getProperty(key);
            // Every occurrence is replaced, e.g. "%ROOT_DIR%/lib" becomes PROPERTY_ROOT followed
            // by "/lib".
            if (value.contains(ROOT_DIR_TOKEN)) {
                value = value.replace(ROOT_DIR_TOKEN, PropertyConstants.PROPERTY_ROOT);
            }
            if ((tmProperty = storeValue(key, value)) != null) {
                validPropertyKeys.add(key);
                storeLogInfo(tmProperty, source, configFile);
            }
        }
        return validPropertyKeys;
    }

    /**
     * Check if key is a valid test mode property and store value
     *
     * @param key
     * @param value
     */
    public static TmProperty storeValue(final String key, final String value) throws TmException {
        try {
            // Check if key is a valid property
            final TmProperty tmProperty = Enum.valueOf(TmProperty.class, key);
            // If yes, set value of property
            tmProperty.setValue(true, value);
            return tmProperty;
        } catch (final IllegalArgumentException e) {
            LOG.finest(TmUtilities.getLogMessage("Property '" + key + "' is not recognized as a TESTMODE property"));
            return null;
        }
    }

    private static void storeLogInfo(final TmProperty tmProperty, final String source, final String file) {
        final StringBuffer sb = new StringBuffer();
        sb.append("\n      ");
        sb.append(source);
        if (file != null) {
            sb.append("\n      ");
            sb.append(file);
        }
        usedProperties.put(tmProperty, sb.toString());
    }

    private static void setPropertiesAccordingToTestMode() {

        // Without TEST_MODE no property is adjusted.
        if (!TmProperty.TEST_MODE.isSet()) {
            return;
        }

        // Modes not listed below leave all properties as loaded.
        switch (TmTestMode.getEnum(TmProperty.TEST_MODE.getValue())) {
        case BLACK:
            TmProperty.HTTP_ROOT.reset();
            TmProperty.MIB.reset();
            TmProperty.MOM.reset();
            TmProperty.DISABLE_JARS.setValue(false, "false");
            TmProperty.DISABLE_SECONDARY_LAUNCHER.setValue(false, "false");
            TmProperty.DISABLE_SPLASH_WINDOW.setValue(false, "false");
            TmProperty.OVERRIDE_LIB.setValue(false, "");
            break;

        case COMMIT:
            TmProperty.HTTP_ROOT.setValue(false, "");
            TmProperty.MIB.setValue(false, "");
            TmProperty.MOM.setValue(false, "");
            TmProperty.DISABLE_JARS.setValue(false, "true");
            TmProperty.DISABLE_SECONDARY_LAUNCHER.setValue(false, "true");
            TmProperty.DISABLE_SPLASH_WINDOW.setValue(false, "true");
            TmProperty.OVERRIDE_LIB.setValue(false, "");
            break;

        // Unlike the other modes, ECLIPSE leaves OVERRIDE_LIB untouched, and only it sets SEMLA.
        case ECLIPSE:
            TmProperty.HTTP_ROOT.setValue(false, "");
            TmProperty.MIB.setValue(false, "");
            TmProperty.MOM.setValue(false, "");
            TmProperty.SEMLA.setValue(false, "");
            TmProperty.DISABLE_JARS.setValue(false, "true");
            TmProperty.DISABLE_SECONDARY_LAUNCHER.setValue(false, "true");
            TmProperty.DISABLE_SPLASH_WINDOW.setValue(false, "false");
            break;

        }
    }

}
