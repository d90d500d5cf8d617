/*
 * Runs What, ShowVersion and EmPatcherMain as separate java processes on target/launcher.jar and
 * checks their printed output and the files they change. The helper run feeds a fixed text to
 * standard input and returns stdout and stderr merged into one string. One EmPatcher test runs -i,
 * -f and -r in turn on one lax file; the other mixes an unparsable file with one that cannot be
 * rewritten.
 */
package se.elnolia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What, ShowVersion and the EmPatcher, run from the packaged launcher.jar as their users run them.
 */
public class PackagedProgramsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String run(String input, String... command) throws Exception {
        // The java binary of the running JVM is used, and the class path is relative to the
        // working directory, so target/launcher.jar must be built before these tests run.
        List<String> line = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "target/launcher.jar"));
        line.addAll(Arrays.asList(command));
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        OutputStream in = process.getOutputStream();
        // Closing stdin after the given text gives the program end of input, so a prompt that
        // reads more does not wait forever.
        in.write(input.getBytes("UTF-8"));
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream output = process.getInputStream();
        byte[] buffer = new byte[4096];
        // Output is drained before waitFor, because a process that fills its pipe blocks on
        // writing and waitFor would never return.
        for (int read = output.read(buffer); read != -1; read = output.read(buffer)) {
            out.write(buffer, 0, read);
        }
        process.waitFor();
        return out.toString("UTF-8");
    }

    @Test
    public void whatPrintsTheProductNumberAndRevision() throws Exception {
        String output = run("", "What");
        assertTrue(output, output.contains("@(#)CXC1737124/3 R523A01"));
    }

    @Test
    public void showVersionPrintsTheLauncherRevision() throws Exception {
        String output = run("", "se.elnolia.security.launcher.ShowVersion", "target/launcher.jar");
        assertTrue(output, output.contains("Local Launcher version = 'R523A01'"));
        assertTrue(output, output.contains("Version for target/launcher.jar: R523A01"));
    }

    @Test
    public void theEmPatcherPlansPatchesAndRollsBackLaxFiles() throws Exception {
        File install = folder.newFolder("install");
        File lax = new File(folder.newFolder("apps"), "em.lax");
        String original = "lax.class.path=old/launcher.jar:lax.jar\n"
                + "lax.main.class=se.elnolia.security.starter.Starter\n"
                + "lax.root.install.dir=" + install.getPath() + "\n";
        Files.write(lax.toPath(), original.getBytes("UTF-8"));
        // The expected path is the install folder from lax.root.install.dir, then
        // CXC1737124/3/R523A01/launcher.jar, with the lax.jar entry kept.
        String newClassPath = "lax.class.path=" + install.getPath() + "/CXC1737124/3/R523A01/launcher.jar:lax.jar";
        String patcher = "se.elnolia.security.empatcher.EmPatcherMain";

        // The -i run only reports the new class path; the lax file must stay as written.
        String information = run("", patcher, "-i", lax.getParent());
        assertTrue(information, information.contains("New : " + newClassPath));
        assertEquals(original, new String(Files.readAllBytes(lax.toPath()), "UTF-8"));

        String force = run("", patcher, "-f", lax.getParent());
        String patched = new String(Files.readAllBytes(lax.toPath()), "UTF-8");
        assertTrue(force + patched, patched.contains(newClassPath + "\n"));
        assertTrue(new File(install, "CXC1737124/3/R523A01/launcher.jar").isFile());

        // The answer y confirms the rollback, which must restore the exact original text.
        run("y\n", patcher, "-r", lax.getParent());
        assertEquals(original, new String(Files.readAllBytes(lax.toPath()), "UTF-8"));
    }

    @Test
    public void theEmPatcherReportsLaxFilesThatItCannotParseOrRewrite() throws Exception {
        File apps = folder.newFolder("apps");
        // The escape lacks four hex digits, which the run must report as Malformed.
        Files.write(new File(apps, "broken.lax").toPath(), "lax.class.path=\\u00zz\n".getBytes("UTF-8"));
        File lax = new File(apps, "em.lax");
        String original = "lax.class.path=old/launcher.jar:lax.jar\n"
                + "lax.root.install.dir=" + folder.newFolder("install").getPath() + "\n";
        Files.write(lax.toPath(), original.getBytes("UTF-8"));
        // A directory takes this name, so no file of that name can be created there; the run must
        // report Failed modifying and leave em.lax unchanged.
        new File(apps, "em.lax.EmPatch.tmp").mkdir();
        String patcher = "se.elnolia.security.empatcher.EmPatcherMain";

        String force = run("", patcher, "-f", apps.getPath());
        assertTrue(force, force.contains("Malformed"));
        assertTrue(force, force.contains("Failed modifying"));
        assertEquals(original, new String(Files.readAllBytes(lax.toPath()), "UTF-8"));
    }
}
