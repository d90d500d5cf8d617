package se.elnolia.security.launcher.testmode;

/**
 * Test modes accepted by the TEST_MODE property.
 */
public enum TmTestMode {

    BLACK,

    COMMIT,

    ECLIPSE,

    UNKNOWN;

    /**
     * 
     * @param value
     *            string, upper case or not
     * @return specific enum value or UNKNOWN if value is not recognized
     */
    public static TmTestMode getEnum(final String value) {
        for (TmTestMode testMode : TmTestMode.values()) {
            if (testMode.toString().equalsIgnoreCase(value)) {
                return testMode;
            }
        }
        return UNKNOWN;
    }
}
