package se.elnolia.security.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.utils.EmLogger;

/**
 * Dialog with information about the EMAS Launchers current loaded and started
 * modulets and company information.
 */
public final class AboutDialog extends JDialog {
    private static final long serialVersionUID = 5076795264431858911L;
    /** Class level logger. */
    private static final EmLogger LOG = EmLogger.HELP_SERVICE;

    
    // Use same platform aware newline characters as JtextArea
    private static final String NEWLINE = System.getProperties().getProperty("line.separator", "\n");

    private JTextArea myTextArea;
    private final JFrame myFrame;
    
    /**
     * The title is prefixed with the localized "about" text. frame may be null.
     */
    public AboutDialog(JFrame frame, String title) {
        super(frame, Localizer.getString("about") + " " + title); //$NON-NLS-1$
        myFrame = frame;
    }

    /**
     * initAboutDialog method.
     */
    public void initAboutDialog() {
        // This is decided once, when the dialog is built. Later showing or hiding of the owner
        // does not change it.
        setAlwaysOnTop( null == myFrame  || ! myFrame.isShowing() );	// On top only if no 'owner' given and no such appears on screen
        
        // The cast relies on the default JDialog content pane being a JPanel. It fails if another
        // content pane was set before this call.
        JPanel theDialogPanel = (JPanel) getContentPane();
        theDialogPanel.setLayout(new BorderLayout(10, 0));
        theDialogPanel.setOpaque(true);
        theDialogPanel.setBackground(Color.WHITE);

        /*
         * The close button to the About dialog
         */
        JButton closeButton = new JButton("Close");

        /*
         * The button panel containg the Close button, aligned to the right
         */
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setOpaque(true);

        /*
         * Add listener to close button
         */
        addCloseListenerToAbout(this, closeButton);
        buttonPanel.add(closeButton);

        /*
         * About Panel with logo
         */
        JPanel ericIconP = constructPanelAndEricssonIcon();

        /*
         * The information that is shown in the text area
         */
        myTextArea = new JTextArea();

        // Use same font as JLabel
        Font font = new JLabel().getFont();

        /* Set text area non editable. */
        myTextArea.setEditable(false);
        myTextArea.setOpaque(true);
        myTextArea.setBackground(Color.WHITE);
        myTextArea.setFont(font);
        myTextArea.setBorder(BorderFactory.createEmptyBorder(8, 5, 5, 5));

        // Try to make about window readable, still fitting on screen.
        myTextArea.setColumns(24);

        /*
         * Add text area, close button panel and logo panel to dialog window
         */
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(myTextArea, BorderLayout.CENTER);

        getContentPane().add(new JLabel(""), BorderLayout.EAST);

        // Insert the logo image to the About window
        if (ericIconP != null) {
            getContentPane().add(ericIconP, BorderLayout.WEST);
        }

        setResizable(false);
    }

    /**
     * Returns null until initAboutDialog has run.
     */
    public JTextArea getTextArea() {
        return myTextArea;
    }
    

	static final String ERICSSON_LOGO_FILE_NAME = "About.png";

    /**
     * Creates a panel holding the logo image, or null if the image could not be loaded.
     */
    private JPanel constructPanelAndEricssonIcon() {
        ImageIcon ericssonIcon = null;

        JPanel ericIconP = null;

        try {
            // The name is resolved relative to this class's package, so About.png must lie beside
            // AboutDialog.class.
            URL imageUrl = AboutDialog.class.getResource(ERICSSON_LOGO_FILE_NAME);
            if (null != imageUrl) {
                // ImageIcon waits until the image has loaded, so its size is known at layout time.
                Image ericssonImage = Toolkit.getDefaultToolkit()
                        .createImage(imageUrl);
                ericssonIcon = new ImageIcon(ericssonImage);
            } else {
                LOG.info("About window could not create the Acme logotype");
            }
        } catch (Throwable ex) {
            LOG.warning("About window could not create the pictures. "
                    + ex.getMessage());
        }

        /*
         * create unmodifiable label containing the logo
         */
        JLabel ericIconLabel = null;
        if (null != ericssonIcon) {
            // A label (with horizontally aligned image, but no text filled)
            ericIconLabel = new JLabel("", ericssonIcon, JLabel.LEFT);

            ericIconP = new JPanel();
            ericIconP.setOpaque(true);
            ericIconP.setBackground(new Color(0, 40, 94)); // #00285e
            ericIconP.add(ericIconLabel);	// Add label with image to panel.
        }
        return ericIconP;
    }

    /**
     * This method add close listener to the about dialog of class
     * AboutDialog. The dialog is closed when the button close is
     * pushed.
     * 
     */
    private void addCloseListenerToAbout(final AboutDialog theAboutDialog,
            JButton closeButton) {

        /*
         * Add listener to the close button on the About dialog
         */
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                theAboutDialog.dispose();
            }
        });
    }

    /**
     * Call initAboutDialog first, or myTextArea is null. Text is appended, so a second call
     * repeats it. executingAppRows must not be null; an empty collection leaves only the heading.
     */
    public void fillAboutTextAreaWithContents(
            String firstLine, String additionalText,
            String copyRightYear,
            String thirdPartyText, Collection<String> executingAppRows) {

        if (firstLine != null && firstLine.length() != 0) {
            myTextArea.append(firstLine);
            myTextArea.append(NEWLINE);
            myTextArea.append(NEWLINE);
        }
       
        // Unlike firstLine, text that is only whitespace is skipped here.
        if (null != additionalText && additionalText.trim().length() > 0) {
            myTextArea.append(additionalText);
            myTextArea.append(NEWLINE);
            myTextArea.append(NEWLINE);
        }

        myTextArea.append("Currently executing products and versions:");
        myTextArea.append(NEWLINE);

        for (Iterator<String> rowIter = executingAppRows.iterator(); rowIter.hasNext();) {
            myTextArea.append(rowIter.next());
            myTextArea.append(NEWLINE);
        }

        /*
         * Append copyright year
         */
        myTextArea.append(NEWLINE);

        final char copyr = '\u00A9'; // (C) sign
        StringBuilder copyrightInfo = new StringBuilder();
        copyrightInfo.append(NEWLINE).append(copyr).append(" Acme Corp ")
                .append(copyRightYear).append(". All rights reserved.");

        myTextArea.append(copyrightInfo.toString());

        if (null != thirdPartyText && thirdPartyText.trim().length() > 0) {
            myTextArea.append(NEWLINE);
            myTextArea.append(NEWLINE);
            myTextArea.append(thirdPartyText);
        }

        // This logs everything in the text area, including text appended by earlier calls.
        LOG.info("Displaying the following information in About window:"
                + NEWLINE + myTextArea.getText());
    }
}
