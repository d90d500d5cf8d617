package se.elnolia.security.launcher.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.UrlUtilities;
import se.elnolia.security.starter.ResourceLocator;
import se.elnolia.security.starter.investigator.EmApplicationInfo;
import se.elnolia.security.utils.EmLogger;

/**
 * Modal dialog that asks for the address of the network element to connect
 * to, and lists the EM applications that it serves. When all EM applications
 * are displayed, the user picks the one to start.
 */
public final class NEAddressDialog extends JDialog {

    private static final long serialVersionUID = -4411437416052745520L;

    private static final EmLogger LOG = EmLogger.LAUNCHER;

    private final String defaultPath;
    private final boolean displayAllEmApps;
    private final transient ResourceLocator resourceLocator = new ResourceLocator();

    private final JTextField addressField = new JTextField(25);
    private final JButton connectButton = new JButton(Localizer.getString("connect"));
    private final JLabel applicationsLabel = new JLabel(" ");
    private final DefaultListModel<String> applicationNames = new DefaultListModel<String>();
    private final JList<String> applicationList = new JList<String>(applicationNames);
    private final JButton okButton = new JButton(Localizer.getString("ok"));

    private URL address = null;
    private boolean connected = false;

    /**
     * @param iconPath the tool icon, none when empty or missing
     * @param defaultPath the configuration path of the application given on the command line, or null
     * @param displayAllEmApps true if the user picks one of the EM applications of the node
     */
    public NEAddressDialog(String iconPath, String defaultPath, boolean displayAllEmApps) {
        super((Frame) null, Localizer.getString("neaddress_title"), true);
        this.defaultPath = defaultPath;
        this.displayAllEmApps = displayAllEmApps;
        if (iconPath != null && new File(iconPath).isFile()) {
            setIconImage(Toolkit.getDefaultToolkit().getImage(iconPath));
        }

        addressField.setToolTipText(Localizer.getString("address_tooltip"));
        connectButton.setToolTipText(Localizer.getString("connect_tooltip"));
        okButton.setToolTipText(Localizer.getString("launch_tooltip"));
        okButton.setEnabled(false);
        applicationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        applicationList.setVisibleRowCount(6);

        JPanel addressPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addressPanel.add(new JLabel(Localizer.getString("supply_ne")));
        addressPanel.add(addressField);
        addressPanel.add(connectButton);

        JPanel applicationsPanel = new JPanel(new BorderLayout(0, 5));
        applicationsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        applicationsPanel.add(applicationsLabel, BorderLayout.NORTH);
        applicationsPanel.add(new JScrollPane(applicationList), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);

        getContentPane().add(addressPanel, BorderLayout.NORTH);
        getContentPane().add(applicationsPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(connectButton);

        ActionListener connect = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                connect();
            }
        };
        connectButton.addActionListener(connect);
        addressField.addActionListener(connect);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pick();
            }
        });
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (!connected) {
                    // The starter has nothing to start without a node
                    LOG.info("The address dialog was closed without connecting; exiting");
                    System.exit(0);
                }
                dispose();
            }
        });
    }

    /**
     * Shows the dialog until the user has connected to a node and picked an
     * application.
     *
     * @return the URL of the node, or null if the address is invalid or the node unreachable
     */
    public URL getAddress() {
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        return address;
    }

    /**
     * @return the resource locator that holds the EM applications of the node
     */
    public ResourceLocator getResourceLocator() {
        return resourceLocator;
    }

    private void connect() {
        connected = true;
        address = UrlUtilities.checkAndGetURL(addressField.getText().trim());
        if (address == null) {
            dispose();
            return;
        }
        try {
            resourceLocator.updateCurrentInfos(address);
        } catch (Exception e) {
            LOG.warning("Could not read the EM applications of " + address + ": " + e.getMessage());
        }
        List<EmApplicationInfo> applications = resourceLocator.getCurrentEmAppInfos();
        if (applications != null) {
            for (EmApplicationInfo application : applications) {
                applicationNames.addElement(application.getPresentationName());
                if (application.getConfigFileName().equals(defaultPath)) {
                    applicationList.setSelectedIndex(applicationNames.size() - 1);
                }
            }
        }
        applicationsLabel.setText(Localizer.getString("em_apps_for") + " " + address.getHost());
        applicationList.setEnabled(displayAllEmApps);
        addressField.setEnabled(false);
        connectButton.setEnabled(false);
        okButton.setEnabled(true);
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    private void pick() {
        int picked = applicationList.getSelectedIndex();
        if (displayAllEmApps && picked >= 0) {
            resourceLocator.getCurrentEmAppInfos().get(picked).setSelected(true);
        }
        dispose();
    }
}
