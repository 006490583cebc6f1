/*
 * Builds the Swing dialog that edits a trap configuration on the client and sends it to the server
 * over RMI. The factory fetches the plug-in's current Config from the server, or builds defaults.
 * It fills the state lists, trap number, address and version widgets from that Config. On Apply it
 * writes the widgets back into the same Config and sends it through setPluginConfiguration on a
 * worker thread. Cancel destroys the plug-in if it was never saved, and Config is the serialisable
 * structure the dialog and the server-side plug-in exchange.
 */
package com.briberia.adapter.gsmplugin.snmp;

import com.briberia.icontrol.gsm.client.AlarmRenderer;
import com.briberia.icontrol.gsm.client.PluginUIRoleObject;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.GSMServer;
import com.briberia.icontrol.gsm.common.PluginHandle;

import foxtrot.Task;
import foxtrot.Worker;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import net.jini.lookup.ui.factory.JDialogFactory;

import org.apache.log4j.Logger;

public class MiniSnmpAgentPluginUIFactory implements JDialogFactory
{
    private static final Logger log = Logger.getLogger(MiniSnmpAgentPluginUIFactory.class); //$NON-NLS-1$

    public final static String TITLE = "SNMP Traps Configuration";
    public static final String V1    = "v1";
    public static final String V2C   = "v2c";

    /**
     * Identifies which plug-in instance the dialog reads and writes; every server call here passes
     * it.
     */
    PluginHandle               pluginHandle = null;
    /**
     * Loaded or created on each getJDialog call and then edited in place by that dialog's Apply
     * handler.
     */
    Config                     config;


    /**
	 * @param pluginHandle
	 */
    MiniSnmpAgentPluginUIFactory(PluginHandle pluginHandle)
    {
        this.pluginHandle = pluginHandle;
    }

    /**
	 * @param roleObject
	 * @return JDialog
	 * @see net.jini.lookup.ui.factory.JDialogFactory#getJDialog(java.lang.Object)
	 */
    public JDialog getJDialog(Object roleObject)
    {
        // Each public overload wraps its owner in a new JDialog titled TITLE, non-modal unless
        // modal is given, and hands it to the private builder.
        return getJDialog(roleObject, new JDialog((Frame) null, TITLE, false));
    }

    /**
	 * @param roleObject
	 * @param owner
	 * @return JDialog
	 * @see net.jini.lookup.ui.factory.JDialogFactory#getJDialog(java.lang.Object,
	 *      java.awt.Dialog)
	 */
    public JDialog getJDialog(Object roleObject, Dialog owner)
    {
        return getJDialog(roleObject, new JDialog(owner, TITLE, false));
    }

    /**
	 * @param roleObject
	 * @param owner
	 * @return JDialog
	 * @see net.jini.lookup.ui.factory.JDialogFactory#getJDialog(java.lang.Object,
	 *      java.awt.Frame)
	 */
    public JDialog getJDialog(Object roleObject, Frame owner)
    {
        return getJDialog(roleObject, new JDialog(owner, TITLE, false));
    }

    /**
	 * @param roleObject
	 * @param owner
	 * @param modal
	 * @return JDialog
	 * @see net.jini.lookup.ui.factory.JDialogFactory#getJDialog(java.lang.Object,
	 *      java.awt.Dialog, boolean)
	 */
    public JDialog getJDialog(Object roleObject, Dialog owner, boolean modal)
    {
        return getJDialog(roleObject, new JDialog(owner, TITLE, modal));
    }

    /**
	 * @param roleObject
	 * @param owner
	 * @param modal
	 * @return JDialog
	 * @see net.jini.lookup.ui.factory.JDialogFactory#getJDialog(java.lang.Object,
	 *      java.awt.Frame, boolean)
	 */
    public JDialog getJDialog(Object roleObject, Frame owner, boolean modal)
    {
        return getJDialog(roleObject, new JDialog(owner, TITLE, modal));
    }

    /**
	 * @param roleObject
	 * @param dialogWindow
	 * @return JDialog
	 */
    private JDialog getJDialog(Object roleObject, JDialog dialogWindow)
    {
        // The role object must be a PluginUIRoleObject; its service is the server proxy, and its
        // alarms become the config's alarm set on Apply.
        final PluginUIRoleObject uiObject = (PluginUIRoleObject) roleObject;
        final GSMServer gsm = (GSMServer) uiObject.serviceItem.service;
        final AlarmDescriptor[] alarms = uiObject.alarms;

        try
        {
            // A remote failure is only logged, and config keeps its current value; for a fresh
            // factory that value is null, which leads to the defaults below.
            config = (Config) gsm.getPluginConfiguration(pluginHandle, null);
        }
        catch (RemoteException xcpt)
        {
            log.error("getJDialog - getting plug-in configuration", xcpt);
        }

        // Defaults for a plug-in with no configuration yet: no states selected, trap number 1,
        // empty host and version v2c.
        if (config == null)
        {
            config = new Config();
            config.previousState = new Vector();
            config.nextState = new Vector();
            config.trapNumber = new Integer(1);
            config.host = "";
            config.version = V2C;
        }

        // Both lists show these seven Integer choices, drawn by AlarmRenderer; stored states are
        // matched against them by Integer equality.
        Object[] alarmChoices = {
            new Integer(10), new Integer(20),
            new Integer(25), new Integer(30),
            new Integer(40), new Integer(-1),
            new Integer(-3)};

        Container dialog; // Window (need the "getContentPane()" call)

        // main layout
        dialog = dialogWindow.getContentPane();
        dialog.setLayout(new BoxLayout(dialog, BoxLayout.Y_AXIS));

        // 1st line

        final JList previousStatusList = new JList(alarmChoices);
        previousStatusList.setVisibleRowCount(alarmChoices.length);
        previousStatusList.setCellRenderer(AlarmRenderer.getInstance());

        // Pre-selects each choice found in the stored previousState; a stored value that is not
        // among the choices is not shown.
        for (int i = 0; i < alarmChoices.length; i++)
        {
            if (config.previousState.contains(alarmChoices[i]))
            {
                previousStatusList.addSelectionInterval(i, i);
            }
        }

        final JList nextStatusList = new JList(alarmChoices);
        nextStatusList.setVisibleRowCount(alarmChoices.length);
        nextStatusList.setCellRenderer(AlarmRenderer.getInstance());

        for (int i = 0; i < alarmChoices.length; i++)
        {
            if (config.nextState.contains(alarmChoices[i]))
            {
                nextStatusList.addSelectionInterval(i, i);
            }
        }

        // 1st row
        JPanel conditionRow = new JPanel();
        conditionRow.add(new JLabel("When the alarm goes from "));
        conditionRow.add(new JScrollPane(previousStatusList));
        conditionRow.add(new JLabel(" to "));
        conditionRow.add(new JScrollPane(nextStatusList));
        dialog.add(conditionRow);

        // 2nd row
        JPanel tnumPanel = new JPanel();
        tnumPanel.setLayout(new GridLayout(1, 2));
        tnumPanel.setBorder(new LineBorder(new Color(0, 0, 0)));

        JLabel tnumLabel = new JLabel("Trap number (1-99999): ");
        tnumLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        tnumPanel.add(tnumLabel);

        final JTextField tnum = new JTextField();
        // Shown as plain text so that Apply can parse it and check its range.
        tnum.setText(config.trapNumber.toString());
        tnumPanel.add(tnum);

        dialog.add(tnumPanel);

        // 3rd row
        JPanel editPanel = new JPanel();
        editPanel.setLayout(new GridLayout(3, 2));
        editPanel.setBorder(new LineBorder(new Color(0, 0, 0)));

        JLabel label = new JLabel("Destination Address: ");
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        editPanel.add(label);

        final JTextField address = new JTextField();
        editPanel.add(address);
        if (config.host != null)
        {
            address.setText(config.host);
        }

        label = new JLabel("SNMP trap version: ");
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        editPanel.add(label);

        String version[] = {V1, V2C};
        final JComboBox versionSelector = new JComboBox(version);
        editPanel.add(versionSelector);
        if (config.version != null)
        {
            // A stored version that is not in the list leaves the current selection, because a
            // non-editable combo ignores unknown items.
            versionSelector.setSelectedItem(config.version);
        }
        dialog.add(editPanel);

        // final row

        JPanel cmdPanel = new JPanel();
        cmdPanel.setBorder(new LineBorder(new Color(0, 0, 0)));

        // 'Apply' button
        JButton okButton = new JButton("Apply");
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // All fields are copied from the widgets before the trap number is checked; the
                // Config is sent to the server only after the check passes.
                config.alarms = alarms;
                // The selected values are the Integer choices, so these Vectors hold Integers that
                // dispatchAlarm compares with signal states.
                config.previousState = new Vector(Arrays.asList(previousStatusList.getSelectedValues()));
                config.nextState = new Vector(Arrays.asList(nextStatusList.getSelectedValues()));
                config.host = address.getText();
                config.version = (String) versionSelector.getSelectedItem();

                try
                {
                    // For example, 0 or 100000 shows the range message and keeps the dialog open,
                    // while "abc" throws NumberFormatException, which is caught below.
                    config.trapNumber = new Integer(tnum.getText());
                    if (config.trapNumber.intValue() < 1 || config.trapNumber.intValue() > 99999)
                    {
                        JOptionPane.showMessageDialog(dialogWindow, "Please enter a value from 1 to 99999",
                                "Invalid SNMP trap number", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    try
                    {
                        // Worker.post runs the remote call on a worker thread while Swing keeps
                        // handling events, blocks this handler until the call returns, and
                        // rethrows any exception from run here.
                        Worker.post(new Task()
                        {
                            public Object run() throws RemoteException
                            {
                                gsm.setPluginConfiguration(pluginHandle, null, config);
                                return null;
                            }
                        });
                    }
                    catch (Exception e1)
                    {
                        log.error("okButtonAction", e1);
                        JOptionPane.showMessageDialog(dialogWindow, "The configuration could not be saved",
                                "SNMP Traps Configuration", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // The dialog closes only when the save succeeded; otherwise it stays open.
                    dialogWindow.dispose();
                }
                catch (NumberFormatException ex)
                {
                    JOptionPane.showMessageDialog(dialogWindow,
                            "Please enter a NUMERIC value from 1 to 99999",
                            "Illegal SNMP trap number", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        cmdPanel.add(okButton);

        // 'Cancel' button
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    Worker.post(new Task()
                    {
                        public Object run() throws RemoteException
                        {
                            // Only a plug-in that was never saved is destroyed, so cancelling an
                            // edit of an existing plug-in keeps it.
                            if (!uiObject.alreadySaved) gsm.destroyPlugin(pluginHandle);
                            return null;
                        }
                    });
                }
                catch (Exception xcpt)
                {
                    log.error("getJDialog.cancelButtonAction", xcpt);
                }

                // The dialog closes even if the remote destroy failed.
                dialogWindow.dispose();

            }
        });
        cmdPanel.add(cancelButton);
        dialog.add(cmdPanel);

        dialogWindow.pack();

        return dialogWindow;
    }

    /**
	 * Config is a simple structure that is sent via RMI between the client and
	 * server.
	 * 
	 */
    public static class Config implements Serializable
    {
        /**
         * Alarms this trap configuration covers; null means none were read.
         */
        public AlarmDescriptor[] alarms;
        /**
         * Integer states that a signal's previous state must match for a trap to be sent.
         */
        public Vector            previousState;
        /**
         * Integer states that a signal's new state must match for a trap to be sent.
         */
        public Vector            nextState;
        /**
         * The range 1 to 99999 is checked by the dialog's Apply handler.
         */
        public Integer           trapNumber;
        /**
         * Destination host text, written escaped into the persisted XML.
         */
        public String            host;
        /**
         * One of V1 or V2C when set through the dialog.
         */
        public String            version;
    }
}
