package com.briberia.store;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;
import com.briberia.store.hibernatedb.util.PostgresqXmlBeanListener;

/**
 * The bean store of this frame: one {@link XmlBeanDAO} per bean type, all writing their working
 * files into one directory (system property {@value #DIRECTORY_PROPERTY}, default
 * <code>store</code> under the working directory), and one listener thread that tells the
 * observers about changes.
 */
public class Store implements StoreMBean {

	public static final String DIRECTORY_PROPERTY = "com.briberia.store.directory";

	/** The name under which the store serves other frames (see StoreService). */
	public static final String OBJECT_NAME = "com.briberia.store:name=Store";

	private static final Log log = LogFactory.getLog(Store.class);

	private volatile File directory = configuredDirectory();
	private final Map<BeanClassEnum<?>, XmlBeanDAO<?>> daos = new HashMap<BeanClassEnum<?>, XmlBeanDAO<?>>();
	private final PostgresqXmlBeanListener listener = new PostgresqXmlBeanListener();
	private volatile Observer lastObserver;

	Store() {
		listener.start();
		log.info("Store in " + directory.getAbsolutePath());
	}

	private static File configuredDirectory() {
		return new File(System.getProperty(DIRECTORY_PROPERTY, "store"));
	}

	File getDirectory() {
		return directory;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends Bean> XmlBeanDAO<T> getBeanDAO(BeanClassEnum<T> type) {
		XmlBeanDAO<T> dao = (XmlBeanDAO<T>) daos.get(type);
		if (dao == null) {
			dao = new XmlBeanDAO<T>(type, this);
			daos.put(type, dao);
		}
		return dao;
	}

	/**
	 * @param observer told after the DAO observers about every change of any type, null for none
	 */
	public void setLastObserver(Observer observer) {
		lastObserver = observer;
	}

	/**
	 * Reads the directory setting and every type again, and tells each DAO's observers with
	 * {@link DatabaseEventTypeEnum#UPDATEALL}.
	 */
	synchronized void reload() {
		directory = configuredDirectory();
		log.info("Store reloaded from " + directory.getAbsolutePath());
		for (XmlBeanDAO<?> dao : daos.values()) {
			dao.load();
			List<DatabaseEvent> events = new ArrayList<DatabaseEvent>();
			events.add(new DatabaseEvent(DatabaseEventTypeEnum.UPDATEALL, null, null));
			post(dao, events);
		}
	}

	void post(final XmlBeanDAO<?> dao, final List<DatabaseEvent> events) {
		listener.post(new Runnable() {
			public void run() {
				dao.notifyObservers(events);
				Observer last = lastObserver;
				if (last != null) {
					last.update(null, events);
				}
			}
		});
	}

	/**
	 * Writes one zip entry <code>&lt;TYPE&gt;.xml</code> per type: the types given, or with null
	 * every type in use and every other type that has a working file.
	 */
	public synchronized void createZippedDatabase(ZipOutputStream out, BeanClassEnum<?>[] types) throws IOException {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		if (types == null) {
			File[] files = directory.listFiles((dir, name) -> name.endsWith(".xml"));
			for (File file : files == null ? new File[0] : files) {
				entries.put(file.getName(), Files.readAllBytes(file.toPath()));
			}
			for (XmlBeanDAO<?> dao : daos.values()) {
				entries.put(dao.getFile().getName(), XmlBeanCodec.write(dao.getAllBeans()));
			}
		} else {
			for (BeanClassEnum<?> type : types) {
				XmlBeanDAO<?> dao = getAnyBeanDAO(type);
				entries.put(dao.getFile().getName(), XmlBeanCodec.write(dao.getAllBeans()));
			}
		}
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			out.putNextEntry(new ZipEntry(entry.getKey()));
			out.write(entry.getValue());
			out.closeEntry();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private XmlBeanDAO<?> getAnyBeanDAO(BeanClassEnum<?> type) {
		return getBeanDAO((BeanClassEnum) type);
	}

	public Object invoke(BeanClassEnum<?> type, String method, Class<?>[] parameterTypes, Object[] args) throws Exception {
		try {
			return BeanDAO.class.getMethod(method, parameterTypes).invoke(getAnyBeanDAO(type), args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}
}
