package com.briberia.adapter.gsmplugin.log;

import static com.briberia.adapter.gsmplugin.log.EmbeddedLogPluginTest.SAVED;
import static com.briberia.adapter.gsmplugin.log.EmbeddedLogPluginTest.alarm;
import static com.briberia.adapter.gsmplugin.log.EmbeddedLogPluginTest.gsm;
import static com.briberia.adapter.gsmplugin.log.EmbeddedLogPluginTest.handle;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.nio.file.Path;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.briberia.icontrol.gsm.client.PluginUIRoleObject;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.service.ServiceHost;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.lookup.ui.MainUI;
import net.jini.lookup.ui.factory.JDialogFactory;
import net.jini.lookup.ui.factory.JFrameFactory;

/**
 * The log's settings dialog and viewer window, opened through the plug-in's UI factories against
 * the running alarm server (see {@link EmbeddedLogPluginTest}), driven on the virtual display.
 */
class EmbeddedLogScreensTest {

	static final String GLOBAL_UI = "com.briberia.icontrol.gsm.server.ui.GlobalUI";

	@TempDir
	static Path preferences;

	@BeforeAll
	static void start() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		System.setProperty("java.util.prefs.userRoot", preferences.toString());
		EmbeddedLogPluginTest.startAlarmServer();
	}

	@AfterAll
	static void close() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
		EmbeddedLogPluginTest.removeSavedLog();
	}

	static PluginUIRoleObject role(boolean alreadySaved) throws Exception {
		PluginUIRoleObject role = new PluginUIRoleObject();
		role.serviceItem = new ServiceItem(null, gsm, new Entry[] { new ServiceHost(InetAddress.getLoopbackAddress()) });
		role.alreadySaved = alreadySaved;
		return role;
	}

	static <T> T onEdt(Callable<T> job) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(job.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	static void click(AbstractButton button) throws Exception {
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/** @return the first component of that type (menus included) for which the test holds, null if none */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
		for (Component child : children) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** The dialog shows the current settings, OK sets them, Cancel destroys a plug-in never saved. */
	@Test
	void settingsDialogSetsTheConfiguration() throws Exception {
		EmbeddedLogUIFactory.Config config = new EmbeddedLogUIFactory.Config();
		config.maximumEntries = 250;
		config.databaseLocation = EmbeddedLogUIFactory.Config.REMOTE_APP_SERVER;
		config.remoteAppServer = "127.0.0.1";
		gsm.setPluginConfiguration(handle, null, config);
		JDialogFactory factory = (JDialogFactory) gsm.getPluginUIFactory(handle, "javax.swing", MainUI.ROLE).get();

		JDialog dialog = onEdt(() -> factory.getJDialog(role(true)));
		assertEquals("250", find(dialog, JTextField.class, f -> true).getText());
		assertTrue(button(dialog, "Remote Application Server").isSelected());
		assertTrue(find(dialog, JTextField.class, f -> "127.0.0.1".equals(f.getText())).isEnabled());
		click(button(dialog, "Remote Database"));
		click(button(dialog, "Ok"));
		config = (EmbeddedLogUIFactory.Config) gsm.getPluginConfiguration(handle, null);
		assertEquals(EmbeddedLogUIFactory.Config.REMOTE_DATABASE, config.databaseLocation, "the location is taken with the maximum unchanged");
		assertEquals(250, config.maximumEntries);

		dialog = onEdt(() -> factory.getJDialog(role(false)));
		assertTrue(button(dialog, "Remote Database").isSelected());
		SAVED.delete();
		click(button(dialog, "Cancel"));
		assertNull(gsm.getPlugin(handle), "Cancel destroys the plug-in never saved");
		assertTrue(waitFor(SAVED::exists), "the destroyed log is saved");
		EmbeddedLogPluginTest.handle = gsm.instantiatePlugin(new PluginDescriptor(EmbeddedLogPlugin.class.getName(), "Embedded log"));
	}

	/** The viewer searches the running plug-in's log, sorts, hides a column, refreshes, exports, reads back, deletes and clears. */
	@Test
	void viewerShowsAndManagesTheLog() throws Exception {
		long now = System.currentTimeMillis();
		gsm.dispatchAlarms(new Alarm[] {
				alarm("daq://local/slot1#b", "B", "Frame/Slot 1", 10, 30, now - 3000),
				alarm("daq://local/slot1#c", "C", "Frame/Slot 1", 10, 20, now - 2000),
				alarm("daq://local/slot2#a", "A", "Frame/Slot 2", 30, 10, now - 1000) });
		JFrame frame = viewer(GLOBAL_UI);
		assertTrue(frame.getTitle().endsWith(InetAddress.getLoopbackAddress().toString()));
		JTable table = find(frame, JTable.class, t -> true);

		click(button(frame, "Search"));
		assertArrayEquals(new Object[] { "A", "C", "B" }, names(table), "newest first");

		JTableHeader header = table.getTableHeader();
		Rectangle nameColumn = header.getHeaderRect(table.convertColumnIndexToView(13));
		clickHeader(header, nameColumn, MouseEvent.BUTTON1);
		assertArrayEquals(new Object[] { "A", "B", "C" }, names(table), "sorted by name");
		int columns = table.getColumnCount();
		clickHeader(header, nameColumn, MouseEvent.BUTTON3);
		JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		click(button(popup, "Remove column from view"));
		assertEquals(columns - 1, table.getColumnCount());
		assertEquals(-1, table.convertColumnIndexToView(13), "the name column is hidden");

		gsm.dispatchAlarms(new Alarm[] {
				alarm("daq://local/slot2#d", "D", "Frame/Slot 2", 10, 40, now) });
		click(button(frame, "Refresh"));
		assertEquals(4, table.getRowCount());
		SAVED.delete();
		click(button(frame, "Export..."));
		assertTrue(SAVED.exists(), "Export saves the log on the server");
		confirm(button(frame, "Delete"), "Delete asks for confirmation");
		click(button(frame, "Refresh"));
		assertEquals(0, table.getRowCount(), "Delete empties the log");
		click(button(frame.getJMenuBar().getMenu(0), "Read old database"));
		assertArrayEquals(new Object[] { "A", "B", "C", "D" }, names(table), "the saved log is shown");

		gsm.dispatchAlarms(new Alarm[] {
				alarm("daq://local/slot2#e", "E", "Frame/Slot 2", 10, 40, now) });
		confirm(button(frame.getJMenuBar().getMenu(0), "Clear database..."), "Clear asks for confirmation");
		click(button(frame, "Refresh"));
		assertEquals(0, table.getRowCount(), "Clear empties the log");
	}

	/** Clicks the button and answers YES to the confirmation that it must ask for. */
	static void confirm(AbstractButton button, String message) throws Exception {
		SwingUtilities.invokeLater(button::doClick);
		AtomicReference<JDialog> confirm = new AtomicReference<JDialog>();
		assertTrue(waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog && find((JDialog) window, JOptionPane.class, p -> true) != null) {
					confirm.set((JDialog) window);
				}
			}
			return confirm.get() != null;
		}), message);
		onEdt(() -> {
			find(confirm.get(), JTextField.class, f -> true).setText("YES");
			return null;
		});
		click(button(confirm.get(), "OK"));
		assertTrue(waitFor(() -> !confirm.get().isShowing()));
	}

	/** The server hands the client's role on; for one alarm (its long ID after 48 characters) the viewer searches all its time. */
	@Test
	void theServerGivesTheViewerOfTheLastDayOrOfOneAlarmsWholeTime() throws Exception {
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000));
		assertTrue(find(viewer(GLOBAL_UI), JTextField.class, f -> f.getText().startsWith(yesterday)) != null, "from a day ago");
		String oneAlarm = GLOBAL_UI + "?id=" + URLEncoder.encode("daq://local/slot1#b", "UTF-8");
		assertNull(find(viewer(oneAlarm), JTextField.class, f -> f.getText().startsWith(yesterday)), "from the start");
	}

	/** @return the viewer window that the server's UI factory for that role opens, shown */
	static JFrame viewer(String role) throws Exception {
		JFrameFactory factory = (JFrameFactory) gsm.getPluginUIFactory(handle, "javax.swing", role).get();
		return onEdt(() -> {
			JFrame f = factory.getJFrame(role(true));
			f.setVisible(true);
			return f;
		});
	}

	static Object[] names(JTable table) throws Exception {
		return onEdt(() -> {
			Object[] names = new Object[table.getRowCount()];
			for (int i = 0; i < names.length; i++) {
				names[i] = table.getModel().getValueAt(i, 13);
			}
			return names;
		});
	}

	static void clickHeader(JTableHeader header, Rectangle column, int button) throws Exception {
		onEdt(() -> {
			int modifiers = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers,
					column.x + column.width / 2, column.y + column.height / 2, 1, button == MouseEvent.BUTTON3, button));
			return null;
		});
	}
}
