/*
 * Checks that ConfigurationAccess, obtained from ConfigurationAccessFactory, reads every element
 * kind of an EM application configuration. Each check runs once through setFileContent and once
 * through setFileContentForPartialParsing, with the same results expected. Empty input must be
 * refused with ParserInputEmptyException. Input that carries a DOCTYPE must end in a
 * ParserException in both modes.
 */
package se.elnolia.security.launcher.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConfigurationAccessTest {

    /**
     * Holds one element of each kind, except two CUSTOM_APPL_PARAMETERS. Every attribute has a
     * distinct value, so a value read from the wrong attribute or element shows up as a mismatch.
     */
    private static final String CONFIGURATION = "<?xml version=\"1.0\"?>\n<EM_APPLICATION_CONFIGURATION>\n"
            + "<EM_APPLICATION CUSTOM_APPL_INIT_CLASS=\"se.x.Main\" CUSTOM_APPL_NAME=\"Sample\""
            + " CUSTOM_APPL_PROD_NO=\"CXC1\" CUSTOM_APPL_REV=\"R1A\"/>\n"
            + "<EM_APPLICATION_CONFIG_FILE CUSTOM_APPL_PROD_NO=\"CXC2\" CUSTOM_APPL_REV=\"R2A\"/>\n"
            + "<CUSTOM_APPL_JAVA_VERSION MIN=\"1.8\" RECOMMENDED=\"17\"/>\n"
            + "<CUSTOM_APPL_PARAMETERS PARAMETERNAME=\"color\" VALUE=\"blue\"/>\n"
            + "<CUSTOM_APPL_PARAMETERS PARAMETERNAME=\"size\" VALUE=\"2\"/>\n"
            + "<EM_APPLICATION_FILE FILE_NAME=\"a.jar\" FILE_PROD_NO=\"CXC3\" FILE_REV=\"R3A\" FILE_PATH=\"/em/a\"/>\n"
            + "<EM_COMMON_APPLICATION_FILE FILE_NAME=\"c.jar\" FILE_PROD_NO=\"CXC4\" FILE_REV=\"R4A\" FILE_PATH=\"/em/c\"/>\n"
            + "<EM_APPLICATION_SEE REF_NAME=\"r.jar\" FILE_NAME=\"r.xml\" FILE_PATH=\"/em/r\"/>\n"
            + "<EM_LAUNCHER_FILE FILE_NAME=\"launcher.jar\" FILE_PROD_NO=\"CXC1737124/3\" FILE_REV=\"R523A01\" FILE_PATH=\"/em/l\"/>\n"
            + "<EM_LAUNCHER_SEE REF_NAME=\"launcher.jar\" FILE_NAME=\"l.xml\" FILE_PATH=\"/em/ls\"/>\n"
            + "</EM_APPLICATION_CONFIGURATION>\n";

    @Test
    public void everyElementIsReadWithTotalAndPartialParsing() throws Exception {
        // false goes through setFileContent and true through setFileContentForPartialParsing, as
        // chosen in access.
        for (boolean partial : new boolean[] { false, true }) {
            ConfigurationAccess access = access(CONFIGURATION, partial);

            EmApplication application = access.getEmApplication();
            assertEquals("se.x.Main", application.getCustomApplInitClass());
            assertEquals("Sample", application.getCustomApplName());
            assertEquals("CXC1", application.getCustomApplProdNo());
            assertEquals("R1A", application.getCustomApplRev());
            assertEquals("CXC2", access.getEmApplicationConfiguration().getCustomApplProdNo());
            assertEquals("R2A", access.getEmApplicationConfiguration().getCustomApplRev());
            assertEquals("1.8", access.getCustomApplJavaVersion().getMin());
            assertEquals("17", access.getCustomApplJavaVersion().getRecommended());

            List<String> parameters = new ArrayList<String>();
            for (CustomApplParameters parameter : access.getCustomApplParameters()) {
                parameters.add(parameter.getParameterName() + "=" + parameter.getValue());
            }
            // Joining the pairs as "name=value" lets one comparison check both the count and the
            // document order of the two parameters.
            assertEquals("[color=blue, size=2]", parameters.toString());

            assertFile(access.getEmApplicationFile(), "a.jar CXC3 R3A /em/a");
            assertFile(access.getEmCommonApplicationFile(), "c.jar CXC4 R4A /em/c");
            assertFile(access.getEmLauncherFile(), "launcher.jar CXC1737124/3 R523A01 /em/l");
            assertSee(access.getEmApplicationSee(), "r.jar r.xml /em/r");
            assertSee(access.getEmLauncherSee(), "launcher.jar l.xml /em/ls");
        }
    }

    /**
     * Takes a fresh instance from the factory for each call. emptyInputIsRefused calls only
     * setFileContent, so the empty check must happen there, before any getter.
     */
    private static ConfigurationAccess access(String content, boolean partial) throws ParserInputEmptyException {
        ConfigurationAccess access = ConfigurationAccessFactory.getConfigurationAccess();
        if (partial) {
            access.setFileContentForPartialParsing(content);
        } else {
            access.setFileContent(content);
        }
        return access;
    }

    /**
     * Formats each file as "name prodNo rev path" and brackets the list the way List.toString
     * does. The expected text must therefore be the one and only entry; a second file would add ",
     * ..." and fail.
     */
    private static void assertFile(Iterable<EmApplicationFile> files, String expected) {
        List<String> found = new ArrayList<String>();
        for (EmApplicationFile file : files) {
            found.add(file.getFileName() + " " + file.getFileProdNo() + " " + file.getFileRev() + " " + file.getFilePath());
        }
        assertEquals("[" + expected + "]", found.toString());
    }

    /**
     * Works like assertFile, for the see references with refName, fileName and filePath.
     */
    private static void assertSee(Iterable<EmApplicationSee> sees, String expected) {
        List<String> found = new ArrayList<String>();
        for (EmApplicationSee see : sees) {
            found.add(see.getRefName() + " " + see.getFileName() + " " + see.getFilePath());
        }
        assertEquals("[" + expected + "]", found.toString());
    }

    @Test(expected = ParserInputEmptyException.class)
    public void emptyInputIsRefused() throws Exception {
        ConfigurationAccessFactory.getConfigurationAccess().setFileContent("");
    }

    @Test
    public void aDoctypeIsRefused() throws Exception {
        // Keeps CONFIGURATION after its first line, the XML declaration, and puts a DOCTYPE with
        // an internal entity after a new declaration. The rest of the document is the valid one.
        String withDoctype = "<?xml version=\"1.0\"?>\n<!DOCTYPE EM_APPLICATION_CONFIGURATION [<!ENTITY x \"y\">]>\n"
                + CONFIGURATION.substring(CONFIGURATION.indexOf('\n') + 1);
        for (boolean partial : new boolean[] { false, true }) {
            try {
                // getEmApplication makes the content get parsed. Reaching fail means the DOCTYPE
                // was accepted in that mode.
                access(withDoctype, partial).getEmApplication();
                fail("a DOCTYPE was parsed");
            } catch (ParserException expected) {
                // refused
            }
        }
    }
}
