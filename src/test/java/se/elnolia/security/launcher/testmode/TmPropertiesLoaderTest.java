/*
 * Runs TmPropertiesLoader.loadProperties on arguments set through the global
 * CliArguments.CLI_ARGUMENTS and checks the TmProperty values it leaves behind. Both are shared
 * state, so reset clears the arguments and resets every TmProperty after each test. Without that,
 * values would carry over between tests.
 */
package se.elnolia.security.launcher.testmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.download.SimpleDownloadListener;
import se.elnolia.security.utils.CliArguments;

/**
 * The test mode properties as Starter.main loads them, and the stubbed web server of the stand-in SEMLA.
 */
public class TmPropertiesLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset() throws Exception {
        CliArguments.CLI_ARGUMENTS.getProperties().clear();
        for (TmProperty property : TmProperty.values()) {
            property.reset();
        }
    }

    @Test
    public void theStubbedWebServerServesTheNodeOfHttpRoot() throws Exception {
        // Gives SEMLA=DEFAULT a temporary user.home whose BLACK_LIB folder holds mibparser.jar.
        File home = folder.newFolder("home");
        new File(home, "BLACK_LIB").mkdir();
        Files.copy(new File("stubs/semla/target/mibparser.jar").toPath(),
                new File(home, "BLACK_LIB/mibparser.jar").toPath());
        System.setProperty("user.home", home.getPath());
        // HTTP_ROOT lists two directories separated by a comma, and the first is empty. The
        // download below can then only succeed if later roots are searched too.
        CliArguments.CLI_ARGUMENTS.initArguments(new String[] { "SEMLA=DEFAULT",
                "HTTP_ROOT=" + folder.newFolder("empty").getPath() + ",stubs/node/root", "hostname=127.0.0.1" });
        TmPropertiesLoader.loadProperties();

        TmUtilitiesExt.startStubbedWebServer();

        String applications = new DownloadManager().downloadToString(
                new URL("http://127.0.0.1/em/emapplications.xml"), new SimpleDownloadListener());
        assertTrue(applications, applications.contains("Sample Element Manager"));
    }

    @Test
    public void propertiesFromAFileAndTheCommandLineAreStoredAndRemovedFromTheArguments() throws Exception {
        File config = folder.newFile("testmode.cfg");
        Files.write(config.toPath(), "DISABLE_SPLASH_WINDOW=true\n".getBytes("UTF-8"));
        // TESTMODE_CFG_FILES names a file that adds DISABLE_SPLASH_WINDOW. hostname is not a test
        // mode property.
        CliArguments.CLI_ARGUMENTS.initArguments(new String[] { "TESTMODE_CFG_FILES=" + config.getPath(),
                "DISABLE_SECONDARY_LAUNCHER=true", "hostname=127.0.0.1" });

        TmPropertiesLoader.loadProperties();

        assertTrue(TmProperty.DISABLE_SPLASH_WINDOW.getBoolean());
        assertTrue(TmProperty.DISABLE_SECONDARY_LAUNCHER.getBoolean());
        Properties left = new Properties();
        left.setProperty("hostname", "127.0.0.1");
        // Properties equality compares all entries. This proves that both test mode keys were
        // removed from the arguments and only hostname was kept.
        assertEquals(left, CliArguments.CLI_ARGUMENTS.getProperties());
    }

    @Test
    public void aSemlaJarNamedByItsPathIsUsed() throws Exception {
        String jar = "stubs/semla/target/mibparser.jar";
        CliArguments.CLI_ARGUMENTS.initArguments(new String[] { "SEMLA=" + jar, "HTTP_ROOT=stubs/node/root" });
        TmPropertiesLoader.loadProperties();
        // A SEMLA value other than DEFAULT is kept as the path given.
        assertEquals(jar, TmProperty.SEMLA.getValue());
    }

    @Test(expected = TmException.class)
    public void anUnknownTestModeFails() throws Exception {
        CliArguments.CLI_ARGUMENTS.initArguments(new String[] { "TEST_MODE=NONSENSE" });
        // An unknown TEST_MODE value must make loadProperties throw TmException.
        TmPropertiesLoader.loadProperties();
    }
}
