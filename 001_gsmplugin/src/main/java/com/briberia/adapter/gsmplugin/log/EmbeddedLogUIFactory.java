/*
 * Builds a Swing dialog that edits the embedded log plugin's settings, which are read from and
 * written back to a GSM server through a plugin handle. Each public getJDialog overload creates a
 * JDialog titled TITLE with the requested owner and modality and hands it to one private builder.
 * The builder loads the current Config, fills the fields and radio buttons from it, and wires Ok
 * to store a fresh Config and Cancel to possibly destroy the plugin. Config carries the values
 * across the remote calls and resolves the effective JDBC driver, URL, user and password from the
 * chosen database location.
 */
package com.briberia.adapter.gsmplugin.log;

import com.briberia.icontrol.gsm.client.PluginUIRoleObject;
import com.briberia.icontrol.gsm.common.GSMServer;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.common.ui.swing.SpringUtilities;

import foxtrot.Task;
import foxtrot.Worker;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import net.jini.lookup.ui.factory.JDialogFactory;

import org.apache.log4j.Logger;

/**
 * Jini JDialogFactory that produces the configuration dialog; every dialog it builds acts on the
 * same plugin handle given to the constructor.
 */
public class EmbeddedLogUIFactory implements JDialogFactory {
    private static final Logger log = Logger.getLogger(EmbeddedLogUIFactory.class);

    public static final String TITLE = "Embedded Log Configuration";

    /**
     * Identifies the plugin whose configuration is read, saved or destroyed by every dialog this
     * factory builds.
     */
    private PluginHandle handle;

    public EmbeddedLogUIFactory(PluginHandle pluginHandle) {
        handle = pluginHandle;
    }

    /**
     * With no owner, a null Frame owner is used and the dialog is non-modal.
     */
    public JDialog getJDialog(final Object roleObject) {
        return getJDialog(roleObject, new JDialog((Frame) null, TITLE, false));
    }


    public JDialog getJDialog(final Object roleObject, final Dialog owner) {
        return getJDialog(roleObject, new JDialog(owner, TITLE, false));
    }

    public JDialog getJDialog(final Object roleObject, final Frame owner) {
        return getJDialog(roleObject, new JDialog(owner, TITLE, false));
    }

    public JDialog getJDialog(final Object roleObject, final Dialog owner, final boolean modal) {
        return getJDialog(roleObject, new JDialog(owner, TITLE, modal));
    }

    public JDialog getJDialog(final Object roleObject, final Frame owner, final boolean modal) {
        return getJDialog(roleObject, new JDialog(owner, TITLE, modal));
    }

    /**
     * The role object must be a PluginUIRoleObject whose service item holds a GSMServer, otherwise
     * the casts throw ClassCastException. If fetching the configuration throws RemoteException or
     * returns null, a default Config is shown instead, so the dialog still opens.
     */
    private JDialog getJDialog(final Object roleObject, final JDialog dialogWindow) {
        PluginUIRoleObject uiData = (PluginUIRoleObject) roleObject;
        GSMServer gsm = (GSMServer) uiData.serviceItem.service;
        Config config = null;
        try {
            config = (Config) gsm.getPluginConfiguration(handle, null);
        } catch (RemoteException xcpt) {
            log.error("getJDialog - getting configuration", xcpt);
        }
        if (config == null) {
            config = new Config();
        }

        final Container dialog = dialogWindow.getContentPane();
        // Shows the stored limit as text, e.g. the default 10000, in a field eight columns wide.
        final JTextField maxEntriesField = new JTextField(String.valueOf(config.maximumEntries), 8);
        final JRadioButton localASButton = new JRadioButton("Local Database");
        final JRadioButton remoteASButton = new JRadioButton("Remote Application Server");
        final JRadioButton remoteDBButton = new JRadioButton("Remote Database");
        // Any databaseLocation other than REMOTE_APP_SERVER or REMOTE_DATABASE, including unknown
        // codes, selects the local button.
        switch (config.databaseLocation) {
            case Config.REMOTE_APP_SERVER:
                remoteASButton.setSelected(true);
                break;
            case Config.REMOTE_DATABASE:
                remoteDBButton.setSelected(true);
                break;
            default:
                localASButton.setSelected(true);
                break;
        }
        final JTextField hostNameField = new JTextField(config.remoteAppServer, 9);
        final JTextField jdbcDriverField = new JTextField(config.jdbcDriver);
        final JTextField jdbcUrlField = new JTextField(config.jdbcUrl);
        final JTextField jdbcUserField = new JTextField(config.jdbcUser);
        final JTextField jdbcPasswordField = new JTextField(config.jdbcPassword);
        JButton okButton = new JButton("Ok");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // A new Config is built from the widgets rather than editing the loaded one. Empty
                // or non-numeric text such as "10k" makes Integer.parseInt throw here, before the
                // save, so nothing is stored and the dialog stays open.
                final Config config = new Config();
                config.maximumEntries = Integer.parseInt(maxEntriesField.getText());
                // The button group keeps one button selected, so reaching the final else means the
                // remote database button.
                if (localASButton.isSelected()) {
                    config.databaseLocation = Config.LOCAL_APP_SERVER;
                } else if (remoteASButton.isSelected()) {
                    config.databaseLocation = Config.REMOTE_APP_SERVER;
                } else {
                    config.databaseLocation = Config.REMOTE_DATABASE;
                }
                // Every text field is stored whatever location is selected; the Config getters
                // decide which values are actually used.
                config.remoteAppServer = hostNameField.getText();
                config.jdbcDriver = jdbcDriverField.getText();
                config.jdbcUrl = jdbcUrlField.getText();
                config.jdbcUser = jdbcUserField.getText();
                config.jdbcPassword = jdbcPasswordField.getText();

                try {
                    // Foxtrot runs the save off the event thread and returns only when it finishes
                    // or throws. The dialog closes only when the save succeeded; otherwise it stays
                    // open.
                    Worker.post(new Task() {
                        public Object run() throws RemoteException {
                            gsm.setPluginConfiguration(handle, null, config);
                            return null;
                        }
                    });
                } catch (Exception xcpt) {
                    // Any failure from the posted task lands here; returning before dispose keeps
                    // the dialog and its entered values available for another try.
                    log.error("getJDialog.okButtonAction", xcpt);
                    JOptionPane.showMessageDialog(dialogWindow, "The configuration could not be saved",
                            TITLE, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                dialogWindow.dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            // Cancel destroys the plugin through the handle only while the role object's
            // alreadySaved flag is false. The dialog is disposed even if that call fails, which is
            // only logged.
            public void actionPerformed(ActionEvent e) {
                try {
                    Worker.post(new Task() {
                        public Object run() throws RemoteException {
                            if (!uiData.alreadySaved) {
                                gsm.destroyPlugin(handle);
                            }
                            return null;
                        }
                    });
                } catch (Exception xcpt) {
                    log.error("getJDialog.cancelButtonAction", xcpt);
                }
                dialogWindow.dispose();
            }
        });

        // One row: the leading label, the field, then the trailing label, whose REMAINDER width
        // ends the row before gridwidth is reset.
        JPanel cleaningPanel = new JPanel();
        cleaningPanel.setBorder(BorderFactory.createTitledBorder("Cleaning"));
        cleaningPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.HORIZONTAL;
        cleaningPanel.add(new JLabel("Keep at most "), c);
        cleaningPanel.add(maxEntriesField, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        cleaningPanel.add(new JLabel(" entries."), c);
        c.gridwidth = 1;

        // Label and field pairs are added alternately so the grid helper can lay them out as one
        // row per pair and two columns.
        JPanel remoteASPanel = new JPanel(new SpringLayout());
        String[] labelsDefault = {"Host Name (or IP address): "};
        JTextField[] textFieldsDefault = {hostNameField};
        final int numPairsDefault = labelsDefault.length;
        for (int i = 0; i < numPairsDefault; i++) {
            JLabel l = new JLabel(labelsDefault[i], JLabel.TRAILING);
            remoteASPanel.add(l);
            l.setLabelFor(textFieldsDefault[i]);
            remoteASPanel.add(textFieldsDefault[i]);
        }
        SpringUtilities.makeCompactGrid(remoteASPanel, numPairsDefault, 2,
                6, 6,
                6, 6);

        JPanel remoteDBPanel = new JPanel(new SpringLayout());
        // Four pairs for the custom JDBC settings, laid out the same way as the host name panel.
        String[] labelsCustom = {"Driver: ", "URL: ", "User: ", "Password: "};
        final JTextField[] textFieldsCustom = {jdbcDriverField, jdbcUrlField, jdbcUserField, jdbcPasswordField};
        final int numPairsCustom = labelsCustom.length;
        for (int i = 0; i < numPairsCustom; i++) {
            JLabel l = new JLabel(labelsCustom[i], JLabel.TRAILING);
            remoteDBPanel.add(l);
            l.setLabelFor(textFieldsCustom[i]);
            remoteDBPanel.add(textFieldsCustom[i]);
        }
        SpringUtilities.makeCompactGrid(remoteDBPanel, numPairsCustom, 2,
                6, 6,
                6, 6);

        // Grouping makes the three radio buttons mutually exclusive.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(localASButton);
        buttonGroup.add(remoteASButton);
        buttonGroup.add(remoteDBButton);
        // Sets the initial enabled state from the loaded selection, since the listeners below fire
        // only on later clicks; with a stored location of REMOTE_DATABASE the JDBC panel starts
        // enabled and the host panel disabled.
        for (int i = 0; i < remoteASPanel.getComponentCount(); i++) {
            remoteASPanel.getComponent(i).setEnabled(remoteASButton.isSelected());
        }
        for (int i = 0; i < remoteDBPanel.getComponentCount(); i++) {
            remoteDBPanel.getComponent(i).setEnabled(remoteDBButton.isSelected());
        }

        // Each listener enables only the panel belonging to its own button and disables the other,
        // so only the fields relevant to the chosen location can be edited.
        localASButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < remoteASPanel.getComponentCount(); i++) {
                    remoteASPanel.getComponent(i).setEnabled(false);
                }
                for (int i = 0; i < remoteDBPanel.getComponentCount(); i++) {
                    remoteDBPanel.getComponent(i).setEnabled(false);
                }
            }
        });
        remoteASButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < remoteASPanel.getComponentCount(); i++) {
                    remoteASPanel.getComponent(i).setEnabled(true);
                }
                for (int i = 0; i < remoteDBPanel.getComponentCount(); i++) {
                    remoteDBPanel.getComponent(i).setEnabled(false);
                }
            }
        });
        remoteDBButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < remoteDBPanel.getComponentCount(); i++) {
                    remoteDBPanel.getComponent(i).setEnabled(true);
                }
                for (int i = 0; i < remoteASPanel.getComponentCount(); i++) {
                    remoteASPanel.getComponent(i).setEnabled(false);
                }
            }
        });

        // REMAINDER puts every component on its own row; buttons sit at the line start and each
        // detail panel is right-aligned beneath its button.
        JPanel jdbcPanel = new JPanel(new GridBagLayout());
        jdbcPanel.setBorder(BorderFactory.createTitledBorder("Database Location"));
        c = new GridBagConstraints();
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.LINE_START;
        jdbcPanel.add(localASButton, c);
        jdbcPanel.add(remoteASButton, c);
        c.anchor = GridBagConstraints.LINE_END;
        jdbcPanel.add(remoteASPanel, c);
        c.anchor = GridBagConstraints.LINE_START;
        jdbcPanel.add(remoteDBButton, c);
        c.anchor = GridBagConstraints.LINE_END;
        jdbcPanel.add(remoteDBPanel, c);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        // The content pane stacks the two panels full width and places the button row at the line
        // end.
        dialog.setLayout(new GridBagLayout());
        c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        dialog.add(cleaningPanel, c);
        dialog.add(jdbcPanel, c);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.LINE_END;
        dialog.add(buttonPanel, c);

        // Neither pack nor setVisible is called here.
        dialogWindow.setResizable(false);
        return dialogWindow;
    }

    /**
     * Instances are passed to and returned from the GSM server's remote calls, so the class is
     * Serializable; every field starts at its default, which is what the dialog shows when no
     * stored configuration is available.
     */
    public static class Config implements Serializable {
        /**
         * Codes stored in databaseLocation; the dialog maps its three radio buttons onto them.
         */
        public static final int LOCAL_APP_SERVER = 0;
        public static final int REMOTE_APP_SERVER = 1;
        public static final int REMOTE_DATABASE = 2;

        public static final int DEFAULT_DATABASE_LOCATION = LOCAL_APP_SERVER;
        public static final int DEFAULT_MAXIMUM_ENTRIES = 10000;
        public static final String DEFAULT_REMOTE_APP_SERVER = "";
        public static final String DEFAULT_PROTOCOL = "jdbc:mysql";
        public static final String DEFAULT_DB_NAME = "gsmlog";

        public static final String DEFAULT_JDBC_DRIVER = "com.mysql.jdbc.Driver";
        public static final String DEFAULT_JDBC_URL = DEFAULT_PROTOCOL + "://localhost/" + DEFAULT_DB_NAME;
        public static final String DEFAULT_JDBC_USER = "gsm";
        public static final String DEFAULT_JDBC_PASSWORD = "YOUR_DB_PASSWORD";

        /**
         * Clean the log if it contains more than this number of entries
         */
        public int maximumEntries = DEFAULT_MAXIMUM_ENTRIES;

        /**
         * Expected to be one of the three location codes; the getters treat any other value the
         * same as LOCAL_APP_SERVER.
         */
        public int databaseLocation = DEFAULT_DATABASE_LOCATION;

        /**
         * Host name or IP address; only getUrl reads it, and only when databaseLocation is
         * REMOTE_APP_SERVER.
         */
        public String remoteAppServer = DEFAULT_REMOTE_APP_SERVER;

        /**
         * Custom JDBC values; the getters return them only for REMOTE_DATABASE.
         */
        public String jdbcDriver = DEFAULT_JDBC_DRIVER;
        public String jdbcUrl = DEFAULT_JDBC_URL;
        public String jdbcUser = DEFAULT_JDBC_USER;
        public String jdbcPassword = DEFAULT_JDBC_PASSWORD;

        public Config() {
        }

        /**
         * Only REMOTE_DATABASE uses the stored driver; both app server locations fall back to
         * DEFAULT_JDBC_DRIVER.
         */
        public String getDriver() {
            String s;
            switch (databaseLocation) {
                case REMOTE_DATABASE:
                    s = jdbcDriver;
                    break;
                default:
                    s = DEFAULT_JDBC_DRIVER;
            }
            return s;
        }

        public String getUrl() {
            String s;
            switch (databaseLocation) {
                case REMOTE_APP_SERVER:
                    s = DEFAULT_PROTOCOL + "://" + remoteAppServer + "/" + DEFAULT_DB_NAME;
                    break;
                case REMOTE_DATABASE:
                    s = jdbcUrl;
                    break;
                default:
                    s = DEFAULT_JDBC_URL;
            }
            return s;
        }

        /**
         * As with the driver, the stored user applies only to REMOTE_DATABASE; the other locations
         * use DEFAULT_JDBC_USER.
         */
        public String getUser() {
            String s;
            switch (databaseLocation) {
                case REMOTE_DATABASE:
                    s = jdbcUser;
                    break;
                default:
                    s = DEFAULT_JDBC_USER;
            }
            return s;
        }

        /**
         * The stored password applies only to REMOTE_DATABASE; the other locations use
         * DEFAULT_JDBC_PASSWORD.
         */
        public String getPassword() {
            String s;
            switch (databaseLocation) {
                case REMOTE_DATABASE:
                    s = jdbcPassword;
                    break;
                default:
                    s = DEFAULT_JDBC_PASSWORD;
            }
            return s;
        }
    }
}
