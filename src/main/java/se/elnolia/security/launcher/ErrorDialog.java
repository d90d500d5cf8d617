/*
 * Builds a modal Swing error dialog that shows an error icon, a message, a close button and, when
 * an exception is supplied, a toggle that reveals its stack trace. Each constructor stores the
 * message, exception and button label, then calls initialize(), which sets the system look and
 * feel, creates an owner frame and the dialog, and assembles the panels through lazy getters that
 * build each component once and cache it in a field. The getters read those fields while building,
 * so the stored values must be set before initialize() runs. The dialog appears only when the
 * caller invokes setVisible(true).
 */
package se.elnolia.security.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;

public class ErrorDialog {

    /**
     * Shown as the main text of the dialog and, when there is an exception, repeated as the first
     * line of the details text.
     */
    private String mySpecificMessage = null;

    /**
     * The centre pane adds a bold text area for this value above the specific message only when it
     * is non-null at the time the pane is built.
     */
    private String myMainMessage = null;

    /**
     * When non-null, it adds the details button and fills the details area with its stack trace.
     * When null, the dialog has only the close button.
     */
    private Exception myException = null;

    /**
     * Read once, while the button panel is built during construction, so assigning it afterwards
     * does not relabel the button.
     */
    String closeButtonLabel = null;

    private static final String DEFAULT_CLOSE_BUTTON_LABEL = "Close";

    /**
     * The details button's current text is compared with this string to decide whether to expand
     * or collapse, so it must differ from lessStr.
     */
    private String moreStr = "More >>";

    private String lessStr = "<< Less";

    // Max rows in details textArea.
    final int ROWS_DEFAULT = 10;

    // Max columns in details textArea.
    final int COLUMNS_DEFAULT = 60;

    private javax.swing.JDialog jDialog = null;
    private javax.swing.JScrollPane scrollPane = null;
    private javax.swing.JTextArea detailsTextArea = null;
    /**
     * One static bevel border shared by every instance. Swing borders can be shared because they
     * hold no per-component state.
     */
    protected static final Border loweredBorder = BorderFactory.createLoweredBevelBorder();
    private javax.swing.JPanel northP = null;
    private javax.swing.JPanel iconP = null;
    private javax.swing.JLabel errorLabel = null;
    private javax.swing.JPanel messageP = null;
    private javax.swing.JPanel northMessagePane = null;
    private javax.swing.JPanel centerMessagePane = null;
    private javax.swing.JTextArea messageTextArea = null;
    private javax.swing.JPanel buttonP = null;
    private javax.swing.JButton detailsB = null;
    private javax.swing.JButton closeBtn = null;
    private javax.swing.JTextArea specMessageTextArea = null;
    /**
     * Serves only as the owner of the dialog and is never shown. The close button disposes it
     * along with the dialog.
     */
    private javax.swing.JFrame frame = null;

    public ErrorDialog(String message) {
        this(message, null, DEFAULT_CLOSE_BUTTON_LABEL);
    }

    public ErrorDialog(String message, Exception exception) {
        this(message, exception, DEFAULT_CLOSE_BUTTON_LABEL);
    }

    public ErrorDialog(String message, Exception exception, String closeButtonLabel) {
        mySpecificMessage = message;
        myException = exception;
        this.closeButtonLabel = closeButtonLabel;
        initialize();
    }

    /**
     * A modal dialog's setVisible(true) blocks the calling thread until the dialog is hidden or
     * disposed. pack() runs first so the dialog is sized to its preferred layout, with the details
     * area still collapsed.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            this.jDialog.pack();
            this.jDialog.setModal(true);
            this.jDialog.setVisible(true);
            this.jDialog.toFront();
        } else {
            this.jDialog.setVisible(false);
        }
    }

    /**
     * Builds the whole component tree. The details area is filled here too, so the message and
     * exception must be final before this runs.
     */
    private void initialize() {

        try {
            // The look and feel is global to the UIManager, so this call affects every Swing
            // component created afterwards in the process. Each failure is only printed, and the
            // dialog is then built with whatever look and feel was already active.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (InstantiationException iee) {
            iee.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        frame = new javax.swing.JFrame();

        jDialog = new javax.swing.JDialog(frame, true);
        jDialog.setTitle("Error");

        // This order matters. getNorthP() creates messageP, and getDetailsTextArea(), reached
        // through getScrollPane() on the next line, reads messageP's background, so swapping these
        // two lines would throw a NullPointerException.
        jDialog.getContentPane().add(getNorthP(), BorderLayout.NORTH);
        jDialog.getContentPane().add(getScrollPane(), BorderLayout.CENTER);

        jDialog.setResizable(true);
        // The frame is never shown and a new JFrame sits at (0, 0), so the dialog opens at about
        // (200, 200) on screen.
        jDialog.setLocation(frame.getLocation().x + 200, frame.getLocation().y + 200);
    }

    /**
     * This method initializes scrollPane
     * 
     * @return javax.swing.JScrollPane
     */
    private javax.swing.JScrollPane getScrollPane() {
        // The scroll pane starts hidden, so the first pack() leaves room only for the north panel
        // until the details button expands it.
        if (scrollPane == null) {
            scrollPane = new javax.swing.JScrollPane();
            scrollPane.setViewportView(getDetailsTextArea());
            scrollPane.setVisible(false);
        }
        return scrollPane;
    }

    /**
     * This method initializes detailsTextArea
     * 
     * @return javax.swing.JTextArea
     */
    private javax.swing.JTextArea getDetailsTextArea() {
        // The area is sized at 10 rows by 60 columns without wrapping, so long stack-trace lines
        // scroll horizontally.
        if (detailsTextArea == null) {
            detailsTextArea = new javax.swing.JTextArea();
            detailsTextArea.setName("detailsTextArea");
            detailsTextArea.setRows(ROWS_DEFAULT);
            detailsTextArea.setColumns(COLUMNS_DEFAULT);
            detailsTextArea.setLineWrap(false);
            detailsTextArea.setEditable(false);
            detailsTextArea.setBorder(loweredBorder);
            detailsTextArea.setBackground(messageP.getBackground());
            detailsTextArea.setMargin(new java.awt.Insets(0, 2, 0, 5));

            if (myException != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Auto-flush makes each println that printStackTrace issues reach the byte buffer,
                // so buffer.toString() holds the full trace when it is read.
                PrintWriter writer = new PrintWriter(buffer, true);
                myException.printStackTrace(writer);
                String details = mySpecificMessage + "\n";
                details += buffer.toString();
                detailsTextArea.setText(details);
            }
        }
        return detailsTextArea;
    }

    /**
     * This method initializes northP
     * 
     * @return javax.swing.JPanel
     */
    private javax.swing.JPanel getNorthP() {
        if (northP == null) {
            northP = new javax.swing.JPanel();
            northP.setLayout(new java.awt.BorderLayout());
            northP.add(getIconP(), java.awt.BorderLayout.WEST);
            northP.add(getMessageP(), java.awt.BorderLayout.CENTER);
            northP.add(getButtonP(), java.awt.BorderLayout.SOUTH);
        }
        return northP;
    }

    /**
     * This method initializes iconP
     * 
     * @return javax.swing.JPanel
     */
    private javax.swing.JPanel getIconP() {
        if (iconP == null) {
            iconP = new javax.swing.JPanel();
            // Leaves 20 pixels above and below the icon and 10 pixels on each side.
            iconP.setBorder(javax.swing.BorderFactory.createEmptyBorder(20, 10, 20, 10));
            iconP.setLayout(new java.awt.BorderLayout());
            iconP.add(getErrorLabel(), java.awt.BorderLayout.NORTH);
        }
        return iconP;
    }

    /**
     * This method initializes errorLabel
     * 
     * @return javax.swing.JLabel
     */
    private javax.swing.JLabel getErrorLabel() {
        if (errorLabel == null) {
            // Takes the error icon from the active look and feel, so it matches whatever
            // initialize() installed.
            errorLabel = new javax.swing.JLabel(UIManager.getIcon("OptionPane.errorIcon"));
        }
        return errorLabel;
    }

    /**
     * This method initializes messageP
     * 
     * @return javax.swing.JPanel
     */
    private javax.swing.JPanel getMessageP() {
        if (messageP == null) {
            messageP = new javax.swing.JPanel();
            messageP.setLayout(new java.awt.BorderLayout());
            messageP.add(getNorthMessagePane(), java.awt.BorderLayout.NORTH);
        }
        return messageP;
    }

    /**
     * This method initializes northMessagePane
     * 
     * @return javax.swing.JPanel
     */
    private javax.swing.JPanel getNorthMessagePane() {
        if (northMessagePane == null) {
            northMessagePane = new javax.swing.JPanel();
            northMessagePane.setLayout(new java.awt.BorderLayout());
            northMessagePane.add(getCenterMessagePane(), java.awt.BorderLayout.CENTER);
        }
        return northMessagePane;
    }

    /**
     * This method initializes centerMessagePane
     * 
     * @return javax.swing.JPanel
     */
    private javax.swing.JPanel getCenterMessagePane() {
        if (centerMessagePane == null) {
            centerMessagePane = new javax.swing.JPanel();
            centerMessagePane.setLayout(new java.awt.BorderLayout());
            // Adds 20 pixels of space above and below the message text.
            centerMessagePane.setBorder(javax.swing.BorderFactory.createEmptyBorder(20, 0, 20, 0));
            if (myMainMessage != null) {
                centerMessagePane.add(getMessageTextArea(), java.awt.BorderLayout.NORTH);
            }
            centerMessagePane.add(getSpecMessageTextArea(), java.awt.BorderLayout.CENTER);
        }
        return centerMessagePane;
    }

    /**
     * This method initializes messageTextArea
     * 
     * @return javax.swing.JTextArea
     */
    private javax.swing.JTextArea getMessageTextArea() {
        if (messageTextArea == null) {
            messageTextArea = new javax.swing.JTextArea(myMainMessage);
            messageTextArea.setName("messageTextArea");
            messageTextArea.setColumns(60);
            // Word wrapping at 60 columns keeps a long message inside the dialog's width instead
            // of widening it.
            messageTextArea.setLineWrap(true);
            messageTextArea.setWrapStyleWord(true);
            messageTextArea.setEditable(false);
            messageTextArea.setOpaque(false);
            Font currentFont = messageTextArea.getFont();
            messageTextArea.setFont(new Font(currentFont.getName(), Font.BOLD, currentFont.getSize()));
            messageTextArea.setForeground(Color.black);
            messageTextArea.setMargin(new java.awt.Insets(0, 2, 0, 5));
            // Gives the wrapping area an initial size equal to its preferred size before layout,
            // so that size is computed from its 60-column setting.
            messageTextArea.setSize(messageTextArea.getPreferredSize());
            messageTextArea.validate();
        }
        return messageTextArea;
    }

    /**
     * This method initializes buttonP
     * 
     * @return javax.swing.JPanel
     */
    private javax.swing.JPanel getButtonP() {
        if (buttonP == null) {
            // Right-aligns the buttons. The details button, when present, is added first and so
            // sits to the left of the close button.
            buttonP = new javax.swing.JPanel(new FlowLayout(FlowLayout.RIGHT));
            if (myException != null) {
                buttonP.add(getDetailsB(), null);
            }
            buttonP.add(getCloseBtn(closeButtonLabel), null);
        }
        return buttonP;
    }

    /**
     * This method initializes detailsB
     * 
     * @return javax.swing.JButton
     */
    private javax.swing.JButton getDetailsB() {
        if (detailsB == null) {
            detailsB = new javax.swing.JButton(moreStr);
            detailsB.setName("detailsB");
            detailsB.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // the button text tells whether the details are currently hidden
                    if (detailsB.getText().equals(moreStr)) {
                        // Clearing the preferred size lets the scroll pane size itself from the
                        // 10-by-60 text area again, undoing the zero size set on collapse, and
                        // pack() then grows the dialog to fit.
                        scrollPane.setPreferredSize(null);
                        scrollPane.setVisible(true);
                        detailsB.setText(lessStr);
                        jDialog.pack();
                    } else {
                        // A zero preferred size together with hiding makes the following pack()
                        // shrink the dialog back to its collapsed height.
                        scrollPane.setPreferredSize(new Dimension(0, 0));
                        scrollPane.setVisible(false);
                        detailsB.setText(moreStr);
                        jDialog.pack();
                    }
                }
            });
        }
        return detailsB;
    }

    /**
     * This method initializes closeBtn
     * 
     * @return javax.swing.JButton
     */
    private javax.swing.JButton getCloseBtn(String label) {
        if (closeBtn == null) {
            closeBtn = new javax.swing.JButton(label);
            closeBtn.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Disposing the dialog ends the blocking modal setVisible(true) call, and
                    // disposing the owner frame releases its native resources as well.
                    jDialog.dispose();
                    frame.dispose();
                }
            });
        }
        return closeBtn;
    }

    /**
     * This method initializes specMessageTextArea
     * 
     * @return javax.swing.JTextArea
     */
    private javax.swing.JTextArea getSpecMessageTextArea() {
        if (specMessageTextArea == null) {
            specMessageTextArea = new javax.swing.JTextArea();
            specMessageTextArea.setName("specMessageTextArea");
            // A null message yields an empty area. Otherwise the text is the message followed by a
            // newline.
            StringBuffer specific = new StringBuffer("");
            if (mySpecificMessage != null) {
                specific.append(mySpecificMessage);
                specific.append("\n");
            }
            specMessageTextArea.setText(specific.toString());
            specMessageTextArea.setColumns(60);
            specMessageTextArea.setLineWrap(true);
            specMessageTextArea.setWrapStyleWord(true);
            specMessageTextArea.setEditable(false);
            specMessageTextArea.setOpaque(false);
            specMessageTextArea.setMargin(new java.awt.Insets(0, 2, 0, 5));
            specMessageTextArea.setSize(specMessageTextArea.getPreferredSize());
            specMessageTextArea.validate();
        }
        return specMessageTextArea;
    }
}
