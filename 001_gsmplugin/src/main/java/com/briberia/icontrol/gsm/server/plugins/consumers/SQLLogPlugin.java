package com.briberia.icontrol.gsm.server.plugins.consumers;

import com.briberia.common.util.XmlUtil;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.MetaDataValues;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.AlarmConsumerPlugin;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.core.Plugin;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmldb.api.modules.XMLResource;

/**
 * Logs every alarm status (but those of alarms typed "not logged", 0x10) into the table alarm_log
 * of a JDBC database, and the metadata that plug-ins hand over into alarm_metadata. The driver
 * class, URL, user and password are its settings, stored as
 * <code>&lt;sqlLog driver url user password/&gt;</code>.
 */
public class SQLLogPlugin implements AlarmConsumerPlugin {

	private static final Log log = LogFactory.getLog(SQLLogPlugin.class);

	private static final String[] TABLES = {
			"CREATE TABLE IF NOT EXISTS alarm_log (logged_at BIGINT, alarm_time BIGINT, uri VARCHAR(1024), name VARCHAR(512), path VARCHAR(1024), "
					+ "previous_states INT, current_states INT, status INT, text VARCHAR(2048))",
			"CREATE TABLE IF NOT EXISTS alarm_metadata (uri VARCHAR(1024), device_uri VARCHAR(1024), device_class VARCHAR(256), label VARCHAR(512), "
					+ "short_label VARCHAR(256), source VARCHAR(512), comments VARCHAR(2048), frame VARCHAR(256), rack VARCHAR(256), slot VARCHAR(256), "
					+ "custom_info VARCHAR(2048))" };

	/** The database settings. */
	public static class Config implements Serializable {
		private static final long serialVersionUID = 1L;

		public String driver = "org.postgresql.Driver";
		public String url = "jdbc:postgresql://127.0.0.1:5432/alarms";
		public String user = "alarms";
		public String password = "";
	}

	protected GSMServer gsm;
	protected Config config;
	private Connection connection;

	public boolean init(XMLResource persistentData, GSMServer gsm) {
		return doInit(persistentData, gsm);
	}

	/**
	 * Reads the settings, opens the database (making the tables if needed) and activates all
	 * alarms.
	 * 
	 * @return true when no settings were stored (the defaults are then saved)
	 */
	protected boolean doInit(XMLResource persistentData, GSMServer gsm) {
		this.gsm = gsm;
		Config stored = null;
		try {
			if (persistentData.getContent() != null) {
				Element root = ((Document) persistentData.getContentAsDOM()).getDocumentElement();
				stored = new Config();
				stored.driver = root.getAttribute("driver");
				stored.url = root.getAttribute("url");
				stored.user = root.getAttribute("user");
				stored.password = root.getAttribute("password");
			}
		} catch (Exception e) {
			log.error("init - cannot read the stored settings", e);
		}
		synchronized (this) {
			config = stored != null ? stored : new Config();
			getConnection();
		}
		gsm.activateAlarms(this, null, null);
		return stored == null;
	}

	/**
	 * A plug-in hands over something of its own: the {@link MetaDataValues} of the alarm it
	 * publishes (its configuration "descriptor") are written to alarm_metadata.
	 */
	public synchronized void pluginReady(Plugin plugin, PluginHandle handle, Object resource) {
		Object descriptor = plugin.getConfiguration("descriptor");
		if (!(resource instanceof MetaDataValues) || !(descriptor instanceof AlarmDescriptor) || getConnection() == null) {
			return;
		}
		MetaDataValues values = (MetaDataValues) resource;
		String uri = ((AlarmDescriptor) descriptor).getURI().toString();
		try (PreparedStatement delete = connection.prepareStatement("DELETE FROM alarm_metadata WHERE uri = ?");
				PreparedStatement insert = connection.prepareStatement("INSERT INTO alarm_metadata VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			delete.setString(1, uri);
			delete.executeUpdate();
			String[] columns = { uri, values.getDeviceURI(), values.getDeviceClass(), values.getLabel(), values.getShortLabel(), values.getSource(),
					values.getComments(), values.getFrame(), values.getRack(), values.getSlot(), values.getCustomInfo() };
			for (int i = 0; i < columns.length; i++) {
				insert.setString(i + 1, columns[i]);
			}
			insert.executeUpdate();
		} catch (SQLException e) {
			log.error("pluginReady - cannot write the metadata of " + uri, e);
			close();
		}
	}

	public synchronized void dispatchAlarms(Alarm[] alarms) {
		if (getConnection() == null) {
			return;
		}
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO alarm_log VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			long now = System.currentTimeMillis();
			for (Alarm alarm : alarms) {
				AlarmDescriptor descriptor = alarm.getDescriptor();
				if ((descriptor.getType() & 0x10) != 0) {
					continue;
				}
				insert.setLong(1, now);
				insert.setLong(2, alarm.getTimestamp());
				insert.setString(3, descriptor.getURI().toString());
				insert.setString(4, descriptor.getFriendlyName(null));
				insert.setString(5, descriptor.getPath() == null ? null : String.join("/", descriptor.getPath()));
				insert.setInt(6, alarm.getPreviousStates());
				insert.setInt(7, alarm.getCurrentStates());
				insert.setInt(8, alarm.getState());
				insert.setString(9, alarm.getText());
				insert.executeUpdate();
			}
		} catch (SQLException e) {
			log.error("dispatchAlarms - cannot log " + alarms.length + " alarms", e);
			close();
		}
	}

	public void alarmsAdded(AlarmDescriptor[] alarms) {
	}

	public void alarmsRemoved(AlarmDescriptor[] alarms) {
	}

	public synchronized void save(XMLResource persistentData) {
		try {
			persistentData.setContent("<sqlLog driver=\"" + XmlUtil.encodeXMLAttribute(config.driver) + "\" url=\"" + XmlUtil.encodeXMLAttribute(config.url)
					+ "\" user=\"" + XmlUtil.encodeXMLAttribute(config.user) + "\" password=\"" + XmlUtil.encodeXMLAttribute(config.password) + "\"/>");
		} catch (Exception e) {
			log.error("save", e);
		}
	}

	public void destroy(XMLResource persistentData) {
		gsm.deactivateAlarms(this, null);
		synchronized (this) {
			close();
		}
	}

	public Object getUIFactory(String toolkit, String role, PluginHandle handle) {
		return null;
	}

	public synchronized Object getConfiguration(Object key) {
		return config;
	}

	/** Takes a {@link Config}; the database is opened again with it. */
	public void setConfiguration(Object key, Object configuration) {
		synchronized (this) {
			close();
			config = (Config) configuration;
			getConnection();
		}
		gsm.requestSave(this);
	}

	/**
	 * @return the open connection, opened (and the tables made) if needed; null if it fails or the
	 *         plug-in was not initialised
	 */
	private Connection getConnection() {
		if (connection == null && config != null) {
			try {
				Class.forName(config.driver);
				connection = DriverManager.getConnection(config.url, config.user, config.password);
				try (Statement statement = connection.createStatement()) {
					for (String table : TABLES) {
						statement.execute(table);
					}
				}
			} catch (Exception e) {
				log.error("cannot open the log database " + config.url, e);
				close();
			}
		}
		return connection;
	}

	private void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				log.debug("close", e);
			}
			connection = null;
		}
	}
}
