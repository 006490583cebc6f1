/*
 * Builds a Swing viewer for an event log that is kept by a server-side plugin, offered both as a
 * standalone frame and as an embeddable panel through the Jini ServiceUI factory interfaces. The
 * search form is turned into an SQL statement, which is sent through
 * GSMServer.getPluginConfiguration together with the plugin handle. The server returns a
 * gzip-compressed XML document, which readFully inflates and LogTableModel.newData parses with SAX
 * into fixed-size rows. When the result is larger than one page, the remaining pages are fetched
 * by id until the row cap is filled. Sorting and cell reads wait on a shared lock until every page
 * has arrived. Timestamp format, row cap, column layout and auto-refresh settings are stored
 * through PreferencesFacade under the PATH_ constants and are read again on later queries.
 */
package com.briberia.adapter.gsmplugin.log;

import com.briberia.common.util.PreferencesFacade;
import com.briberia.icontrol.common.gui.ClipboardManager;
import com.briberia.icontrol.common.gui.IllegalValueException;
import com.briberia.icontrol.common.gui.NumericField;
import com.briberia.icontrol.gsm.client.AlarmRenderer;
import com.briberia.icontrol.gsm.client.PluginUIRoleObject;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.GSMServer;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.service.ServiceHost;

import foxtrot.Task;
import foxtrot.Worker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.lookup.ui.MainUI;
import net.jini.lookup.ui.factory.JComponentFactory;
import net.jini.lookup.ui.factory.JDialogFactory;
import net.jini.lookup.ui.factory.JFrameFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class provides a simple UI for the log viewer - a database query
 * interface
 * 
 */
public class EmbeddedLogViewerUIFactory implements JFrameFactory,
		JComponentFactory {
	/**
	 * Shared by the outer class and by its non-static inner classes; PreferencesDialog declares
	 * its own logger that hides this one.
	 */
	private static final Logger log = Logger
			.getLogger(EmbeddedLogViewerUIFactory.class);

	/**
	 * Milliseconds in one day (24 * 60 * 60 * 1000 = 86400000); getSearchMinTimeText subtracts it
	 * from the current time to prefill the search start field.
	 */
	public static final long ONE_DAY = 86400000L;

	/**
	 * Used when no pattern is stored, or when the stored one is rejected by SimpleDateFormat; its
	 * length of 23 characters also sets the width of the pattern field in the preferences dialog.
	 */
	public static final String DEFAULT_TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	public static final String MODULE_NAME = "iControl";

	/**
	 * Root preference node; the three sub-paths below hold the timestamp pattern, the visible
	 * column order, and the row cap plus the auto-refresh settings.
	 */
	public static final String PATH_LOGVIEWER = "miranda/adapter/gsmplugin/log/Embeddedlogviewer";

	public static final String PATH_LOGVIEWER_FORMAT =PATH_LOGVIEWER+ "/format";
	public static final String PATH_LOGVIEWER_COLUMN = PATH_LOGVIEWER+"/column";
	public static final String PATH_LOGVIEWER_RESULTS =PATH_LOGVIEWER+ "/results";

	/**
	 * Keys inside the paths above: timestamp goes under the format path, visibility under the
	 * column path, and the remaining three under the results path.
	 */
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_VISIBILITY = "visibility";
	public static final String KEY_MAXIMUM = "maximum";
	public static final String KEY_AUTO_REFRESH = "auto-refresh";
	public static final String KEY_AUTO_REFRESH_INTERVAL = "auto-refresh-interval";

	public static final String TITLE = "Log viewer";
	/**
	 * Prompt for both delete actions; the server command is sent only when the user types YES, in
	 * any letter case.
	 */
	public static final String CONFIRMATION_MESSAGE = "Are you sure you want to clear the database?  "
		+ "Type YES to proceed (changes will only appear after the next query).\n\n"
		+ "Note that you can save the current database to a CSV file for archival purposes before proceeding.\n"
		+ "You can access that functionality from the File menu.";

	public static final boolean SHOW_EXTRA_INFO_FIELD = false;

	/**
	 * Starting capacity in bytes for readFully, which doubles it as needed.
	 */
	private static final int INITIAL_BUFFER_SIZE = 10000;

	/**
	 * Passed on every remote plugin call, so that the server routes the query, save, read and
	 * clear commands to this plugin.
	 */
	private PluginHandle pluginHandle = null;
	/**
	 * In the shown code this only affects getSearchMinTimeText: when it is non-null, the search
	 * start field starts empty instead of one day back.
	 */
	private String longID;
	/**
	 * Created lazily and used for the timestamp column of the initial column set; QueryAction
	 * reloads its formatter before each query so that a changed pattern takes effect.
	 */
	private TimestampRenderer timestampRenderer;

	/**
	 * Both constructors are package-private, so instances come from code in this package that
	 * holds a plugin handle.
	 */
	EmbeddedLogViewerUIFactory(PluginHandle pluginHandle) {
		this.pluginHandle = pluginHandle;
	}
	EmbeddedLogViewerUIFactory(PluginHandle pluginHandle, String longID) {
		this(pluginHandle);
		this.longID = longID;
		
	}

	/**
	 * Lazily creates the renderer on first use and returns the same instance after that.
	 */
	private TimestampRenderer getTimestampRenderer() {
		if (timestampRenderer == null)
			timestampRenderer = new TimestampRenderer();
		return timestampRenderer;
	}

	/**
	 * The role object must be a PluginUIRoleObject, otherwise the cast throws ClassCastException;
	 * the frame adds a File menu around the same LogViewerComponent that getJComponent returns.
	 */
	public JFrame getJFrame(Object roleObject) {
		return new LogViewerFrame((PluginUIRoleObject) roleObject);
	}

	/**
	 * Returns the bare panel without a menu bar, so the log properties and preferences dialogs are
	 * reachable only from the frame.
	 */
	public JComponent getJComponent(Object roleObject) {
		PluginUIRoleObject uiObject = (PluginUIRoleObject) roleObject;
		return new LogViewerComponent((GSMServer) uiObject.serviceItem.service);
	}

	/**
	 * This inner class is the main window of the log viewer.
	 * 
	 */
	class LogViewerFrame extends JFrame {
		/**
		 * Kept so that the File menu items can reuse the panel's actions.
		 */
		LogViewerComponent lvc;
		public LogViewerFrame(final PluginUIRoleObject uiObject) {
			super(TITLE);
			ServiceItem serviceItem = uiObject.serviceItem;
			final GSMServer gsmServer = (GSMServer) serviceItem.service;
			// Traversed serviceItem.attributeSets, getting the address.
			for (Entry attributeSet : serviceItem.attributeSets) {
				if (attributeSet instanceof ServiceHost) {
					setTitle(TITLE + " - " + ((ServiceHost) attributeSet).address);
					break;
				}
			}
			// Create the Swing UI tree:
			lvc = new LogViewerComponent(gsmServer);
			JMenuBar menuBar = new JMenuBar();
			JMenu menu = new JMenu("File");
			menu.setMnemonic(KeyEvent.VK_F);
			menu
					.getAccessibleContext()
					.setAccessibleDescription(
							"This menu gives access to advanced functions of the log viewer");
			JMenuItem logPropertiesMenuItem = new JMenuItem("Log properties...",
					BLANK_ICON);
			logPropertiesMenuItem.setMnemonic(KeyEvent.VK_A);
			logPropertiesMenuItem.getAccessibleContext().setAccessibleDescription("Open the log properties panel");			
			logPropertiesMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Asks the server for the plugin's MainUI dialog factory for the
						// javax.swing toolkit, then calls get() on the returned object to obtain
						// it, which can throw IOException or ClassNotFoundException; every failure
						// is only logged and no dialog opens.
						JDialogFactory jdf = (JDialogFactory) gsmServer
								.getPluginUIFactory(
										EmbeddedLogViewerUIFactory.this.pluginHandle,
										"javax.swing", MainUI.ROLE).get();
						// The frame is passed as owner so that the dialog is placed relative to
						// the viewer.
						JDialog dialog = jdf.getJDialog(uiObject,
								LogViewerFrame.this);
						dialog.pack();
						dialog.setVisible(true);
					} catch (RemoteException e1) {
						log.error("logPropertiesMenuItemActionListener", e1);
					} catch (IOException e1) {
						log.error("logPropertiesMenuItemActionListener", e1);
					} catch (ClassNotFoundException e1) {
						log.error("logPropertiesMenuItemActionListener", e1);
					}
				}
			});

			JMenuItem prefsMenuItem = new JMenuItem("Preferences...",
					BLANK_ICON);
			prefsMenuItem.setMnemonic(KeyEvent.VK_P);
			prefsMenuItem
					        .getAccessibleContext()
					        .setAccessibleDescription("Open the preferences panel");        
			prefsMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// PreferencesDialog is modal, so setVisible blocks here until it is
						// closed; any new settings apply from the next query.
						JDialog dialog = new PreferencesDialog(LogViewerFrame.this);
						dialog.pack();
						dialog.setVisible(true);
					} catch (Exception e1) {
						log.error("prefsMenuItemActionListener", e1);
					}
				}
			});

			// Uses the same action instance as the toolbar Export button and the header popup
			// entry, so all three send the same server command.
			JMenuItem saveAsMenuItem = new JMenuItem(lvc.fileSaveAsAction);
			saveAsMenuItem.setMnemonic(KeyEvent.VK_A);
			saveAsMenuItem
			.getAccessibleContext()
			.setAccessibleDescription("Save the current log view as a CSV file");			
			// These actions are inner classes of LogViewerComponent, so they are created with
			// lvc.new in order to bind them to this panel's gsm and status label.
			JMenuItem readMenuItem = new JMenuItem(lvc.new ReadDatabaseAction());
			readMenuItem.setMnemonic(KeyEvent.VK_R);
			readMenuItem
			.getAccessibleContext()
			.setAccessibleDescription("Read the last saved log");			
			JMenuItem clearMenuItem = new JMenuItem(lvc.new ClearDatabaseAction());
			clearMenuItem.setMnemonic(KeyEvent.VK_C);
			clearMenuItem
			.getAccessibleContext()
			.setAccessibleDescription("Clear the database");

			// The menu bar is installed before the menu is filled; Swing shows items added later,
			// so the order only affects construction.
			setJMenuBar(menuBar);
			menu.add(logPropertiesMenuItem);
			menu.add(prefsMenuItem);
			menu.addSeparator();
			menu.add(saveAsMenuItem);
			menu.add(readMenuItem);
			menu.add(clearMenuItem);

			menuBar.add(menu);
			getContentPane().add(lvc);
			// Sizes the frame from the preferred sizes of the search panel, table and status bar.
			pack();
		}
	} 

	/**
	 * Inner preferences dialog.
	 * 
	 */
	static class PreferencesDialog extends JDialog {
		/**
		 * Declared separately so that log output from the dialog is tagged with its own class
		 * name.
		 */
		private static final Logger log = Logger
				.getLogger(PreferencesDialog.class);

		/**
		 * Bounds given to the NumericField for the row cap; a value outside 1..Integer.MAX_VALUE
		 * makes checkMaxRowsSettings fail.
		 */
		public static final int MIN_RESULTS = 1;
		public static final int MAX_RESULTS = Integer.MAX_VALUE;
		public static final String TITLE = "Preferences";
        
		private JTextField timestampPatternField;
		private NumericField maxRowsField;

		/**
		 * HTML tooltip for the pattern field, listing the SimpleDateFormat pattern letters.
		 */
		public static final String DATE_FORMAT_REFERENCE = "<html><table border=0 cellspacing=3 cellpadding=0 summary=\"Chart shows pattern letters, date/time component, presentation, and examples.\">\r\n    <tr>\r\n        <th align=left>Letter &nbsp;\r\n        <th align=left>Date or Time Component &nbsp;\r\n        <th align=left>Presentation &nbsp;\r\n        <th align=left>Examples &nbsp;\r\n    <tr>\r\n        <td><code>G</code>\r\n        <td>Era designator\r\n        <td>Text\r\n        <td><code>AD</code>\r\n    <tr>\r\n        <td><code>y</code>\r\n        <td>Year\r\n        <td>Year\r\n        <td><code>1996</code>; <code>96</code>\r\n    <tr>\r\n        <td><code>M</code>\r\n        <td>Month in year\r\n        <td>Month\r\n        <td><code>July</code>; <code>Jul</code>; <code>07</code>\r\n    <tr>\r\n        <td><code>w</code>\r\n        <td>Week in year\r\n        <td>Number\r\n        <td><code>27</code>\r\n    <tr>\r\n        <td><code>W</code>\r\n        <td>Week in month\r\n        <td>Number\r\n        <td><code>2</code>\r\n    <tr>\r\n        <td><code>D</code>\r\n        <td>Day in year\r\n        <td>Number\r\n        <td><code>189</code>\r\n    <tr>\r\n        <td><code>d</code>\r\n        <td>Day in month\r\n        <td>Number\r\n        <td><code>10</code>\r\n    <tr>\r\n        <td><code>F</code>\r\n        <td>Day of week in month\r\n        <td>Number\r\n        <td><code>2</code>\r\n    <tr>\r\n        <td><code>E</code>\r\n        <td>Day in week\r\n        <td>Text\r\n        <td><code>Tuesday</code>; <code>Tue</code>\r\n    <tr>\r\n        <td><code>a</code>\r\n        <td>Am/pm marker\r\n        <td>Text\r\n        <td><code>PM</code>\r\n    <tr>\r\n        <td><code>H</code>\r\n        <td>Hour in day (0-23)\r\n        <td>Number\r\n        <td><code>0</code>\r\n    <tr>\r\n        <td><code>k</code>\r\n        <td>Hour in day (1-24)\r\n        <td>Number\r\n        <td><code>24</code>\r\n    <tr>\r\n        <td><code>K</code>\r\n        <td>Hour in am/pm (0-11)\r\n        <td>Number\r\n        <td><code>0</code>\r\n    <tr>\r\n        <td><code>h</code>\r\n        <td>Hour in am/pm (1-12)\r\n        <td>Number\r\n        <td><code>12</code>\r\n    <tr>\r\n        <td><code>m</code>\r\n        <td>Minute in hour\r\n        <td>Number\r\n        <td><code>30</code>\r\n    <tr>\r\n        <td><code>s</code>\r\n        <td>Second in minute\r\n        <td>Number\r\n        <td><code>55</code>\r\n    <tr>\r\n        <td><code>S</code>\r\n        <td>Millisecond\r\n        <td>Number\r\n        <td><code>978</code>\r\n    <tr>\r\n        <td><code>z</code>\r\n        <td>Time zone\r\n        <td>General time zone\r\n        <td><code>Pacific Standard Time</code>; <code>PST</code>; <code>GMT-08:00</code>\r\n    <tr>\r\n        <td><code>Z</code>\r\n        <td>Time zone\r\n        <td>RFC 822 time zone\r\n        <td><code>-0800</code>\r\n</table>\r\n</html>";

		public PreferencesDialog(JFrame parent) {
			// Modal, so the caller blocks until Ok or Cancel disposes the dialog.
			super(parent, TITLE, true);
			init();
		}

		private void init() {
			Container contentPane = getContentPane();
			// Each settings panel takes a full row through REMAINDER and stretches horizontally;
			// the button row is not stretched and sits at the line end, so it appears
			// bottom-right.
			contentPane.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			contentPane.add(createFormatPanel(), c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			contentPane.add(createResultsPanel(), c);

			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.LINE_END;
			contentPane.add(createButtonPanel(), c);

			// Fixed size; pack after all panels are added gives the final dimensions, which are
			// then centred on the parent.
			setResizable(false);
			pack();
			setLocationRelativeTo(getParent());
		}

		private Container createFormatPanel() {
			// The field has to exist before it is added below, because createTimestampFormatField
			// assigns it to timestampPatternField.
			createTimestampFormatField();
			JPanel formatPanel = new JPanel();
			formatPanel.setBorder(BorderFactory.createTitledBorder("Formats"));
			formatPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(3, 3, 3, 3);
			c.anchor = GridBagConstraints.LINE_START;
			c.fill = GridBagConstraints.HORIZONTAL;
			formatPanel.add(new JLabel("Timestamp format "), c);
			formatPanel.add(timestampPatternField, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			// The trailing empty panel takes all the extra width (weightx 1.0), which keeps the
			// label and field packed on the left.
			formatPanel.add(new JPanel(), c);
			return formatPanel;
		}

		private Container createResultsPanel() {
			// The stored row cap falls back to LogTableModel's default of 10000 when nothing has
			// been saved yet.
			final int defaultValue = LogTableModel.MAXIMUM_RESULTS_DEFAULT;
			PreferencesFacade prefs = PreferencesFacade.getInstance();
			final int initialValue = prefs.getInt(PATH_LOGVIEWER_RESULTS,
					KEY_MAXIMUM, defaultValue);
			maxRowsField = new NumericField(MIN_RESULTS, MAX_RESULTS,
					initialValue);

			JPanel panel = new JPanel();
			panel.setBorder(BorderFactory.createTitledBorder("Results"));
			panel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(3, 3, 3, 3);
			c.anchor = GridBagConstraints.LINE_START;
			c.fill = GridBagConstraints.HORIZONTAL;
			panel.add(new JLabel("Maximum number of rows "), c);
			panel.add(maxRowsField, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			panel.add(new JPanel(), c);
			return panel;
		}

        private void createTimestampFormatField() {
            // Shows the stored pattern, or the default one when none is stored.
            final String text = getPreferredTimestampPattern();
            final int len = DEFAULT_TIMESTAMP_PATTERN.length();
            // Column width is two thirds of the default pattern length, rounded up: with 23
            // characters, 23 - 23/3 = 23 - 7 = 16 columns.
            timestampPatternField = new JTextField(text, len - len / 3) {
                    // Moves the tooltip origin 500 pixels left and 370 pixels up from the field's
                    // location, so the large pattern table opens away from the field.
                    public Point getToolTipLocation(MouseEvent e) {
                    Point p = getLocation();
                    return new Point((int) p.getX() - 500,
						 (int) p.getY() - 370);
                }
            };
            configureTooltip(timestampPatternField, DATE_FORMAT_REFERENCE);
        }

        /**
         * Adds a focus listener next to the tooltip, so the tooltip behaviour changes only while
         * the field has focus.
         */
        private static void configureTooltip(JComponent comp, String tooltip) {
            comp.setToolTipText(tooltip);
            comp.addFocusListener(new FieldFocusListener());
        }

        /**
         * ToolTipManager is a single shared instance, so its delays are changed on focus gain and
         * put back on focus loss; otherwise every tooltip in the application would keep the
         * changed timing.
         */
        private static class FieldFocusListener extends FocusAdapter {
            private int initialDelaySaved;
            private int dismissDelaySaved;

            FieldFocusListener() {
                saveSettings();
            }

            /**
             * Records the current shared delays so that focusLost can restore them.
             */
            private void saveSettings() {
                initialDelaySaved = ToolTipManager.sharedInstance().getInitialDelay();
                dismissDelaySaved = ToolTipManager.sharedInstance().getDismissDelay();
            }

            /**
             * Snapshots the delays again before overriding them, so focusLost restores the values
             * in force at that moment, not those from construction; then shows the tooltip at once
             * and keeps it open.
             */
            public void focusGained(FocusEvent e) {
                saveSettings();
                ToolTipManager.sharedInstance().setInitialDelay(0);
                ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
            }

            /**
             * Restores the delays saved by the last focusGained.
             */
            public void focusLost(FocusEvent e) {
                ToolTipManager.sharedInstance().setInitialDelay(initialDelaySaved);
                ToolTipManager.sharedInstance().setDismissDelay(dismissDelaySaved);
            }
        }

        /**
         * Validates the pattern by building a formatter from it; SimpleDateFormat rejects illegal
         * pattern letters with an exception, which is shown, logged and rethrown so that the Ok
         * handler keeps the dialog open. Returns the text trimmed.
         */
        private String checkTimestampSettings() throws Exception {
            String text = this.timestampPatternField.getText();
            if (text != null) {
                text = text.trim();
                try {
                    EmbeddedLogViewerUIFactory.createDateFormatter(text);
                }
                catch (Exception x) {
                    JOptionPane.showMessageDialog(getParent(),
                        "Invalid timestamp format.", "Error",
						  JOptionPane.ERROR_MESSAGE);
                    log.warn("okButton.saveTimestampPattern - invalid timestamp pattern", x);
                    throw x;
                }
            }
            return text;
        }

        /**
         * Reads the row cap through NumericField; when the field reports an illegal value, an
         * error box is shown and the exception is rethrown so that the dialog stays open.
         */
        private int checkMaxRowsSettings() throws IllegalValueException {
            int value = -1;
            try {
                value = this.maxRowsField.getVal();
            }
            catch (IllegalValueException x) {
                JOptionPane.showMessageDialog(getParent(),
                    "Invalid maximum number of rows.", "Error",
						  JOptionPane.ERROR_MESSAGE);
                if (log.isInfoEnabled())
                    log.info("saveMaxRowsSettings() value out of bounds: " + value);
                throw x;
            }
            return value;
        }

		private Container createButtonPanel() {
			JButton okButton = new JButton("Ok");
			okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Both values are validated before either is written, so an invalid row
						// cap also keeps a valid pattern from being saved. A failure while storing
						// only shows a warning, and the dialog still closes.
						boolean ok = true;
						String text = null;
						int maxRows = -1;
						try {
							text = checkTimestampSettings();
                            maxRows = checkMaxRowsSettings();
							try {
								PreferencesFacade prefs = PreferencesFacade.getInstance();
								// The pattern is read again by getPreferredTimestampFormatter on
								// the next query, and the row cap by LogTableModel.newData on the
								// next parse.
								prefs.put(PATH_LOGVIEWER_FORMAT, KEY_TIMESTAMP, text);
                                prefs.putInt(PATH_LOGVIEWER_RESULTS, KEY_MAXIMUM,
										   maxRows);
							} 
							catch (Exception x) {
								JOptionPane.showMessageDialog(getParent(),
									"Failed to save preferences.", 
									"Warning",
									JOptionPane.WARNING_MESSAGE);
								log.error("okButton.actionPerformed - failed to save preferences", x);
							}
						}
						catch (Exception x) {
							ok = false;
						}
						
						if (ok)
							dispose();
					}
				});
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Closes without storing anything; the fields are created again from
						// preferences the next time the dialog opens.
						dispose();
					}
				});
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout());
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			return buttonPanel;
		}
	} 

	/**
	 * Search form, result table and status bar for one GSMServer. SearchAction writes an SQL
	 * statement into queryField; QueryAction and RefreshAction run whatever that field holds. The
	 * table model fills the rows, and the header listeners handle sorting and column layout.
	 */
	class LogViewerComponent extends JPanel {
		private final GSMServer gsm;
		private final JLabel statusLabel = new JLabel("Ready");
		private final JProgressBar progressBar = new JProgressBar(0, 100);
		/**
		 * SearchAction writes the statement here and QueryAction reads it, so Refresh re-runs the
		 * last composed search even if the form has changed since.
		 */
		private final JTextField queryField = new JTextField(
				"SELECT * FROM events");

		/**
		 * Created in the constructor with a back reference to this panel, so that the parser can
		 * update the progress bar.
		 */
		private final LogTableModel tableModel;
		private final TableColumnModel colModel;
		/**
		 * Single instances shared between the toolbar, the menus and the header popup.
		 */
		Action queryAction = new QueryAction();
		Action refreshAction = new RefreshAction();
		Action fileSaveAsAction = new FileSaveAsAction();
		/**
		 * Created before the auto-refresh controls, because createAutoRefreshPanel registers it as
		 * the checkbox listener.
		 */
		AutoRefreshManager autoRefreshManager = new AutoRefreshManager();
		JCheckBox autoRefreshCheck;
		JSpinner autoRefreshSpinner;
		JLabel autoRefreshRateLabel;

		/**
		 * Rows that are not selected are drawn non-opaque, so the background behind the table
		 * shows through; selected rows stay opaque so that the selection colour is painted.
		 */
		final JTable table = new JTable() {
				public Component prepareRenderer(TableCellRenderer renderer,
								 int row, int column) {
					Component c = super.prepareRenderer(renderer, row, column);
					// Enable transparent rows.
					if (c instanceof JComponent && !isRowSelected(row))
						((JComponent) c).setOpaque(false);
					else
						((JComponent) c).setOpaque(true);
					return c;
				}
			};

		// search panel components:
		public final Object[] comboStatusChoices = { new Integer(-99),
			new Integer(10),
			new Integer(20),
			new Integer(25),
			new Integer(30),
			new Integer(40),
			new Integer(-1),
			new Integer(-3) };

		/**
		 * The last entry must remain the catch-all: SearchAction compares the selection with the
		 * last element and adds no type condition when they match.
		 */
		public final Object[] comboEventTypeChoices = { "status", "text", "event", "*any*" };
		private final JTextField searchMinTime;
		private final JTextField searchMaxTime;
		private final JComboBox searchEventType = new JComboBox(
				comboEventTypeChoices);
		private final JTextField searchAlarmURIField = new JTextField();
		private final JTextField searchAlarmNameField = new JTextField();
		private final JTextField searchPathField = new JTextField();
		private final JComboBox searchPreviousState = new JComboBox(
				comboStatusChoices);
		private final JComboBox searchNextState = new JComboBox(
		        comboStatusChoices);
		private final JButton refreshButton = new JButton(refreshAction);
		private final JButton deleteButton = new JButton(new DeleteAction());
		private final JButton exportButton = new JButton(fileSaveAsAction);
		
		/**
		 * Listens to both header mouse releases and column model changes, so column layout edits
		 * are written to preferences.
		 */
		private TableSettingsManager settingsManager = new TableSettingsManager();

		/**
		 * Initial sort is on model column 0 (timestamp), descending, so the first result shows the
		 * newest events first; clicking the same header flips the direction, and clicking another
		 * header starts ascending.
		 */
		boolean sortAscending = false;
		int sortedColumn = 0;

		public LogViewerComponent(GSMServer gsmServer) {
			gsm = gsmServer;
			tableModel = new LogTableModel(gsm);
			// Lets LogTableModel.newData reach progressBar from the parser thread.
			tableModel.setViewerComponent(this);
			// Set before layout: one day before now in the preferred format, or empty when longID
			// is set.
			searchMinTime = new JTextField(getSearchMinTimeText());
			searchMaxTime = new JTextField("now");
			// Create the Swing UI tree:
			final Container contentPane = this;
			contentPane.setLayout(new BorderLayout());
			final JPanel dialog = new JPanel();
			contentPane.add(dialog, BorderLayout.CENTER);

			// Layout the whole UI:
			dialog.setLayout(new BorderLayout());

			queryField.setPreferredSize(new Dimension(200, queryField.getPreferredSize().height));

			// other stuff
			statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			progressBar.setStringPainted(true);

			// Setting the model makes JTable create one column per model column, in model order,
			// so view index equals model index until columns are hidden below.
			table.setModel(tableModel);
			table.setRowSelectionAllowed(true);
			table.setSelectionForeground(UIManager
					.getColor("Table.selectionForeground"));
			table.setSelectionBackground(UIManager
					.getColor("Table.selectionBackground"));
			// Draws a line border in the selection foreground colour around the focused cell, and
			// no border on other cells.
			table.setDefaultRenderer(Object.class,
					new DefaultTableCellRenderer() {
						public Component getTableCellRendererComponent(
								JTable table, Object value, boolean isSelected,
								boolean hasFocus, int row, int col) {
							super.getTableCellRendererComponent(table, value,
									isSelected, hasFocus, row, col);
							setBorder(hasFocus ? BorderFactory
									.createLineBorder(table
											.getSelectionForeground()) : null);
							return this;
						}
					});

			table.registerKeyboardAction(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Ctrl+C copies the focused cell; for columns drawn by AlarmRenderer, an
						// Integer value is turned into its status name through its low byte, so
						// the clipboard gets the displayed text rather than the number.
						Object cr = table.getCellRenderer(table.getSelectedRow(), table.getSelectedColumn());
						Object cd = table.getValueAt(table.getSelectedRow(), table.getSelectedColumn());
						
						String data = new String();
						if(cr instanceof AlarmRenderer)
						{
							if(cd instanceof Integer)
							data = AlarmRenderer.getNameForStatus(((Integer)cd).byteValue());
						}
						else
							data = cd.toString();
					    ClipboardManager.get().setContent( data );
					}
					}, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK),
					JComponent.WHEN_FOCUSED);

			// Cached because the header listeners, the settings code and the header renderer all
			// map view columns to model columns through it.
			colModel = table.getColumnModel();

			AlarmRenderer alarmRenderer = AlarmRenderer.getInstance();
			// Indexes the view by model constants, which only works because no column has been
			// hidden or moved yet; this covers the six state, latch and ack columns, 6 to 11.
			for (int i = LogTableModel.COLUMN_STATE_PREVIOUS; i <= LogTableModel.COLUMN_ACK_CURRENT; i++) {
				TableColumn alarmColumn = colModel.getColumn(i);
				alarmColumn.setCellRenderer(alarmRenderer);
			}
			colModel.getColumn(LogTableModel.COLUMN_TIMESTAMP).setCellRenderer(getTimestampRenderer());
			// Must run after the renderers are set, because it removes and re-adds those same
			// TableColumn objects. It also runs before settingsManager is attached, so restoring
			// the saved layout does not write it back.
			setupColumnVisibility();

			JTableHeader tableHeader = table.getTableHeader();
			tableHeader.setDefaultRenderer(createDefaultRenderer());
			tableHeader.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						// Converts the click position to a view index and then to a model index;
						// sorting and the popup both use these.
						final int columnViewIndex = colModel
								.getColumnIndexAtX(e.getX());
						final int columnModelIndex = colModel.getColumn(
								columnViewIndex).getModelIndex();
						// Right click opens the column menu instead of sorting.
						if (e.getButton() == MouseEvent.BUTTON3) {
							JPopupMenu popup = new JPopupMenu();
							JMenuItem removeColumnItem = popup.add("Remove column from view");
							// The last visible column cannot be removed, so the table always keeps
							// at least one column.
							if (colModel.getColumnCount() > 1)
								removeColumnItem.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent event) {
											colModel.removeColumn(colModel.getColumn(columnViewIndex));
										}
									});
							else
								removeColumnItem.setEnabled(false);
							JMenu addColumnMenu = new JMenu("Add other columns...");
							// When every model column is visible, there is nothing to add and the
							// submenu is disabled.
							if (colModel.getColumnCount() >= LogTableModel.COLUMN_COUNT)
								addColumnMenu.setEnabled(false);
							else {
								addColumnMenu.add("All").addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent event) {
											addRemainingColumns();
										}
									});
								addColumnMenu.addSeparator();
								// Lists each model column with no visible TableColumn; the new
								// column is appended at the right end and gets the renderer its
								// model index needs, the same way as addRemainingColumns.
								for (int i = 0; i < LogTableModel.COLUMN_COUNT; i++) {
									boolean found = false;
									for (int j = 0; j < colModel.getColumnCount() && !found; j++)
										if (colModel.getColumn(j).getModelIndex() == i)
											found = true;
									if (!found) {
										final String columnName = table.getModel().getColumnName(i);
										final int columnModelIndexToAdd = i;
										addColumnMenu.add(columnName).addActionListener(new ActionListener() {
												public void actionPerformed(ActionEvent event) {
													TableColumn tableColumn = new TableColumn(columnModelIndexToAdd);
													table.addColumn(tableColumn);
													switch (columnModelIndexToAdd) {
													case LogTableModel.COLUMN_TIMESTAMP:
														tableColumn.setCellRenderer(new TimestampRenderer());
														break;
													case LogTableModel.COLUMN_STATE_PREVIOUS:
													case LogTableModel.COLUMN_STATE_CURRENT:
													case LogTableModel.COLUMN_LATCH_PREVIOUS:
													case LogTableModel.COLUMN_LATCH_CURRENT:
													case LogTableModel.COLUMN_ACK_PREVIOUS:
													case LogTableModel.COLUMN_ACK_CURRENT:
														tableColumn.setCellRenderer(AlarmRenderer.getInstance());
														break;
													default:
														break;
													}
												}
											});
									}
								}
							}
							popup.add(addColumnMenu);
							if (addColumnMenu.getItemCount() <= 0)
								addColumnMenu.setEnabled(false);
							popup.addSeparator();
							popup.add(fileSaveAsAction);
							popup.show(e.getComponent(), e.getX(), e.getY());
							return;
						}
						// A negative model index means the click did not map to a column, so
						// nothing is sorted.
						if (columnModelIndex < 0)
							return;
						// Same column toggles the direction; a new column starts ascending. For
						// example, clicking Path twice gives ascending and then descending.
						if (sortedColumn == columnModelIndex)
							sortAscending = !sortAscending;
						else {
							sortAscending = true;
							sortedColumn = columnModelIndex;
						}
						sortTableRows();
					}
			});
			tableHeader.setReorderingAllowed(true);
			// Drag reordering fires many columnMoved events; the manager saves once on mouse
			// release instead of once per event.
			tableHeader.addMouseListener(settingsManager);
			colModel.addColumnModelListener(settingsManager);
			searchMinTime.setColumns(10);
			searchMaxTime.setColumns(10);
			searchAlarmURIField.setColumns(12);
			searchAlarmNameField.setColumns(12);
			searchPathField.setColumns(12);
			searchPreviousState.setRenderer(AlarmRenderer.getInstance());
			searchNextState.setRenderer(AlarmRenderer.getInstance());

			// Create the tool bar:
			final JToolBar toolbar = new JToolBar("Log viewer tools");
			JButton searchGoButton = new JButton(new SearchAction());
			final Border border = BorderFactory.createEmptyBorder(0, 0, 0, 10);
			refreshButton.setBorder(border);
			// Refresh, Delete and Export stay disabled until the first search has run.
			refreshButton.setEnabled(false);
			toolbar.add(refreshButton);
			deleteButton.setBorder(border);
			deleteButton.setEnabled(false);
			final String property = System.getProperty("com.briberia.logviewer.allowDelete");
			// The Delete button is hidden only when the system property is exactly "false"; when
			// the property is absent, the button is shown.
			deleteButton.setVisible(!"false".equals(property));
			toolbar.add(deleteButton);
			searchGoButton.setBorder(border);
			toolbar.add(searchGoButton);
			exportButton.setBorder(border);
			exportButton.setEnabled(false);
			toolbar.add(exportButton);
			contentPane.add(toolbar, BorderLayout.NORTH);

			// Create the search panel:
			final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);
			final Insets SMALL_INSETS = new Insets(0, 2, 0, 2);
			final JPanel searchPanel = new JPanel();
			searchPanel.setLayout(new GridBagLayout());
			final GridBagConstraints constraints = new GridBagConstraints();
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.insets = SMALL_INSETS;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			// timestamp panel:
			JPanel timestampPanel = new JPanel();
			timestampPanel.setBorder(BorderFactory
					.createTitledBorder("Event time"));     
			timestampPanel.setLayout(new GridBagLayout());
			JPanel timestampPanelInner = new JPanel();
			timestampPanelInner.setLayout(new GridBagLayout());
			constraints.gridx = 0;
			constraints.gridy = 0;
			timestampPanelInner.add(new JLabel("between:"), constraints);
			constraints.gridx = 1;
			constraints.gridy = 0;
			timestampPanelInner.add(searchMinTime, constraints);
			constraints.gridx = 0;
			constraints.gridy = 1;
			timestampPanelInner.add(new JLabel("and:"), constraints);
			constraints.gridx = 1;
			constraints.gridy = 1;
			timestampPanelInner.add(searchMaxTime, constraints);
			constraints.gridx = 0;
			constraints.gridy = 2;
			timestampPanelInner.add(new JLabel("Type:"), constraints);
			constraints.gridx = 1;
			constraints.gridy = 2;
			timestampPanelInner.add(searchEventType, constraints);
			constraints.insets = ZERO_INSETS;
			timestampPanel.add(timestampPanelInner, constraints);
			constraints.insets = SMALL_INSETS;
			// alarm properties panel:
			JPanel alarmPanel = new JPanel();
			alarmPanel.setBorder(BorderFactory
					.createTitledBorder("Alarm properties"));
			alarmPanel.setLayout(new GridBagLayout());
			JPanel alarmPanelInner = new JPanel();
			alarmPanelInner.setLayout(new GridBagLayout());
			constraints.gridx = 0;
			constraints.gridy = 0;
			alarmPanelInner.add(new JLabel("Path:"), constraints);
			constraints.gridx = 1;
			constraints.gridy = 0;
			alarmPanelInner.add(searchPathField, constraints);
			constraints.gridx = 0;
			constraints.gridy = 1;
			alarmPanelInner.add(new JLabel("URI:"), constraints);
			constraints.gridx = 1;
			constraints.gridy = 1;
			alarmPanelInner.add(searchAlarmURIField, constraints);
			constraints.gridx = 0;
			constraints.gridy = 2;
			alarmPanelInner.add(new JLabel("Name:"), constraints);
			constraints.gridx = 1;
			constraints.gridy = 2;
			alarmPanelInner.add(searchAlarmNameField, constraints);
			constraints.insets = ZERO_INSETS;
			alarmPanel.add(alarmPanelInner, constraints);
			constraints.insets = SMALL_INSETS;
			// alarm state panel:
			JPanel alarmStatePanel = new JPanel();
			alarmStatePanel.setBorder(BorderFactory
					.createTitledBorder("Alarm state"));
			alarmStatePanel.setLayout(new GridBagLayout());
			JPanel alarmStatePanelInner = new JPanel();
			alarmStatePanelInner.setLayout(new GridBagLayout());
			constraints.gridx = 0;
			constraints.gridy = 0;
			alarmStatePanelInner.add(new JLabel("Previous:"), constraints);
			constraints.gridx = 1;
			constraints.gridy = 0;
			alarmStatePanelInner.add(searchPreviousState, constraints);
			constraints.gridx = 0;
			constraints.gridy = 1;
			alarmStatePanelInner.add(new JLabel("New:"), constraints);
			constraints.gridx = 1;
			constraints.gridy = 1;
			alarmStatePanelInner.add(searchNextState, constraints);
			constraints.insets = ZERO_INSETS;
			alarmStatePanel.add(alarmStatePanelInner, constraints);
			constraints.insets = SMALL_INSETS;

			// Finally, lay out the search panel:
			constraints.fill = GridBagConstraints.VERTICAL;
			constraints.gridx = 0;
			constraints.gridy = 0;
			searchPanel.add(timestampPanel, constraints);
			constraints.gridx = 2;
			constraints.gridy = 0;
			searchPanel.add(alarmPanel, constraints);
			constraints.gridx = 3;
			constraints.gridy = 0;
			searchPanel.add(alarmStatePanel, constraints);

			Component autoRefreshPanel = createAutoRefreshPanel();

			final JPanel searchAndTipPanel = new JPanel();
			searchAndTipPanel.setLayout(new GridBagLayout());
			final GridBagConstraints gbc = new GridBagConstraints();
			// The icon is loaded from the classpath; getResource returns null when the image is
			// missing.
			final JLabel tip = new JLabel("Tip:  you can use '%' as a wilcard character in text fields.", 
					new ImageIcon(EmbeddedLogViewerUIFactory.this.getClass().getResource("/com/briberia/icontrol/web/images/shortcutIcons/about.gif")), SwingConstants.LEADING);
			tip.setAlignmentX(Component.CENTER_ALIGNMENT);
			toolbar.add(Box.createHorizontalGlue());
			toolbar.add(tip);
			gbc.gridx = 0;
			gbc.gridy = 0;
			searchAndTipPanel.add(searchPanel, gbc);
			// RELATIVE places the auto-refresh row under the search panel.
			gbc.gridy = GridBagConstraints.RELATIVE;
			searchAndTipPanel.add(autoRefreshPanel, gbc);

			dialog.add(searchAndTipPanel, BorderLayout.NORTH);

			JScrollPane pane = new JScrollPane(table);
			pane.setBackground(SystemColor.window);
			dialog.add(pane, BorderLayout.CENTER);

			JPanel statusPanel = new JPanel();
			statusPanel.setLayout(new GridBagLayout());
			// The status label takes all spare width, and the progress bar keeps its preferred
			// size at the right.
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.weightx = 1.0;
			statusPanel.add(statusLabel, gbc);
			gbc.gridx++;
			gbc.weightx = 0.0;
			statusPanel.add(progressBar, gbc);
			dialog.add(statusPanel, BorderLayout.SOUTH);
		}
		
		/**
		 * Builds the auto-refresh row from stored settings: off by default, with a 60-second
		 * interval, and the spinner limited to 1..86400 seconds (one day). The controls start
		 * disabled until a search has run.
		 */
		private Component createAutoRefreshPanel() {
			final int max = 24 * 60 * 60;
			final int len = 3;
			final int def = 60;
			PreferencesFacade prefs = PreferencesFacade.getInstance();
			final boolean selected = prefs.getBoolean(PATH_LOGVIEWER_RESULTS, KEY_AUTO_REFRESH, false);
			final int interval = prefs.getInt(PATH_LOGVIEWER_RESULTS, KEY_AUTO_REFRESH_INTERVAL, def);
			autoRefreshCheck = new JCheckBox("Automatically refresh every ");
			autoRefreshCheck.setSelected(selected);
			// Toggling the checkbox starts or stops the timer and saves both settings.
			autoRefreshCheck.addActionListener(autoRefreshManager);
			autoRefreshSpinner = new JSpinner(new SpinnerNumberModel(interval, 1, max, 1));
			JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor)autoRefreshSpinner.getEditor();
			editor.getTextField().setColumns(len);
			autoRefreshSpinner.addChangeListener(new AutoRefreshChangeListener());
			autoRefreshRateLabel = new JLabel(" seconds");
			autoRefreshRateLabel.setLabelFor(autoRefreshSpinner);
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.LINE_START;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			panel.add(autoRefreshCheck, c);
			panel.add(autoRefreshSpinner, c);
			panel.add(autoRefreshRateLabel, c);
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			panel.add(new JPanel(), c);
			// Starts disabled; since nothing was enabled before, this call never starts the timer.
			setAutoRefreshAvailable(false);
			return panel;
		}

		/**
		 * Only the change from disabled to enabled calls execute, so later searches do not restart
		 * a running timer. For example, with the checkbox stored as checked, the first search
		 * starts a 60000 ms timer.
		 */
		private void setAutoRefreshAvailable(boolean enabled) {
			if (log.isDebugEnabled())
				log.debug("setAutoRefreshAvailable - " + enabled);
			final boolean wasEnabled = autoRefreshCheck.isEnabled();
			autoRefreshCheck.setEnabled(enabled);
			autoRefreshSpinner.setEnabled(enabled);
			autoRefreshRateLabel.setEnabled(enabled);
			if (!wasEnabled && enabled)
				autoRefreshManager.execute();
		}

		/**
		 * Restores the saved column order: each stored model index is looked up as a view index,
		 * which is valid because at this point every view index still equals its model index. Then
		 * all columns are removed and the chosen ones are added back in the stored order.
		 */
		private synchronized void setupColumnVisibility() {
			if (tableModel == null)
				throw new IllegalStateException("tableModel is null");
			PreferencesFacade prefs = PreferencesFacade.getInstance();
			// With nothing stored, or an empty array, the built-in set of rarely used columns is
			// hidden instead.
			int[] indices = prefs.getStringBasedIntArray(PATH_LOGVIEWER_COLUMN, KEY_VISIBILITY, null);
			if (indices == null || indices.length < 1)
				hideDefaultNonUsefulColumns();
			else {
				int count = colModel.getColumnCount();
				ArrayList<TableColumn> list = new ArrayList<TableColumn>(indices.length);
				for (int indice : indices)
					list.add(colModel.getColumn(indice));
				// Always removes at view index 0, because each removal shifts the rest left; count
				// was taken before the loop.
				for (int i = 0; i < count; i++)
					colModel.removeColumn(colModel.getColumn(0));
				for (TableColumn col : list)
					colModel.addColumn(col);
			}
		}

		private void hideDefaultNonUsefulColumns() {
			// Hide the columns that are rarely needed; removed from the last one down
			// so that view indices still match model indices.
			// The extra info column is only present when the model provides it.
			if (colModel.getColumnCount() > LogTableModel.COLUMN_EXTRA_INFO)
				colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_EXTRA_INFO));
			colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_TEXT));
			colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_ID));
			colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_ALARM_URI));
			colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_ACK_CURRENT));
			colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_ACK_PREVIOUS));
			colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_LATCH_CURRENT));
			colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_LATCH_PREVIOUS));
			colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_PRINCIPAL));
			colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_DEVICE_URI));
			colModel.removeColumn(colModel.getColumn(LogTableModel.COLUMN_DEVICE_CLASS));
		}

		/**
		 * Appends every model column that is not visible, at the right end, giving timestamp and
		 * alarm columns the same renderers as at startup.
		 */
		private void addRemainingColumns() {
			for (int i = 0; i < LogTableModel.COLUMN_COUNT; i++)
				if (!checkColumnVisible(i)) {
					TableColumn tableColumn = new TableColumn(i);
					table.addColumn(tableColumn);
					switch (i) {
					case LogTableModel.COLUMN_TIMESTAMP:
						tableColumn.setCellRenderer(new TimestampRenderer());
						break;
					case LogTableModel.COLUMN_STATE_PREVIOUS:
					case LogTableModel.COLUMN_STATE_CURRENT:
					case LogTableModel.COLUMN_LATCH_PREVIOUS:
					case LogTableModel.COLUMN_LATCH_CURRENT:
					case LogTableModel.COLUMN_ACK_PREVIOUS:
					case LogTableModel.COLUMN_ACK_CURRENT:
						tableColumn.setCellRenderer(AlarmRenderer.getInstance());
						break;
					default:
						break;
					}
				}
		}

		/**
		 * A column counts as visible when some TableColumn in the view has that model index; the
		 * search stops at the first match.
		 */
		private boolean checkColumnVisible(int index) {
			boolean found = false;
			synchronized(colModel) {
				for (int j = 0, n = colModel.getColumnCount(); j < n && !found; j++)
					if (colModel.getColumn(j).getModelIndex() == index)
						found = true;
			}
			return found;
		}

		/**
		 * Stores model indices in view order; for example, a view of Timestamp, Alarm name, Path
		 * is stored as [0, 13, 5], which setupColumnVisibility reads back on the next start.
		 */
		private void saveColumnSettings() {
			if (log.isDebugEnabled())
				log.debug("saveColumnSettings - " + this);
			int count = colModel.getColumnCount();
			ArrayList<TableColumn> list = new ArrayList<TableColumn>(count);
			for (int i = 0; i < count; i++) {
				TableColumn col = colModel.getColumn(i);
				if (col != null)
					list.add(colModel.getColumn(i));
			}
			int[] indices = new int[list.size()];
			for (int i = 0; i < indices.length; i++) {
				TableColumn col = list.get(i);
				indices[i] = col.getModelIndex();
			}
			PreferencesFacade prefs = PreferencesFacade.getInstance();
			prefs.putStringBasedIntArray(PATH_LOGVIEWER_COLUMN, KEY_VISIBILITY, indices);
		}

		private void saveRefreshSettings() {
			if (log.isDebugEnabled())
				log.debug("saveRefreshSettings - " + this);
			// Saved on every checkbox toggle and spinner change, so the next viewer starts with
			// the same choice.
			boolean autoRefreshSelected = autoRefreshCheck.isSelected();
			int autoRefreshInterval = ((Integer)autoRefreshSpinner.getValue()).intValue();
			PreferencesFacade prefs = PreferencesFacade.getInstance();
			prefs.putBoolean(PATH_LOGVIEWER_RESULTS, KEY_AUTO_REFRESH, autoRefreshSelected);
			prefs.putInt(PATH_LOGVIEWER_RESULTS, KEY_AUTO_REFRESH_INTERVAL, autoRefreshInterval);
		}

		protected String getSearchMinTimeText() {		
			// longID null gives one day back from now, formatted with the preferred pattern;
			// otherwise the field is empty, which SearchAction treats as no lower bound.
			return longID == null ? getPreferredTimestampFormatter().format(new Date(System.currentTimeMillis() - ONE_DAY)) : "";
		}

		protected TableCellRenderer createDefaultRenderer() {
			// Header text is centred; the subclass copies the header's colours and font and adds
			// the sort marker.
			DefaultTableCellRenderer label = new UIResourceTableCellRenderer();
			label.setHorizontalAlignment(SwingConstants.CENTER);
			return label;
		}
		/**
		 * Implements UIResource, so a look-and-feel update treats this renderer as replaceable by
		 * its own default.
		 */
		private class UIResourceTableCellRenderer extends DefaultTableCellRenderer implements javax.swing.plaf.UIResource {
			public Component getTableCellRendererComponent(JTable myTable, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				if (myTable != null) {
					JTableHeader header = myTable.getTableHeader();
					if (header != null) {
						setForeground(header.getForeground());
						setBackground(header.getBackground());
						setFont(header.getFont());
					}
				}
				String labelText = (value == null) ? "" : value.toString();
				// Compares model indices, so the marker follows the sorted column even after the
				// columns are reordered: " >" for ascending, " <" for descending.
				if (colModel.getColumn(column).getModelIndex() == sortedColumn) {
					if (sortAscending)
						labelText += " >";
					else
						labelText += " <";
				}
				setText(labelText);
				setBorder(UIManager.getBorder("TableHeader.cellBorder"));
				return this;
			}
		}

		public void updateStatus(String msg) {
			statusLabel.setText(msg);
			// Each status change is also logged at info level.
			log.info("LogViewerComponent.updateStatus - " + msg);
		}

		public void sortTableRows() {
			// Rows are still null until every page has arrived, so this blocks until the model
			// reports all loaded; only then does sorting see complete rows.
			tableModel.waitUntilAllLoaded();
			Collections.sort(tableModel.entries, new RowComparator(sortedColumn, sortAscending));
			// A TableModelEvent built from only the source tells the table that all row data
			// changed; the header is repainted so that the sort marker moves.
			table.tableChanged(new TableModelEvent(tableModel));
			table.getTableHeader().repaint();
			table.repaint();
		}
 
		/**
		 * Column additions and removals are saved at once. Moves only set a flag, which the next
		 * mouse release on the header turns into a single save, so a drag across several positions
		 * writes once.
		 */
		class TableSettingsManager extends MouseAdapter implements TableColumnModelListener {
			private boolean saveRequired = false;
            
			public void columnAdded(TableColumnModelEvent e) {
				saveColumnSettings();
			}
			
			public void columnRemoved(TableColumnModelEvent e) {
				saveColumnSettings();
			}

			public void columnMoved(TableColumnModelEvent e) {
				// JTable also fires columnMoved with equal indices while a drag is still in
				// progress; those are ignored.
				if (e.getFromIndex() != e.getToIndex())
					settingsChanged();
			}

			public void columnMarginChanged(ChangeEvent e) {
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}

			private void settingsChanged() {
				if (log.isDebugEnabled())
					log.debug("settingsChanged - was " + saveRequired);
				if (!saveRequired)
					saveRequired = true;
			}

			public void mouseReleased(MouseEvent e) {
				if (log.isDebugEnabled())
					log.debug("mouseReleased - " + saveRequired);
				if (saveRequired) {
					saveColumnSettings();
					saveRequired = false;
				}
			}
		}

		class SearchAction extends AbstractAction {
			/**
			 * Rebuilt from null on each search, so conditions from an earlier search never carry
			 * over.
			 */
			StringBuffer conditions = null;

			public SearchAction() {
				super("Search", new ImageIcon(EmbeddedLogViewerUIFactory.this.getClass().getResource("/com/briberia/icontrol/web/images/navigation/GO_up.png")));
			}

			/**
			 * The first condition starts the buffer and later ones are joined with " and ", for
			 * example "timestamp>T and alarmName='X'".
			 */
			private void addCondition(String condition) {
				if (conditions == null)
					conditions = new StringBuffer();
				else
					conditions.append(" and ");
				conditions.append(condition);
			}

			/**
			 * Blank values add nothing. A value starting with "IN(" is appended as given, a value
			 * containing '%' becomes a LIKE pattern, and anything else becomes an equality test;
			 * quotes are doubled for the last two forms.
			 */
			private void addCondition(String parameter, String value) {
				if (value != null) {
					value = value.trim();
					if (value.length() > 0) {
						if (value.startsWith("IN("))
							addCondition(parameter + ' ' + value);
						else if (value.indexOf('%') >= 0)
							addCondition(parameter + " LIKE '" + encodeForSQL(value) + '\'');
						else
							addCondition(parameter + "='" + encodeForSQL(value) + '\'');
					}
				}
			}

			/**
			 * Synchronized because the conditions buffer is an instance field reset and filled on
			 * each run.
			 */
			public synchronized void actionPerformed(ActionEvent e) {
				final DateFormat format = getPreferredTimestampFormatter();
				conditions = null;
			
				//
				// time between
				//
				String minTime = searchMinTime.getText();
				if (minTime != null) {
					minTime = minTime.trim();
					if (minTime.length() > 0) {
						long minTimestamp;
						try {
							// The text is parsed with the preferred pattern into epoch
							// milliseconds; a parse failure sets the status and abandons the
							// search, leaving the previous results in the table.
							minTimestamp = format.parse(minTime).getTime();
						} catch (ParseException e1) {
							statusLabel.setText("Invalid minimum timestamp");
							if (log.isInfoEnabled())
								log.info("getJFrame.searchGoButtonListener", e1);
							return;
						}
						addCondition("timestamp>" + minTimestamp);
					}
				}

				//
				// ...and
				//
				String maxTime = searchMaxTime.getText();
				if (maxTime != null) {
					maxTime = maxTime.trim();
					// An empty field or the word "now" means no upper time bound.
					if (maxTime.length() > 0 && !"now".equals(maxTime)) {
						long maxTimestamp;
						try {
							maxTimestamp = format.parse(maxTime).getTime();
						} catch (ParseException e1) {
							statusLabel.setText("Invalid maximum timestamp");
							if (log.isInfoEnabled())
								log.info("getJFrame.searchGoButtonListener", e1);
							return;
						}
						addCondition("timestamp<" + maxTimestamp);
					}
				}

				//
				// type
				//
				final String eventType = (String) searchEventType.getSelectedItem();
				if (!comboEventTypeChoices[comboEventTypeChoices.length - 1].equals(eventType))
					addCondition("eventTypeID='" + eventType + '\'');

				//
				// alarm URI and name
				//
				addCondition("alarmURI",  searchAlarmURIField.getText());
				addCondition("alarmName", searchAlarmNameField.getText());

				//
				// path
				//
				String path = searchPathField.getText();
				if (path != null) {
					path = path.trim();
					if (path.length() > 0) 
						addCondition("groupPath", path);					
				}

				//
				// previous state (-99 stands for any state)
				//
				final int previousState = ((Integer) searchPreviousState.getSelectedItem()).intValue();
				// Both sides are masked to their low byte before comparison, so the filter matches
				// the same status value that AlarmRenderer shows.
				if (previousState != -99)
					addCondition("(previousState & 0xff)=" + previousState);

				//
				// next state
				//
				final int nextState = ((Integer) searchNextState.getSelectedItem()).intValue();
				if (nextState != -99)
					addCondition("(currentState & 0xff)=" + nextState);

				// With no conditions, the whole events table is queried.
				if (conditions == null)
					queryField.setText("SELECT * FROM events");
				else
					queryField.setText("SELECT * FROM events WHERE " + conditions);

				// The query runs synchronously in this handler; the buttons and auto-refresh are
				// enabled after it returns, even if it failed.
				queryAction.actionPerformed(e);
				refreshButton.setEnabled(true);
				deleteButton.setEnabled(true);
				exportButton.setEnabled(true);
				setAutoRefreshAvailable(true);
			}
		}

		class QueryAction extends AbstractAction {
			public QueryAction() {
				super("Query");
			}

			/**
			 * Runs three Worker.post steps, each of which blocks this handler until its task
			 * finishes while Swing events keep being processed: the remote query, the gunzip of
			 * the reply, then the XML parse into the model. The rows are sorted last.
			 */
			public void actionPerformed(ActionEvent e) {
				try {
					// Picks up a timestamp pattern changed in the preferences dialog since the
					// last query.
					getTimestampRenderer().reloadFormatter();
					progressBar.setValue(0);
					updateStatus("Searching...");
					Object ret = Worker.post(new Task() {
							public Object run() throws Exception {
								// A fresh TYPE_SQL query carrying the current text of queryField;
								// the server replies with a Result.
								Query query = new Query();
								query.type = Query.TYPE_SQL;
								query.query = queryField.getText();
								return gsm.getPluginConfiguration(pluginHandle, query);
							}
						});
					final Result result = (Result) ret;
					// A failure on the server arrives inside Result, not as a thrown exception, so
					// it is reported here and parsing is skipped.
					if (result.exception != null) {
						updateStatus("A remote exception has occured: "
								+ result.exception + "; see log for details.");
						log.warn("getJFrame.goButtonListener",
								result.exception);
					} else {
						updateStatus("Querying...");
						ret = Worker.post(new Task() {
									public Object run() throws Exception {
										ByteArrayInputStream bais = new ByteArrayInputStream(
											result.result);
										GZIPInputStream gzis = new GZIPInputStream(
												bais);
										// readFully closes gzis as well; the close calls that
										// follow operate on streams already read to the end.
										byte[] bytesOfXML = readFully(gzis);
										gzis.close();
										bais.close();
										return bytesOfXML;
									}
								});
						final byte[] xmlBytes = (byte[]) ret;
						updateStatus("Parsing results...");

						Worker.post(new Task() {
									public Object run() throws Exception {
										try {
											// Passing the status label marks this as a new query,
											// so the model restarts from the first page and writes
											// the row count into the label.
											tableModel.newData(xmlBytes, statusLabel);
										} catch (SAXParseException xcpt) {
											updateStatus("An exception has occured: " + xcpt);
											log.error("getJFrame.goButtonListener", xcpt);
											log.error("getJFrame.goButtonListener" + " - line: " + xcpt.getLineNumber() + ", column: " + xcpt.getColumnNumber());
											log.error("getJFrame.goButtonListener" + " - document: " + new String(xmlBytes));
										}
										return null;
									}
								});
						// Waits for any background pages, then applies the current sort column and
						// direction.
						sortTableRows();
					}
				} catch (Exception exception) {
					updateStatus("An exception has occured: " + exception);
					log.error("getJFrame.goButtonListener", exception);
				}
			}
		}

		/**
		 * Sends the SAVE_DATABASE command to the server plugin; nothing is written on the client
		 * side here, and a remote failure is only logged.
		 */
		class FileSaveAsAction extends AbstractAction {
			public static final char CSV_SEPARATOR = ',';
			public static final char CSV_STRING_MARKER = '"';

			FileSaveAsAction() {
				super("Export...", new ImageIcon(EmbeddedLogViewerUIFactory.this.getClass().getResource("/com/briberia/icontrol/web/images/shortcutIcons/save.gif")));
			}

			public void actionPerformed(ActionEvent e) {
				try {
					gsm.setPluginConfiguration(pluginHandle, "SAVE_DATABASE", null);
				} 
				catch (RemoteException ex) {
					log.error("SAVE_DATABSE"+ex);
				}
			}
		}

		class RefreshAction extends AbstractAction {
			RefreshAction() {
				super("Refresh", new ImageIcon(EmbeddedLogViewerUIFactory.this.getClass().getResource("/com/briberia/icontrol/web/images/navigation/RELOAD_up.png")));
			}

			/**
			 * Re-runs the statement already in queryField without reading the search form again.
			 */
			public void actionPerformed(ActionEvent e) {
				queryAction.actionPerformed(e);
			}
		}

		/**
		 * Owns the single Swing Timer that drives auto-refresh; startRefresh always stops any
		 * previous timer first, so no more than one timer runs at a time.
		 */
		class AutoRefreshManager implements ActionListener {
			private Timer timer;
			private TimerListener listener = new TimerListener();

			public void startRefresh() {
				if (log.isDebugEnabled())
					log.debug("AutoRefreshManager.startRefresh - timer=" + timer);
				if (timer != null)
					timer.stop();
				// Seconds from the spinner are turned into milliseconds, for example 60 gives
				// 60000.
				final int interval = ((Integer)autoRefreshSpinner.getValue()).intValue() * 1000;
				if (log.isDebugEnabled())
					log.debug("AutoRefreshManager.startRefresh - interval=" + interval);
				// The Swing Timer repeats by default and fires on the event thread, where
				// RefreshAction can touch the UI.
				timer = new Timer(interval, listener);
				timer.start();
			}

			public void stopRefresh() {
				if (log.isDebugEnabled())
					log.debug("AutoRefreshManager.stopRefresh - timer=" + timer);
				// Clearing the field lets a later startRefresh create a fresh timer.
				if (timer != null) {
					timer.stop();
					timer = null;
				}
			}

			/**
			 * Follows the checkbox: checked starts, or restarts, the timer with the current
			 * interval; unchecked stops it.
			 */
			public void execute() {
				if (log.isDebugEnabled())
					log.debug("AutoRefreshManager.execute");
				if (autoRefreshCheck.isSelected())
					startRefresh();
				else
					stopRefresh();
			}

			public void actionPerformed(ActionEvent e) {
				if (log.isDebugEnabled())
					log.debug("AutoRefreshManager.actionPerformed - " + this);
				// Applies the new checkbox state, then stores it together with the interval.
				execute();
				saveRefreshSettings();
			}

			private class TimerListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					if (log.isDebugEnabled())
						log.debug("AutoRefreshManager.TimerListener.actionPerformed - " + LogViewerComponent.this);
					// Refreshes only while the panel is showing; when the window is closed or
					// hidden, the timer stops itself instead of querying the server in the
					// background.
					if (LogViewerComponent.this.isShowing()) 
						refreshAction.actionPerformed(e);
					else { 
						if (log.isInfoEnabled())
							log.info("TimerListener.actionPerformed - component not showing, stopping autorefresh");
						stopRefresh();
					}
				}
			}
		}

		class AutoRefreshChangeListener implements ChangeListener {
			/**
			 * A new interval restarts the timer only when auto-refresh is on; the value is stored
			 * either way.
			 */
			public void stateChanged(ChangeEvent e) {
				final boolean active = autoRefreshCheck.isSelected();
				if (log.isDebugEnabled())
					log.debug("AutoRefreshChangeListener.stateChanged - " + active);
				if (active) {
					autoRefreshManager.stopRefresh();
					autoRefreshManager.startRefresh();
				}
				saveRefreshSettings();
			}
		}

		class DeleteAction extends AbstractAction {
			DeleteAction() {
				super("Delete", new ImageIcon(EmbeddedLogViewerUIFactory.this.getClass().getResource("/com/briberia/icontrol/web/images/navigation/STOP_up.png")));
			}

			/**
			 * showInputDialog returns null on cancel, and "YES".equalsIgnoreCase(null) is false,
			 * so cancelling sends nothing. This version calls the server directly on the event
			 * thread, while ClearDatabaseAction sends the same command through Worker.post.
			 */
			public void actionPerformed(ActionEvent e) {
				if (!"YES".equalsIgnoreCase(JOptionPane.showInputDialog(LogViewerComponent.this, CONFIRMATION_MESSAGE)))
					return;
				try {
					gsm.setPluginConfiguration(pluginHandle, "CLEAR_DATABASE", null);
				}
				catch (RemoteException ex) {
					log.error(ex);
				}
			}
		}

		class ReadDatabaseAction extends AbstractAction {
			ReadDatabaseAction() {
				super("Read old database", BLANK_ICON);
			}

			/**
			 * Runs the same gunzip and parse pipeline as QueryAction, but the request is the
			 * string READ_DATABASE instead of a Query, and neither the formatter nor the progress
			 * bar is reset first.
			 */
			public void actionPerformed(ActionEvent e) {
				try {
					updateStatus("Reading last saved log...");
					Object ret = Worker.post(new Task() {
							public Object run() throws Exception {
								return gsm.getPluginConfiguration(pluginHandle, "READ_DATABASE");
							}
						});
					final Result result = (Result) ret;
					if (result.exception != null) {
						updateStatus("A remote exception has occured: "
								+ result.exception + "; see log for details.");
						log.warn("getJFrame.goButtonListener", result.exception);
					} else {
						updateStatus("Querying...");
						ret = Worker.post(new Task() {
									public Object run() throws Exception {
										ByteArrayInputStream bais = new ByteArrayInputStream(result.result);
										GZIPInputStream gzis = new GZIPInputStream(bais);
										byte[] bytesOfXML = readFully(gzis);
										gzis.close();
										bais.close();
										return bytesOfXML;
									}
								});
						final byte[] xmlBytes = (byte[]) ret;
						updateStatus("Parsing results...");

						Worker.post(new Task() {
									public Object run() throws Exception {
										try {
											tableModel.newData(xmlBytes, statusLabel);
										} catch (SAXParseException xcpt) {
											updateStatus("An exception has occured: "+ xcpt);
											log.error("getJFrame.goButtonListener", xcpt);
											log.error("getJFrame.goButtonListener"	+ " - line: " + xcpt.getLineNumber() + 
													                          ", column: " + xcpt.getColumnNumber());
											log.error("getJFrame.goButtonListener"	+ " - document: "	+ new String(xmlBytes));
										}
										return null;
									}
								});
						sortTableRows();
					}
				} catch (Exception exception) {
					updateStatus("An exception has occured: " + exception);
					log.error("LogViewerComponent.ReadDatabaseAction.actionPerformed", exception);
				}
			}
		}

		class ClearDatabaseAction extends AbstractAction {
			ClearDatabaseAction() {
				super("Clear database...", BLANK_ICON);
			}

			public void actionPerformed(ActionEvent event) {
				// The same YES confirmation as DeleteAction; the table is not updated here, so
				// cleared rows disappear only on the next query, as the prompt says.
				String string = JOptionPane.showInputDialog(LogViewerComponent.this, CONFIRMATION_MESSAGE);
				if ("YES".equalsIgnoreCase(string)) {
					try {
						Worker.post(new Task() {
								public Object run() throws Exception {
									gsm.setPluginConfiguration(pluginHandle, "CLEAR_DATABASE", null);
									return null;
								}
							});
					} catch (Exception e) {
						log.error("LogViewerComponent.ClearDatabaseAction.actionPerformed", e);
					}
				}
			}
		}
	}

	/**
	 * This inner class describes the table model for the result component.
	 * 
	 */
	private class LogTableModel extends AbstractTableModel {
		/**
		 * Row cap used when no preference is stored; newData truncates larger results to this many
		 * rows.
		 */
		public static final int MAXIMUM_RESULTS_DEFAULT = 10000;
		/**
		 * Model column indices; the view setup code relies on the state, latch and ack columns
		 * being contiguous from 6 to 11.
		 */
		public static final int COLUMN_TIMESTAMP = 0;
		public static final int COLUMN_DEVICE_CLASS = 1;
		public static final int COLUMN_DEVICE_URI = 2;
		public static final int COLUMN_EVENT_TYPE = 3;
		public static final int COLUMN_PRINCIPAL = 4;
		public static final int COLUMN_PATH = 5;
		public static final int COLUMN_STATE_PREVIOUS = 6;
		public static final int COLUMN_STATE_CURRENT = 7;
		public static final int COLUMN_LATCH_PREVIOUS = 8;
		public static final int COLUMN_LATCH_CURRENT = 9;
		public static final int COLUMN_ACK_PREVIOUS = 10;
		public static final int COLUMN_ACK_CURRENT = 11;
		public static final int COLUMN_ALARM_URI = 12;
		public static final int COLUMN_ALARM_NAME = 13;
		public static final int COLUMN_ID = 14;
		public static final int COLUMN_TEXT = 15;
		public static final int COLUMN_EXTRA_INFO = 16;
		public static final int COLUMN_COUNT = 16;

		/**
		 * Sized to numberOfRows when the first page arrives, then filled slot by slot as entries
		 * are parsed; sortTableRows reorders it in place once every slot is filled.
		 */
		private Vector<Object[]> entries = new Vector<Object[]>();
		/**
		 * numberOfRows is the displayed count, min(server total, row cap); numberOfResults is the
		 * server's total for the query.
		 */
		private int numberOfRows;
		private int numberOfResults;
		private int pageSize;
		/**
		 * Taken from the results element's key attribute; fetchNextPage adds an id condition to it
		 * to request the following page.
		 */
		private String queryKey;
		/**
		 * Next empty slot in entries; it is 0 only before the first entry of a new query, which is
		 * how startElement recognises the first page.
		 */
		private int currentEntryIndex;
		private int pageNumber;
	    /**
	     * Id of the last entry parsed; the next page request asks for ids greater than this one.
	     */
	    private String nextPageRowID;
		private GSMServer gsm;
		/**
		 * Volatile because stopLoading may run on another thread; in the shown code it is read
		 * only when the final status text is written.
		 */
		private volatile boolean shouldStop = false;

		public LogTableModel(GSMServer gsm) {
			this.gsm = gsm;
		}

		/**
		 * Guards allLoaded, which starts true, so reads and sorts before any query return at once
		 * instead of blocking.
		 */
		private final Object allLoadedLock = new Object();
		private boolean allLoaded = true;
		private LogViewerComponent viewerComponent;

		public void setViewerComponent(LogViewerComponent logViewer) {
			viewerComponent = logViewer;
		}

		/**
		 * Blocks until a load completes; an interrupt is logged and the method returns early
		 * without waiting further.
		 */
		public void waitUntilAllLoaded() {
			synchronized (allLoadedLock) {
				while (!allLoaded)
					try {
						allLoadedLock.wait();
					} catch (InterruptedException e) {
						log.error("waitUntilAllLoaded", e);
						return;
					}
			}
		}

		/**
		 * notifyAll wakes every thread blocked in waitUntilAllLoaded, including sortTableRows and
		 * getEntryForRow.
		 */
		private void setAllLoaded(boolean loaded) {
			synchronized (allLoadedLock) {
				allLoaded = loaded;
				allLoadedLock.notifyAll();
			}
		}

		public void stopLoading() {
			// Marks loading as finished so that all waiters are released; the status later reports
			// the rows filled so far.
			shouldStop = true;
			setAllLoaded(true);
		}

		/**
		 * This method is called when the associated data provider gets new data
		 * to work with.
		 * 
		 * @param xml
		 *            The input data
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 * @throws IOException
		 */
		public void newData(byte[] xml, final JLabel status)
				throws ParserConfigurationException, SAXException, IOException {
			// A null document leaves the model unchanged.
			if (xml == null)
				return;
			// A non-null status label means a new query, so the page and slot counters reset;
			// fetchNextPage passes null so that paging continues where it stopped.
			if (status != null) // A new query starts from the first page
				pageNumber = currentEntryIndex = 0;
			PreferencesFacade prefs = PreferencesFacade.getInstance();
			// Read on every parse, so a row cap changed in the preferences dialog applies from the
			// next query.
			final int maxRows = prefs.getInt(PATH_LOGVIEWER_RESULTS, KEY_MAXIMUM, MAXIMUM_RESULTS_DEFAULT);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(new ByteArrayInputStream(xml), new DefaultHandler() {
				private Object[] entry;
				private StringBuffer stateBuffer;
				private boolean isCurrentState;

				public void startElement(String uri, String name,
						String qName, Attributes attrs) {
					if ("entry".equals(qName)) {
						entry = new Object[COLUMN_COUNT];
						// The timestamp attribute holds epoch milliseconds; a missing or
						// non-numeric value throws NumberFormatException out of the parse.
						entry[COLUMN_TIMESTAMP] = new Date(Long.parseLong(attrs.getValue("timestamp")));
						entry[COLUMN_ALARM_URI] = attrs.getValue("alarmURI");
						entry[COLUMN_ALARM_NAME] = attrs.getValue("alarmName");
						entry[COLUMN_EVENT_TYPE] = attrs.getValue("eventTypeID");
						entry[COLUMN_PRINCIPAL] = attrs.getValue("user");
						entry[COLUMN_ID] = attrs.getValue("id");
						// Updated for every entry, so after a page it holds the id of that page's
						// last entry, the point the next request continues from.
						nextPageRowID = (String)entry[COLUMN_ID];
						log.debug("startElement - entry - " + nextPageRowID);
					} else if ("group".equals(qName)) {
						// group, text and state elements write into the current entry, so they are
						// expected only inside an entry element.
						entry[COLUMN_PATH] = attrs.getValue("path");
					} else if ("text".equals(qName)) {
						stateBuffer = new StringBuffer();
					} else if ("state".equals(qName)) {
						stateBuffer = new StringBuffer();
						// The type attribute selects the New columns when it is "current" and the
						// Previous columns for any other value.
						isCurrentState = "current".equals(attrs.getValue("type"));
					} else if ("results".equals(qName)) {
						pageNumber++;
						numberOfResults = Integer.parseInt(attrs.getValue("count"));
						// The display is capped: with a count of 25000 and a cap of 10000, 10000
						// rows are shown and the status reports both numbers.
						numberOfRows = Math.min(numberOfResults, maxRows);
						// The parse runs on a worker thread, so the progress bar is updated
						// through invokeLater on the event thread.
						SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									viewerComponent.progressBar.setMaximum(numberOfRows);
								}
						});
						pageSize = Integer.parseInt(attrs.getValue("pageSize"));
						queryKey = attrs.getValue("key");
						// Only the first page clears the vector and presizes it with null slots,
						// and marks loading as incomplete so that readers wait.
						if (currentEntryIndex == 0) {
							// The first entry of the first page defines the
							// point of no return
							setAllLoaded(false);
							entries.setSize(0);
							entries.setSize(numberOfRows);
						}

					}
				}

				public void endElement(String uri, String name, String qName) {
					if ("entry".equals(qName)) {
						// Note that once we reach maxRows, we'll just skip the
						// entries
						if (currentEntryIndex >= numberOfRows)
							return;
						// Last data entry complete. Set.
						if (entries.set(currentEntryIndex, entry) != null)
							log.error("endElement - Hummm... We just replaced something that wasn't null");
						currentEntryIndex++;
						entry = null;
					} else if ("state".equals(qName)) {
						// The state text is one packed integer; AlarmImpl splits it into status,
						// latch and ack parts, which fill the three Previous or the three New
						// columns.
						final int states = Integer
								.parseInt(stateBuffer.toString());
						entry[isCurrentState ? COLUMN_STATE_CURRENT : COLUMN_STATE_PREVIOUS] = new Integer(AlarmImpl.statusPart(states));
						entry[isCurrentState ? COLUMN_LATCH_CURRENT : COLUMN_LATCH_PREVIOUS] = new Integer(AlarmImpl.latchPart(states));
						entry[isCurrentState ? COLUMN_ACK_CURRENT : COLUMN_ACK_PREVIOUS] = new Integer(AlarmImpl.ackPart(states));
						stateBuffer = null;
					} else if ("text".equals(qName)) {
						entry[COLUMN_TEXT] = stateBuffer.toString();
						stateBuffer = null;
					} else if ("results".equals(qName)) {
					    log.info("endElement - results - " + nextPageRowID + " - index=" + currentEntryIndex);
					    // The progress bar shows how many slots are filled after each page.
					    SwingUtilities.invokeLater(new Runnable() {
					        public void run() {
					        	log.info("endElement - results - index=" + currentEntryIndex);
					        	viewerComponent.progressBar.setValue(currentEntryIndex);
					        }
					    	});
						// Only the first page starts the page loop; pages parsed from
						// fetchNextPage have pageNumber of 2 or more, so they never start another
						// loop. If the cap fits in one page, for example 800 rows with a page size
						// of 1000, loading is marked complete at once; otherwise pages are fetched
						// until all slots are filled, and loading is then marked complete.
						if (pageNumber <= 1) {
							if (numberOfRows > pageSize) {
								try {
								    Worker.post(new Task() {
											public Object run() throws Exception {
											    while (fetchNextPage())
											    	;
											    setAllLoaded(true);
											    return null;
											}
										});
								} catch (Exception e) {
									log.error("LogTableModel.newData.DefaultHandler.endElement", e);
								}
							} else
							    setAllLoaded(true);
						}
					}
				}

				// Character data is collected only while a text or state element is open, that is,
				// while stateBuffer is non-null.
				public void characters(char ch[], int start, int length) {
					if (stateBuffer != null)
						stateBuffer.append(ch, start, length);
				}

				// Warnings and recoverable errors are only logged and parsing goes on; fatal
				// errors still abort through the parser's default handling.
				public void warning(SAXParseException e) {
					log.warn("warning", e);
				}

				public void error(SAXParseException e) {
					log.error("error", e);
				}
			});
			if (status != null) {
				// When loading was stopped, the displayed count shrinks to the slots actually
				// filled.
				if (shouldStop)
					numberOfRows = currentEntryIndex;
				// Equal counts give "N rows found"; otherwise both numbers are shown, for example
				// "25000 rows found (10000 displayed)".
				if (numberOfResults == numberOfRows)
					status.setText(getRowCount() + " rows found");
				else
					status.setText(numberOfResults + " rows found ("
							+ numberOfRows + " displayed)"
							+ (shouldStop ? " -- stopped by user" : ""));
			}
		}

		// TableModel interface:

		public int getRowCount() {
			// The capped count, which includes slots still empty while pages load; getValueAt
			// returns null for cells until loading completes.
			return numberOfRows;
		}

		public int getColumnCount() {
			// Always the full model width; which columns appear is decided by the view's column
			// model.
			return COLUMN_COUNT;
		}

		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case COLUMN_TIMESTAMP:
				return "Timestamp";							// 0
			case COLUMN_DEVICE_CLASS:
				return "Device class";						// 1
			case COLUMN_DEVICE_URI:
				return "Device URI";						// 2
			case COLUMN_EVENT_TYPE:
				return "Event type";						// 3
			case COLUMN_PRINCIPAL:
				return "User";								// 4
			case COLUMN_PATH:
				return "Path";								// 5
			case COLUMN_STATE_PREVIOUS:
				return "Previous state";					// 6
			case COLUMN_STATE_CURRENT:
				return "New state";							// 7
			case COLUMN_LATCH_PREVIOUS:
				return "Previous latch";					// 8
			case COLUMN_LATCH_CURRENT:
				return "New latch";							// 9
			case COLUMN_ACK_PREVIOUS:
				return "Previous ack.";						//10
			case COLUMN_ACK_CURRENT:
				return "New ack.";							// 11
			case COLUMN_ALARM_URI:
				return "Alarm URI";							// 12
			case COLUMN_ALARM_NAME:
				return "Alarm name";						// 13
			case COLUMN_ID:
				return "ID";								// 14
			case COLUMN_TEXT:
				return "Text";								// 15
			case COLUMN_EXTRA_INFO:
				return "Extra info";						// 16
			default:
				// Reached only for an index outside the listed constants.
				return "Fix column name!";
			}
		}

		/**
		 * Date for the timestamp and Integer for the alarm state parts, matching what the parser
		 * stores; all other columns are text.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case COLUMN_TIMESTAMP:
				return Date.class;
			case COLUMN_STATE_PREVIOUS:
			case COLUMN_STATE_CURRENT:
			case COLUMN_LATCH_PREVIOUS:
			case COLUMN_LATCH_CURRENT:
			case COLUMN_ACK_PREVIOUS:
			case COLUMN_ACK_CURRENT:
				return Integer.class;
			default:
				return String.class;
			}

		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Read-only view; the table never edits cells.
			return false;
		}

		/**
		 * Synchronized and waits for all pages first, so a row is never read from a slot still
		 * being filled; a missing or out-of-range row is logged and null is returned.
		 */
		private synchronized Object[] getEntryForRow(int rowIndex) {
			waitUntilAllLoaded();
			try {
				Object[] row = entries.get(rowIndex);
				if (row == null)
					log.error("getEntryForRow - row " + rowIndex + " not ready - should never happen");
				return row;
			} catch (ArrayIndexOutOfBoundsException xcpt) {
				log.error("getEntryForRow - row " + rowIndex + " out of bounds - should never happen");
				return null;
			}
		}

		/**
		 * Requests the page after nextPageRowID as a TYPE_NEXT_RANGE query and parses it into the
		 * same vector. For example, with key K and last id 500, the text is "K WHERE id>500 ORDER
		 * BY id", or uses AND when K already contains WHERE.
		 */
		private boolean fetchNextPage() {
			final Query query = new Query();
			// Carries the server's total count for the query, as the Query field's own comment
			// describes.
			query.lastIndex = numberOfResults;
			query.query = queryKey + (queryKey.indexOf("WHERE") >= 0 ? " AND" : " WHERE")	+ " id>" + nextPageRowID + " ORDER BY id";
			query.type = Query.TYPE_NEXT_RANGE;
			Throwable exception = null;
			try {
				final Result result = (Result) gsm.getPluginConfiguration(pluginHandle, query);
				if (result == null)
					log.error("fetchNextPage - Result is null");
				else if (result.exception == null) {
					final ByteArrayInputStream bais = new ByteArrayInputStream(result.result);
					final GZIPInputStream gzis = new GZIPInputStream(bais);
					final byte[] xmlBytes = readFully(gzis);
					gzis.close();
					bais.close();
					log.debug("fetchNextPage - before newData " + nextPageRowID);
					newData(xmlBytes, null);
					log.debug("fetchNextPage - after newData nextPageRowID=" + nextPageRowID + 
							"; currentEntryIndex=" + currentEntryIndex + 
							"; numberOfRows=" + numberOfRows + 
							"; numberOfResults=" + numberOfResults);
				    // True while slots remain to fill, which keeps the caller's loop fetching.
				    return currentEntryIndex < numberOfRows;
				}
				else
					log.error("fetchNextPage - Exception in result", result.exception);
			} catch (SAXException e) { exception = e; }
			  catch (ParserConfigurationException e) { exception = e; }
			  catch (RemoteException e) { exception = e; }
			  catch (IOException e) { exception = e; }
			if (exception != null)
				log.error("fetchNextPage", exception);
			// Any failure ends the page loop; the caller then marks loading complete, so waiting
			// readers are released even though some slots remain null.
			return false;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// Returns null while pages are loading instead of blocking the painting thread; the
			// table shows those cells empty until sortTableRows refreshes it.
			synchronized (allLoadedLock) {
				if (!allLoaded)
					return null;
			}
			Object[] entryForRow = getEntryForRow(rowIndex);
			if (entryForRow == null) {
				log.warn("getValueAt - No entry found for row " + rowIndex);
				return null;
			}
			return entryForRow[columnIndex];
		}
	}

	/**
	 * Reads the stream to its end into a buffer that starts at 10000 bytes and doubles each time
	 * it fills. For example, 25000 bytes grow the buffer from 10000 to 20000 to 40000, and a
	 * 25000-byte copy is returned. The stream is always closed, even on failure.
	 */
	public static byte[] readFully(InputStream is) throws IOException {
		int size = INITIAL_BUFFER_SIZE;
		int offset = 0;
		byte[] ret = new byte[size];
		int got;
		try {
			while ((got = is.read(ret, offset, size - offset)) != -1) {
				offset += got;
				if (offset == size) {
					size *= 2;
					byte[] tmp = new byte[size];
					System.arraycopy(ret, 0, tmp, 0, offset);
					ret = tmp;
				}
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log.warn("readFully - closing stream", e);
				}
			}
		}
		// The loop doubles the buffer whenever it is exactly full, so offset is below size here
		// and the result is trimmed to the bytes actually read.
		if (offset != size) {
			final byte[] tmp = new byte[offset];
			System.arraycopy(ret, 0, tmp, 0, offset);
			ret = tmp;
		}
		return ret;
	}

	// Fixup single quotes
	public static final String encodeForSQL(String in) {
		if (in == null)
			return null;                      // To be on the safe side
		// Doubles every single quote so that the value stays inside an SQL string literal: it's
		// becomes it''s. A null input returns null.
		return in.replaceAll("'", "''");
	}

	/**
	 * Orders rows, which are Object[] arrays, by one column, with the sign flipped for descending.
	 * Rows that are not arrays, are too short, or hold null at that index sort first when
	 * ascending and last when descending.
	 */
	public static class RowComparator implements Comparator {
		int index;
		int ascending;

		public RowComparator(int index, boolean ascending) {
			this.index = index;
			// Stored as +1 or -1 and multiplied into every result, so one code path serves both
			// directions.
			this.ascending = ascending ? 1 : -1;
		}

		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof Object[]))
				return -ascending;
			else if (!(o2 instanceof Object[]))
				return ascending; 
			Object[] object1 = (Object[]) o1;
			// The first row's value must also be Comparable; a value that is not is placed as if
			// it were null.
			if (index >= object1.length)
				return -ascending;
			else if (object1[index] == null || !(object1[index] instanceof Comparable))
				return -ascending;
			Object[] object2 = (Object[]) o2;
			if (index >= object2.length)
				return ascending;
			else if (object2[index] == null)
				return ascending;
			// For example, ascending with Dates d1 earlier than d2 gives 1 * negative, so d1 comes
			// first; descending gives -1 * negative, so d2 comes first.
			return ascending
					* ((Comparable) object1[index]).compareTo(object2[index]);
		}
	}

	/**
	 * Formats Date cells with the preferred pattern and draws the same focus border as the table's
	 * default renderer.
	 */
	static class TimestampRenderer extends DefaultTableCellRenderer {
		private DateFormat formatter;

		public TimestampRenderer() {
			// The pattern is read once here; a later change applies only after reloadFormatter,
			// which QueryAction calls before each query.
			reloadFormatter();
		}

		public void reloadFormatter() {
			formatter = getPreferredTimestampFormatter();
		}

		public void setValue(Object value) {
			// Null cells are shown empty; any other value is formatted by the cached DateFormat.
			setText((value == null) ? "" : formatter.format(value));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, col);
			setBorder(hasFocus ? BorderFactory.createLineBorder(table.getSelectionForeground())	: null);
			return this;
		}
	}

	public static String getPreferredTimestampPattern() {
		final PreferencesFacade prefs = PreferencesFacade.getInstance();
		// Falls back to the default pattern when nothing is stored; the result is not validated
		// here.
		String pattern = prefs.get(PATH_LOGVIEWER_FORMAT, KEY_TIMESTAMP, DEFAULT_TIMESTAMP_PATTERN);
		return pattern;
	}

	public static DateFormat getPreferredTimestampFormatter() {
		DateFormat formatter;
		try {
			// A stored pattern that SimpleDateFormat rejects is replaced by the default and
			// logged, so callers always get a usable formatter.
			formatter = createDateFormatter(getPreferredTimestampPattern());
		} catch (Exception x) {
			formatter = createDateFormatter(DEFAULT_TIMESTAMP_PATTERN);
			log.warn("getPreferredTimestampFormatter - invalid pattern; using default", x);
		}
		return formatter;
	}

	public static DateFormat createDateFormatter(String pattern) {
		// A new instance on every call, so callers never share one SimpleDateFormat.
		return new SimpleDateFormat(pattern);
	}

	// used for spacing in menu items.
    public static final Icon BLANK_ICON = new Icon() {
            public int getIconHeight() {
                return 0;
            }
            public int getIconWidth() {
                // Reserves 20 pixels of width while painting nothing, so items using it line up
                // with items that have real icons.
                return 20;
            }
            public void paintIcon(Component c, Graphics g, int x, int y) {}
        };

	/**
	 * A query structure that describes
	 * the history query.
	 * 
	 */
	public static class Query implements Serializable {
		/** 
		 * @deprecated
		 * @see Query#TYPE_SQL
		 */
		@Deprecated
		public static final int TYPE_XPATH = 1;
		/** 
		 * @deprecated
		 * @see Query#TYPE_SQL
		 */
		@Deprecated
		public static final int TYPE_RANGE = 2;
		
		/** The type is SQL */
		public static final int TYPE_SQL = 3;

		/** The type is SQL and is a review operation */
		public static final int TYPE_SQL_UPDATE = 4;

		/** The type is next DB entries from existing cache */
		public static final int TYPE_NEXT_RANGE = 5;

		
		/** The type for this query */
		public int type = TYPE_SQL;

		/** The actual query. The format depends on the type. */
		public String query;
		
		/**
		 * @deprecated
		 * The minimum index in the overall results (-1 if
		 * unknown). All indices start at zero.
		 */
		@Deprecated
		public int firstIndex;
		
		// The maximum index requested. *** Now holds the TOTAL number of entries ***
		public int lastIndex;
	}

	/**
	 * Reply to a plugin configuration request: either compressed bytes in result or a remote
	 * failure in exception, which callers check before inflating the bytes.
	 */
	public static class Result
    implements Serializable
	{
		/**
		 * The result, which is a gzip-compressed byte array.
		 */
		public byte[] result;

		/**
		 * A Throwable that was generated remotely, allowing the
		 * information of the exception to be transported to the client.
		 * This member may be null if no exception has occured remotely.
		 */
		public Throwable exception = null;
	}
}
