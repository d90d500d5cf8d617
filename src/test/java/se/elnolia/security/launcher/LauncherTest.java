/*
 * Starts the sample application through Launcher against a StandInNode served from this JVM, and
 * checks its window text, the cache contents, signature checks, the alternate software server
 * path, https host checks and switching nodes. Each test gets a fresh cache folder through a
 * system property set before it. The fields started and node hold what the test opened, so the
 * After method exits the application and stops the node even when an assertion fails. Tests that
 * edit one node file build an overlay directory, which StandInNode searches before its own tree.
 */
package se.elnolia.security.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.elnolia.security.StandInNode;
import se.elnolia.security.launcher.cache.VerifyException;
import se.elnolia.security.launcher.download.DownloadManager;
import se.elnolia.security.launcher.download.SimpleDownloadListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class LauncherTest {

    private static final String SAMPLE = "/em/sample/sample_config.xml";

    static {
        // trusts the https keys of the stand-in node, for the node's address and for another host
        System.setProperty("se.elnolia.security.launcher.node_credential_trust_anchor", "stubs/node/target/tls-anchors");
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File cache;
    private StandInNode node;
    private Launchable started;

    @Before
    public void useTemporaryCache() throws Exception {
        // Setting the cache property before each test keeps files cached by one test from changing
        // what the next one downloads.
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
        // The copy keeps the node's relative path, so StandInNode finds it first and serves the
        // edited text in place of the original file.
        File overlay = folder.newFolder();
        File file = new File(overlay, path);
        file.getParentFile().mkdirs();
        String content = new String(Files.readAllBytes(new File(StandInNode.ROOT, path).toPath()), "UTF-8");
        Files.write(file.toPath(), content.replace(text, replacement).getBytes("UTF-8"));
        return overlay;
    }

    private static String sampleWindowText() throws InterruptedException {
        // Polls every 100 ms, up to 100 times, for about ten seconds. It returns the text of the
        // first component of the content pane of the showing frame with that title. If no such
        // frame appears it returns an empty string, so the caller's contains checks fail with that
        // empty text. Several tests call it only to wait until the application is up.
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

        // Each cache entry is product/revision/file; the slash in CXC1737124/3 becomes an
        // underscore in the directory name.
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
        // Each pass serves the sample from an overlay of unsigned or untrusted jars. It expects a
        // VerifyException as the cause and no sample.jar in the cache.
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
    public void aCachedJarThatIsUnsignedOrSignedByAnUnknownKeyIsDownloadedAgain() throws Exception {
        node = new StandInNode();
        File cached = new File(cache, "CXC1111111/R1A/sample.jar");
        byte[] signed = Files.readAllBytes(new File(StandInNode.ROOT, "em/sample/lib/sample.jar").toPath());
        for (String jars : new String[] { "unsigned", "untrusted" }) {
            cached.getParentFile().mkdirs();
            // The rejected jar is planted in the cache before the run; afterwards the cache must
            // hold the signed bytes from the node, so the planted copy was replaced by a new
            // download.
            Files.copy(new File("stubs/node/target", jars + "/em/sample/lib/sample.jar").toPath(), cached.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            started = new Launcher().runApplication(SAMPLE, node.hostname(), new Properties(), null);
            sampleWindowText();
            started.exit();
            assertArrayEquals(jars, signed, Files.readAllBytes(cached.toPath()));
        }
    }

    @Test
    public void aNodeLauncherWithoutAManifestLeavesTheExecutingLauncherInUse() throws Exception {
        node = new StandInNode();
        // The first run caches the node's launcher; the second node serves an empty zip with no
        // manifest in its place, and the sample must still start.
        started = new Launcher().runApplication(SAMPLE, node.hostname(), new Properties(), null);
        sampleWindowText();
        started.exit();
        node.stop();
        File overlay = folder.newFolder();
        new File(overlay, "em/launcher").mkdirs();
        new ZipOutputStream(Files.newOutputStream(new File(overlay, "em/launcher/launcher.jar").toPath())).close();
        node = new StandInNode(overlay);
        started = new Launcher().runApplication(SAMPLE, node.hostname(), new Properties(), null);
        assertTrue(sampleWindowText().contains("This line is read from common.jar"));
    }

    @Test
    public void aConfigurationFileWithCharactersSplitBetweenReadsIsRead() throws Exception {
        // 3000 euro signs make 9000 bytes of three-byte UTF-8 sequences, so reads in fixed-size
        // chunks can end in the middle of a character.
        String greeting = new String(new char[3000]).replace('\0', '\u20ac');
        node = new StandInNode(overlay(SAMPLE, "Hello from the stand-in node", greeting));
        started = new Launcher().runApplication(SAMPLE, node.hostname(), new Properties(), null);
        assertTrue(sampleWindowText().contains("greeting=" + greeting));
    }

    @Test
    public void aFileMissingOnTheNodeIsFetchedFromTheAlternatePathOfASoftwareServer() throws Exception {
        // The software server holds tool.jar, a copy of the node's launcher.jar, under the
        // directory name CXC1737124%3. The node holds only swserver_address.cfg, which gives the
        // software server's URL.
        File swRoot = folder.newFolder();
        File file = new File(swRoot, "CXC1737124%3/R524A01/tool.jar");
        file.getParentFile().mkdirs();
        Files.copy(new File(StandInNode.ROOT, "em/launcher/launcher.jar").toPath(), file.toPath());
        StandInNode swServer = new StandInNode(swRoot);
        File nodeRoot = folder.newFolder();
        new File(nodeRoot, "em").mkdir();
        Files.write(new File(nodeRoot, "em/swserver_address.cfg").toPath(), swServer.url().toString().getBytes("UTF-8"));
        node = new StandInNode(nodeRoot);

        // The requested path /em/nowhere/tool.jar is on neither server, so the returned cache path
        // proves the file came through the software server's alternate path.
        String jar = new Launcher().getFile(new URL(node.url(), "/em/nowhere/tool.jar"), "tool.jar", "CXC1737124/3",
                "R524A01", new SimpleDownloadListener());
        assertEquals(new File(cache, "CXC1737124_3/R524A01/tool.jar").getPath(), jar);
        swServer.stop();
    }

    /** An https node on a free loopback port, with the stand-in https key of the given name. */
    private static HttpsServer httpsNode(String name) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream("stubs/node/target/tls-" + name + ".jks");
        keys.load(in, password);
        in.close();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the context use the platform defaults; the
        // server only presents its own key and trusts no client.
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 4);
                OutputStream out = exchange.getResponseBody();
                out.write("node".getBytes("UTF-8"));
                out.close();
            }
        });
        server.start();
        return server;
    }

    @Test(timeout = 30000)
    public void anHttpsNodeIsTrustedOnlyUnderTheNameInItsCertificate() throws Exception {
        // For node the download must return the body node; for other it must fail. An unexpected
        // success for other raises an AssertionError, which is not an Exception, so the catch does
        // not hide it. An unexpected failure for node reaches the catch, whose check then fails.
        for (String name : new String[] { "node", "other" }) {
            HttpsServer server = httpsNode(name);
            URL url = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/em/emapplications.xml");
            try {
                assertEquals("node", new DownloadManager().downloadToString(url, new SimpleDownloadListener()));
                assertEquals("node", name);
            } catch (Exception e) {
                assertEquals(e.toString(), "other", name);
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void aJarMissingOnTheNodeIsNamed() throws Exception {
        // Rewriting the jar's directory in the configuration points at a path that does not exist
        // on the node, and the error must name the missing sample.jar.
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

        // While the application runs, getFile of an already cached jar returns its cache path.
        String jar = launcher.getFile(new java.net.URL(node.url(), "/em/common/lib/common.jar"), "common.jar",
                "CXC2222222", "R1A", new SimpleDownloadListener());
        assertEquals(new File(cache, "CXC2222222/R1A/common.jar").getPath(), jar);

        // The other-revision node serves the sample configuration with R2A in place of R1A; the
        // same-revision node serves it unchanged.
        StandInNode otherRevision = new StandInNode(overlay(SAMPLE,
                "<EM_APPLICATION_CONFIG_FILE CUSTOM_APPL_PROD_NO=\"CXC1111110\" CUSTOM_APPL_REV=\"R1A\"/>",
                "<EM_APPLICATION_CONFIG_FILE CUSTOM_APPL_PROD_NO=\"CXC1111110\" CUSTOM_APPL_REV=\"R2A\"/>"));
        StandInNode sameRevision = new StandInNode();
        try {
            launcher.NESwitch(otherRevision.hostname(), started);
            fail("switched to a node with another revision");
        } catch (RevisionMismatchException expected) {
            // A refused switch leaves the application bound to its first node.
            assertEquals(node.url(), launcher.getNEAddress(started));
        }
        launcher.NESwitch(sameRevision.hostname(), started);
        assertEquals(sameRevision.url(), launcher.getNEAddress(started));
        otherRevision.stop();
        sameRevision.stop();

        final Object[] exited = new Object[1];
        // A recording meta launcher replaces the default one, so onExit is observed without ending
        // the JVM.
        launcher.setMetaLauncher(new MetaLauncher() {
            @Override
            public void onExit(VersionedLauncherInterface vl) {
                exited[0] = vl;
            }
        });
        launcher.onExit(started);
        // The launcher reports itself to its meta launcher once its last application has been
        // removed.
        assertSame(launcher, exited[0]);
        assertTrue(launcher.getRunningApplications().isEmpty());
    }
}
