package se.elnolia.security.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.elnolia.security.StandInNode;
import se.elnolia.security.launcher.cache.VerifyException;
import se.elnolia.security.launcher.download.SimpleDownloadListener;

public class LauncherTest {

    private static final String SAMPLE = "/em/sample/sample_config.xml";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File cache;
    private StandInNode node;
    private Launchable started;

    @Before
    public void useTemporaryCache() throws Exception {
        cache = folder.newFolder("cache");
        System.setProperty("se.elnolia.security.launcher.cachedirname", cache.getPath());
    }

    @After
    public void stop() {
        if (started != null) {
            started.exit();
        }
        if (node != null) {
            node.stop();
        }
        System.clearProperty("se.elnolia.security.launcher.cachedirname");
    }

    /** A directory holding a copy of the node's file at path with one text replaced. */
    private File overlay(String path, String text, String replacement) throws Exception {
        File overlay = folder.newFolder();
        File file = new File(overlay, path);
        file.getParentFile().mkdirs();
        String content = new String(Files.readAllBytes(new File(StandInNode.ROOT, path).toPath()), "UTF-8");
        Files.write(file.toPath(), content.replace(text, replacement).getBytes("UTF-8"));
        return overlay;
    }

    private static String sampleWindowText() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JFrame
                        && "Sample EM application".equals(((JFrame) window).getTitle())) {
                    return ((JTextArea) ((JFrame) window).getContentPane().getComponent(0)).getText();
                }
            }
            Thread.sleep(100);
        }
        return "";
    }

    @Test
    public void runsTheSampleApplicationFromTheNode() throws Exception {
        node = new StandInNode();
        Properties arguments = new Properties();
        arguments.setProperty("protocol", "http");
        arguments.setProperty("hostname", node.hostname());
        started = new Launcher().runApplication(SAMPLE, node.hostname(), arguments, null);

        assertNotNull(started);
        String text = sampleWindowText();
        assertTrue(text, text.contains("NE: " + node.hostname()));
        assertTrue(text, text.contains("greeting=Hello from the stand-in node"));
        assertTrue(text, text.contains("color=blue"));
        assertTrue(text, text.contains("This line is read from common.jar"));
        assertTrue(text, text.contains("This line is read from referenced.jar"));

        for (String cached : new String[] { "CXC1111111/R1A/sample.jar", "CXC2222222/R1A/common.jar",
                "CXC3333333/R1A/referenced.jar", "CXC1737124_3/R524A01/launcher.jar",
                "CXC1111110/R1A/sample_config.xml", "CXC3333330/R1A/referenced_config.xml" }) {
            assertTrue(cached, new File(cache, cached).isFile());
        }
        List<String> installed = Arrays.asList(new InstalledApplications().getCachedFiles("CXC1111110"));
        assertTrue(installed.toString(), installed.contains(new File(cache, "CXC1111111/R1A/sample.jar").getPath()));
        assertTrue(installed.toString(), installed.contains(new File(cache, "CXC3333333/R1A/referenced.jar").getPath()));
    }

    @Test
    public void aJarThatIsUnsignedOrSignedByAnUnknownKeyIsRefusedAndNotCached() throws Exception {
        for (String jars : new String[] { "unsigned", "untrusted" }) {
            node = new StandInNode(new File("stubs/node/target", jars));
            try {
                new Launcher().runApplication(SAMPLE, node.hostname(), new Properties(), null);
                fail(jars + " jar was started");
            } catch (LauncherException e) {
                assertTrue(jars + ": " + e.getCause(), e.getCause() instanceof VerifyException);
            }
            assertFalse(new File(cache, "CXC1111111/R1A/sample.jar").exists());
            node.stop();
        }
    }

    @Test
    public void aJarMissingOnTheNodeIsNamed() throws Exception {
        node = new StandInNode(overlay(SAMPLE, "/em/sample/lib", "/em/missing/lib"));
        try {
            new Launcher().runApplication(SAMPLE, node.hostname(), new Properties(), null);
            fail("started without its jar");
        } catch (LauncherException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("sample.jar"));
        }
    }

    @Test(expected = LauncherException.class)
    public void aConfigurationFileThatIsNotThereFails() throws Exception {
        node = new StandInNode();
        new Launcher().runApplication("/em/sample/missing_config.xml", node.hostname(), new Properties(), null);
    }

    @Test
    public void servesTheRunningApplication() throws Exception {
        node = new StandInNode();
        Launcher launcher = new Launcher();
        started = launcher.runApplication(SAMPLE, node.hostname(), new Properties(), null);

        String jar = launcher.getFile(new java.net.URL(node.url(), "/em/common/lib/common.jar"), "common.jar",
                "CXC2222222", "R1A", new SimpleDownloadListener());
        assertEquals(new File(cache, "CXC2222222/R1A/common.jar").getPath(), jar);

        StandInNode otherRevision = new StandInNode(overlay(SAMPLE,
                "<EM_APPLICATION_CONFIG_FILE CUSTOM_APPL_PROD_NO=\"CXC1111110\" CUSTOM_APPL_REV=\"R1A\"/>",
                "<EM_APPLICATION_CONFIG_FILE CUSTOM_APPL_PROD_NO=\"CXC1111110\" CUSTOM_APPL_REV=\"R2A\"/>"));
        StandInNode sameRevision = new StandInNode();
        try {
            launcher.NESwitch(otherRevision.hostname(), started);
            fail("switched to a node with another revision");
        } catch (RevisionMismatchException expected) {
            assertEquals(node.url(), launcher.getNEAddress(started));
        }
        launcher.NESwitch(sameRevision.hostname(), started);
        assertEquals(sameRevision.url(), launcher.getNEAddress(started));
        otherRevision.stop();
        sameRevision.stop();

        final Object[] exited = new Object[1];
        launcher.setMetaLauncher(new MetaLauncher() {
            @Override
            public void onExit(VersionedLauncherInterface vl) {
                exited[0] = vl;
            }
        });
        launcher.onExit(started);
        assertSame(launcher, exited[0]);
        assertTrue(launcher.getRunningApplications().isEmpty());
    }
}
