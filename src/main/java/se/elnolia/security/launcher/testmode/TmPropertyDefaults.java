/*
 * Holds default string values for test-mode launcher properties. The path defaults are built by
 * joining relative segments onto a shared root derived from PropertyConstants.PROPERTY_ROOT.
 */
package se.elnolia.security.launcher.testmode;

import se.elnolia.security.launcher.util.PropertyConstants;

public class TmPropertyDefaults {
    /**
     * Ends with a slash so the defaults below can append relative paths directly.
     */
    private static final String SEMLA_ROOT = PropertyConstants.PROPERTY_ROOT + "/crbs/oam/client/emasBl/semlaSwU/";

    public static final String DEFAULT_DISABLE_JARS = "";
    public static final String DEFAULT_DISABLE_SECONDARY_LAUNCHER = "false";
    public static final String DEFAULT_DISABLE_SPLASH_WINDOW = "false";
    public static final String DEFAULT_HTTP_ROOT = SEMLA_ROOT + "html/lte_rbs/";
    public static final String DEFAULT_LOGGING_CONFIG_FILE = "";
    public static final String DEFAULT_MIB_FILE = SEMLA_ROOT + "xml/nclidump.xml";
    /**
     * Built from DEFAULT_HTTP_ROOT, so changing the HTTP root also moves this default.
     */
    public static final String DEFAULT_MOM_FILE = DEFAULT_HTTP_ROOT + "cello/oe/xml/CelloMOM.xml";
    public static final String DEFAULT_OVERRIDE_LIB = "";
    public static final String DEFAULT_SEMLA = "";
    public static final String DEFAULT_TEST_MODE = "";

}
