package se.elnolia.security.launcher.testmode;

/**
 * Interface to semla for creation of objects.
 */
public interface TmStarterInterface {

    final String SEMLA_PROPERTIES = "SEMLA_PROPERTIES";


    String getStarterOneLinerPresentationMessage();

    /**
     * Returns the usage message for the given parameter.
     * 
     * @param parameter
     *            as upper case string.
     * @return One-liner single String parameter usage message.
     */
    String getParameterUsageMessage(final String parameter);

    void startStubbedWebServer() throws Exception;

    Object setStubbedNode();

    void initStubbedNodeWithMib(final String mibFile);

    void initStubbedNodeWithMom(final String momFile);

    void initStubbedNode(final String mibFile, final String momFile);
}
