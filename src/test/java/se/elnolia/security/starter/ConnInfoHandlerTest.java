/*
 * Checks that ConnInfoHandler writes a port to a file under root and the given dirs and reads it
 * back. It also checks that getPort refuses the file once others may read it. ConnInfoHandler is a
 * singleton, so reset calls resetInstance after each test.
 */
package se.elnolia.security.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnInfoHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset() {
        ConnInfoHandler.resetInstance();
    }

    /**
     * Calls init, prepareForWrite, setPortLocal and then setPort, which writes the file.
     * "display:0" turns up as display_0 in the file path.
     */
    private ConnInfoHandler handlerWithPort(int port) {
        String[] dirs = { "host", "display:0" };
        String root = new File(folder.getRoot(), ".launcher").getPath();
        ConnInfoHandler handler = ConnInfoHandler.getInstance();
        handler.init(dirs, root, "10.0.0.1");
        handler.prepareForWrite(dirs, root, "10.0.0.1");
        handler.setPortLocal(port);
        handler.setPort();
        return handler;
    }

    @Test
    public void theWrittenPortIsReadBack() throws Exception {
        assertEquals(4711, handlerWithPort(4711).getPort());
    }

    @Test
    public void aPortFileReadableByOthersIsNotTrusted() throws Exception {
        ConnInfoHandler handler = handlerWithPort(4711);
        File portFile = new File(folder.getRoot(), ".launcher/host/display_0/.portinfo10.0.0.1");
        // Runs the chmod command, so the test needs a system that has it. Exit code 0 means the
        // mode changed.
        assertEquals(0, Runtime.getRuntime().exec(new String[] { "chmod", "644", portFile.getPath() }).waitFor());
        try {
            handler.getPort();
            fail("a port file readable by others was trusted");
        } catch (IOException expected) {
            // Besides throwing IOException, getPort deletes the port file.
            assertFalse(portFile.exists());
        }
    }
}
