package com.briberia.icontrol.gsm.server.core;

import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.server.util.MemoryXMLResource;
import com.briberia.icontrol.gsm.server.util.XMLStore;
import com.briberia.icontrol.scheduling.ScheduleEntry;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Keeps the alarm server's schedule entries, stored as XMLEncoder text in the resource
 * "schedules" of the collection {@link GSMServer#XMLDB_GSM}/schedules. The constructor loads them.
 */
public class GSMSchedulerDelegate {

	private static final Log log = LogFactory.getLog(GSMSchedulerDelegate.class);

	/** Reads and writes the stored schedule text. */
	public static class Persister {
		private final XMLStore store = new XMLStore(GSMServer.XMLDB_GSM + "/schedules");
		private XMLResource resource;

		private synchronized XMLResource getResource() {
			if (resource == null) {
				resource = store.getResource("schedules");
			}
			return resource;
		}

		public synchronized void store(String content) throws XMLDBException {
			XMLResource stored = getResource();
			stored.setContent(content);
			store.store(stored);
		}

		/** @return the stored text, null if none */
		public synchronized String load() throws XMLDBException {
			if (!(resource instanceof MemoryXMLResource)) {
				// read from the store again: another card may have stored other schedules since
				resource = null;
			}
			Object content = getResource().getContent();
			return content == null ? null : content.toString();
		}
	}

	/** The schedule entries, by id. */
	public static class ScheduleManager {
		private final Map<Object, ScheduleEntry> entries = new LinkedHashMap<Object, ScheduleEntry>();

		/**
		 * @param merge false to replace the entries, true to add to them
		 */
		public synchronized void loadEntries(List<ScheduleEntry> list, boolean merge) {
			if (!merge) {
				entries.clear();
			}
			if (list != null) {
				for (ScheduleEntry entry : list) {
					entries.put(entry.getId(), entry);
				}
			}
		}

		public synchronized Set<ScheduleEntry> getEntries() {
			return new LinkedHashSet<ScheduleEntry>(entries.values());
		}

		public synchronized ScheduleEntry getEntry(Object id) {
			return entries.get(id);
		}
	}

	protected final GSMServer gsm;
	protected final Persister persister = new Persister();
	protected final ScheduleManager manager = new ScheduleManager();
	/** The XMLEncoder delegates of the classes without a no-argument constructor. */
	protected final Map<Class<?>, PersistenceDelegate> persistenceMap = new HashMap<Class<?>, PersistenceDelegate>();

	public GSMSchedulerDelegate(GSMServer gsm) {
		this.gsm = gsm;
		persistenceMap.put(URI.class, new PersistenceDelegate() {
			protected Expression instantiate(Object old, Encoder out) {
				return new Expression(old, URI.class, "new", new Object[] { old.toString() });
			}
		});
		persistenceMap.put(AlarmDescriptorImpl.class, new PersistenceDelegate() {
			protected Expression instantiate(Object old, Encoder out) {
				AlarmDescriptorImpl desc = (AlarmDescriptorImpl) old;
				return new Expression(old, AlarmDescriptorImpl.class, "new", new Object[] { desc.getURI(), desc.getFriendlyName(null),
						desc.getPath(), desc.getDeviceClass(), desc.getDeviceURI(), desc.getType() });
			}
		});
		loadDataStore();
	}

	/** Stores the entries. */
	protected void saveSchedules() {
		try {
			persister.store(getEntriesAsXml());
		} catch (XMLDBException e) {
			log.error("saveSchedules", e);
		}
	}

	/** Replaces the entries by the stored ones. */
	protected void loadDataStore() {
		try {
			manager.loadEntries(loadEntries(persister.load()), false);
		} catch (XMLDBException e) {
			log.error("loadDataStore", e);
		}
	}

	/** @return the entries of the XMLEncoder text, none for null */
	protected ArrayList<ScheduleEntry> loadEntries(String content) {
		ArrayList<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
		if (content == null) {
			return entries;
		}
		XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
		try {
			while (true) {
				Object object = decoder.readObject();
				if (object instanceof ScheduleEntry) {
					entries.add((ScheduleEntry) object);
				}
			}
		} catch (ArrayIndexOutOfBoundsException end) {
			// no more objects
		} finally {
			decoder.close();
		}
		return entries;
	}

	/** @return the entries as XMLEncoder text */
	protected String getEntriesAsXml() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(stream, "UTF-8", true, 0);
		for (Map.Entry<Class<?>, PersistenceDelegate> delegate : persistenceMap.entrySet()) {
			encoder.setPersistenceDelegate(delegate.getKey(), delegate.getValue());
		}
		for (ScheduleEntry entry : manager.getEntries()) {
			encoder.writeObject(entry);
		}
		encoder.close();
		return new String(stream.toByteArray(), StandardCharsets.UTF_8);
	}
}
