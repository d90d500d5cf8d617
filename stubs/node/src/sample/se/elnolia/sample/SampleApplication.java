/*
 * Stand-in node: the sample EM application that the stand-in node serves, in place of
 * the EM applications of a real node. It shows what the launcher gave it.
 */
package se.elnolia.sample;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.elnolia.security.launcher.Launchable;
import se.elnolia.security.launcher.LauncherInterface;

public class SampleApplication implements Launchable {

    public static final String TITLE = "Sample EM application";

    private JFrame frame;

    public void run(String id, Properties props, final LauncherInterface launcher, Launchable loginContext) {
        final StringBuilder text = new StringBuilder("NE: " + id + "\n");
        for (Object key : new TreeSet<Object>(props.keySet())) {
            text.append(key).append('=').append(props.getProperty((String) key)).append('\n');
        }
        text.append(readLine("sample/common.txt")).append('\n');
        text.append(readLine("sample/referenced.txt")).append('\n');

        final Launchable self = this;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                frame = new JFrame(TITLE);
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                frame.add(new JTextArea(text.toString()));
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        launcher.onExit(self);
                    }
                });
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    private String readLine(String resource) {
        InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return resource + " is not on the class path";
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                return reader.readLine();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return resource + ": " + e.getMessage();
        }
    }

    public boolean reconnect(String id, Properties props) {
        return false;
    }

    public void exit() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (frame != null) {
                    frame.dispose();
                }
            }
        });
    }
}
