package se.elnolia.security.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import se.elnolia.security.launcher.ProgressListenerInterface;
import se.elnolia.security.launcher.cache.SplashVerifyListener;
import se.elnolia.security.launcher.cache.VerifyListener;
import se.elnolia.security.launcher.download.DownloadListener;
import se.elnolia.security.launcher.download.SplashDownloadListener;
import se.elnolia.security.launcher.testmode.TmProperty;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.utils.EmLogger;

/**
 * Undecorated splash window showing launcher progress.
 */
public final class SplashWindow extends JFrame implements ProgressListenerInterface,
        SplashWindowInterface {

    private static final long serialVersionUID = 7656944529696762059L;

    /** Class logger. */
    private static final EmLogger LOG = EmLogger.LAUNCHER;

    // Progress tracker has internal event notification for download related
    // progress
    transient DownloadListener downloadListener = null;
    // Verify listener for getting verify related progress information.
    transient VerifyListener verifyListener = null;

    /**
     * The constructor assigns the label and bar fields, and Runnables read them later on the event
     * dispatch thread.
     */
    volatile JLabel logoLabel;
    volatile JLabel productLabel;
    volatile JProgressBar progressBar;
    volatile JLabel infoLabel; // top
    volatile JLabel statusLabel; // mid
    volatile JLabel progressLabel; // bottom
    
    volatile JLabel versionLabel;
    volatile JLabel copyrightLabel;
    volatile JPanel downloadFeedbackPanel;
    volatile JTextArea finfaTextArea;
    volatile JScrollPane finfaScrollPane;
    volatile JPanel progressPanel;

    JPanel framePanel;
    /**
     * Built in the constructor, but only added to the content pane by showSplash, so the frame has
     * no content until then.
     */
    JPanel splashPanel;

    private static final Color fgColor = Color.black;
    private static final Color bgColor = Color.white;

    boolean firstText = true;

    private transient PropertyManager pm = PropertyManager
            .getInstance(SplashWindow.class.getClassLoader());

    /**
     * Opaque object held for callers; close sets it back to null.
     */
    private Object updater = null;

    /**
     * Latest values passed to the setters. The queued Runnables read these fields rather than the
     * arguments, so a Runnable that runs after a later call shows the newer value.
     */
    private String infoMsg = "";
    private String statusMsg = "";
    private String progressOp = "";
    private int progressSoFar;
    private int progressTotal;
    
    /**
     * Builds all components and lays them out in splashPanel but shows nothing. cxcnumber and
     * revision form the version line, e.g. "ABC 123" and "A" give "ABC 123 Rev A".
     */
    public SplashWindow(String cxcnumber, String revision) {
        Color ericBlue = new Color(0, 40, 94);
        Color lightGray = new Color(192, 192, 192);
        Color veryLightGray = new Color(224, 224, 224);

        // econ logo
        logoLabel = createJLabelFromImage("econ_with_text.png", 58, 52);

        // product
        productLabel = createJLabelFromImage("em_launcher_text.png", 416, 141);

        // progress bar
        progressBar = new JProgressBar();
        progressBar.setBorderPainted(false);
        // verylightgray with laf

        progressBar.setBackground(veryLightGray);

        progressBar.setForeground(ericBlue);
        // The maximum is left at the JProgressBar default here; setStatus, setInfo and setProgress
        // each set it before moving the bar.
        progressBar.setMinimum(0);
        // height=10
        int progressBarHeight = 10;
        // Fixes the bar height at 10 pixels; the preferred width of 100 is only a size hint inside
        // the vertical box.
        progressBar.setMinimumSize(new Dimension(20, progressBarHeight));
        progressBar.setPreferredSize(new Dimension(100, progressBarHeight));
        progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);

        // progress line
        progressLabel = createJLabelFromString("");
       
        // info line
        infoLabel = createJLabelFromString("");

        // status line
        statusLabel = createJLabelFromString("");

        // version line
        versionLabel = createJLabelFromString(cxcnumber + " Rev " + revision);

        // copy right line
        copyrightLabel = createJLabelFromString(pm.getString("se.elnolia.security.launcher.copyright", false));
      
        splashPanel = new JPanel();
        splashPanel.setBackground(bgColor);

        // A 5-pixel rounded light gray outline surrounds a 20-pixel white margin, so the content
        // sits 25 pixels in from each edge.
        Border innerBorder = BorderFactory.createLineBorder(bgColor, 20);
        Border outerBorder = new LineBorder(lightGray, 5, true);
        splashPanel.setBorder(BorderFactory.createCompoundBorder(outerBorder,
                innerBorder));

        // layout splash panel
        splashPanel.setLayout(new BoxLayout(splashPanel, BoxLayout.Y_AXIS));
        // The order of these add calls is the top-to-bottom order on screen; the struts put fixed
        // gaps of 30, 5 and 15 pixels between the groups.
        splashPanel.add(logoLabel);
        splashPanel.add(Box.createVerticalStrut(30));
        splashPanel.add(productLabel);
        splashPanel.add(Box.createVerticalStrut(30));
        splashPanel.add(progressBar);
        splashPanel.add(Box.createVerticalStrut(5));
        splashPanel.add(infoLabel);
        splashPanel.add(statusLabel);
        splashPanel.add(progressLabel);
        splashPanel.add(Box.createVerticalStrut(30));
        splashPanel.add(versionLabel);
        splashPanel.add(Box.createVerticalStrut(5));
        splashPanel.add(copyrightLabel);
        splashPanel.add(Box.createVerticalStrut(15));

        // set undecorated, no title bar
        setUndecorated(true);
    }

    /**
     * Plain 12-point Arial in the foreground colour. LEFT_ALIGNMENT keeps the label flush with the
     * images and bar in the Y-axis BoxLayout.
     */
    private JLabel createJLabelFromString(String text) {
        JLabel label = new JLabel(text, JLabel.LEFT);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        label.setForeground(fgColor);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Loads the image as a resource relative to this class's package and scales it smoothly to the
     * given size. For example, the logo is drawn at 58 by 52 pixels whatever its file dimensions.
     */
    private JLabel createJLabelFromImage(String imagePath, int width, int height) {
        URL url = getClass().getResource(imagePath);
        Image image = Toolkit.getDefaultToolkit().getImage(url);
        image = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        JLabel label = new JLabel(new ImageIcon(image));
        label.setBorder(BorderFactory.createEmptyBorder());
        label.setBackground(bgColor);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * All frame work runs on the event dispatch thread. The panel is added and packed before the
     * location is computed, so the preferred size reflects the laid-out content.
     */
    public void showSplash() {
        LOG.entering();
        Runnable r = new Runnable() {
            public void run() {
                Container contentPane = getContentPane();
                contentPane.add(splashPanel, BorderLayout.WEST);
                pack();
                Dimension screenSize = Toolkit.getDefaultToolkit()
                        .getScreenSize();
                Dimension labelSize = splashPanel.getPreferredSize();
                // Centres the window using the panel's preferred size. On a 1920 by 1080 screen, a
                // 500 by 400 panel is placed at 710, 340.
                setLocation(screenSize.width / 2 - labelSize.width / 2,
                        screenSize.height / 2 - labelSize.height / 2);

                // Placement still happens when the property disables the splash; only the final
                // visibility depends on it.
                boolean disableSplashWindow = TmProperty.DISABLE_SPLASH_WINDOW.getBoolean();
                LOG.fine("Splash window is {0}showed, due to Test Mode property DISABLE_SPLASH_WINDOW",
                        disableSplashWindow ? "not " : "");
                // Show Splash, if splash NOT disabled by Test Mode property.
                SplashWindow.this.setVisible(!disableSplashWindow);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Hiding and disposing are queued on the event dispatch thread; dispose also releases the
     * native window resources.
     */
    public void removeSplash() {
        Runnable r = new Runnable() {
            public void run() {
                setVisible(false);
                dispose();
                LOG.finer("close");
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Resets the bar to an empty determinate range of 10000 and clears the info and progress
     * lines, so only the status line shows.
     */
    public synchronized void setStatus(String statusString) {
        this.statusMsg = statusString;
        Runnable r = new Runnable() {
            public void run() {
                progressBar.setMaximum(10000);
                progressBar.setValue(0);
                progressBar.setIndeterminate(false);
                progressLabel.setText("");
                infoLabel.setText("");
                statusLabel.setText(statusMsg);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Mirrors setStatus but leaves only the info line filled; the bar gets the same empty 10000
     * range.
     */
    public synchronized void setInfo(String msg) {
        this.infoMsg = msg;
        Runnable r = new Runnable() {
            public void run() {
                statusLabel.setText("");
                progressLabel.setText("");
                progressBar.setMaximum(10000);
                progressBar.setValue(0);
                progressBar.setIndeterminate(false);
                infoLabel.setText(infoMsg);
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Shows the operation on the progress line and moves the bar. The arguments are copied into
     * fields under the lock, so the queued Runnable uses the latest call's values.
     */
    public synchronized void setProgress(String operation, final int sofar, final int total) {
        this.progressOp = operation;
        this.progressSoFar = sofar;
        this.progressTotal = total;
        Runnable r = new Runnable() {
            public void run() {
                statusLabel.setText("");
                infoLabel.setText("");
                progressLabel.setText(progressOp);
                // a total of -1 means unknown size
                if (progressTotal == -1) {
                    // Indeterminate mode animates without a value, so sofar is ignored while the
                    // total is unknown.
                    progressBar.setIndeterminate(true);
                } else {
                    // The maximum changes only when the total differs. For example, total 2000
                    // with sofar 500 shows the bar a quarter full.
                    if (progressBar.getMaximum() != progressTotal) {
                        progressBar.setMaximum(progressTotal);
                    }
                    progressBar.setValue(progressSoFar);
                    progressBar.setIndeterminate(false);
                }
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Created on first request and then reused, so every caller gets the same listener bound to
     * this window. Synchronization stops two threads from each creating one.
     */
    public synchronized DownloadListener getDownloadListener() {
        if (downloadListener == null)
            downloadListener = new SplashDownloadListener(this);
        return downloadListener;
    }

    /**
     * Created lazily and shared in the same way as the download listener.
     */
    public synchronized VerifyListener getVerifyListener() {
        if (verifyListener == null)
            verifyListener = new SplashVerifyListener(this);
        return verifyListener;
    }

    public void setUpdater(Object updater) {
        this.updater = updater;
    }
    public Object getUpdater() {
        return this.updater;
    }

    /**
     * Clears the updater and queues removeSplash. removeSplash queues the hide and dispose again,
     * so they run as a second task after close's own.
     */
    public synchronized void close() {
        updater = null;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                removeSplash();
            }
        });

    }

}
