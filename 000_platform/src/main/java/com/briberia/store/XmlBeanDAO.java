package com.briberia.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.briberia.monako.dao.AlreadyExistException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.BeanMatcher;
import com.briberia.monako.dao.DAOEntityInfo;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAONode;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.dao.constraints.DataConstraintErrorEnum;
import com.briberia.monako.dao.constraints.DataConstraintException;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;

/**
 * The beans of one type, held in memory by UUID and written to <code>&lt;TYPE&gt;.xml</code> in
 * the store's directory after every change. Until that file exists, the beans come from the
 * file <code>store/&lt;TYPE&gt;.xml</code> shipped on the class path, if there is one.
 */
public class XmlBeanDAO<T extends Bean> implements BeanDAO<T> {

	/** The one query form: <code>path='value'</code>, a quote in the value written twice. */
	private static final Pattern PATH_QUERY = Pattern.compile("\\s*path\\s*=\\s*'((?:[^']|'')*)'\\s*");

	private final BeanClassEnum<T> type;
	private final Store store;
	private final Map<String, T> beans = new LinkedHashMap<String, T>();
	private final DAOObservable observable = new DAOObservable();

	XmlBeanDAO(BeanClassEnum<T> type, Store store) {
		this.type = type;
		this.store = store;
		load();
	}

	/** Reads the beans again, from the working file if there is one, else from the shipped one. */
	@SuppressWarnings("unchecked")
	synchronized void load() {
		beans.clear();
		File file = getFile();
		try {
			InputStream in = file.exists() ? new FileInputStream(file)
					: XmlBeanDAO.class.getClassLoader().getResourceAsStream("store/" + type.getName() + ".xml");
			if (in != null) {
				for (Bean bean : XmlBeanCodec.read(in)) {
					beans.put(bean.getUUID(), (T) bean);
				}
			}
		} catch (IOException e) {
			throw new DAOException("Cannot read " + file, e);
		}
	}

	File getFile() {
		return new File(store.getDirectory(), type.getName() + ".xml");
	}

	/** Writes the beans to the working file; if that fails, the change is undone. */
	private void save() {
		File dir = store.getDirectory();
		try {
			byte[] xml = XmlBeanCodec.write(new ArrayList<T>(beans.values()));
			Files.createDirectories(dir.toPath());
			Path tmp = Files.createTempFile(dir.toPath(), type.getName(), ".tmp");
			Files.write(tmp, xml);
			Files.move(tmp, getFile().toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | DAOException e) {
			load();
			throw new DAOException("Cannot write " + getFile(), e);
		}
	}

	private void changed(DatabaseEventTypeEnum optype, List<String> uuids) {
		List<DatabaseEvent> events = new ArrayList<DatabaseEvent>();
		for (String uuid : uuids) {
			events.add(new DatabaseEvent(optype, type, uuid));
		}
		store.post(this, events);
	}

	/** Called on the store's listener thread. */
	void notifyObservers(List<DatabaseEvent> events) {
		observable.fire(events);
	}

	private T stored(String uuid) throws NotFoundException {
		T bean = beans.get(uuid);
		if (bean == null) {
			throw new NotFoundException(type + " " + uuid + " is not stored");
		}
		return bean;
	}

	private void checkConstraints(T bean) throws DataConstraintException {
		if (bean.getFriendlyName() == null) {
			return;
		}
		for (T other : beans.values()) {
			if (!other.getUUID().equals(bean.getUUID()) && bean.getFriendlyName().equals(other.getFriendlyName())
					&& equal(bean.getPath(), other.getPath())) {
				throw new DataConstraintException(DataConstraintErrorEnum.PATH_AND_FRIENDLY_NAME_NOT_UNIQUE,
						type + " " + bean.getPath() + " " + bean.getFriendlyName() + " is already stored as " + other.getUUID());
			}
		}
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public String generateUUID() {
		return UUID.randomUUID().toString();
	}

	public synchronized boolean exists(String uuid) {
		return beans.containsKey(uuid);
	}

	public synchronized T retrieve(String uuid) throws NotFoundException {
		return XmlBeanCodec.copy(stored(uuid));
	}

	public synchronized List<T> getAllBeans() {
		return getBeans(null);
	}

	public synchronized List<T> getBeans(BeanMatcher matcher) {
		List<T> result = new ArrayList<T>();
		for (T bean : beans.values()) {
			T copy = XmlBeanCodec.copy(bean);
			if (matcher == null || matcher.accept(copy)) {
				result.add(copy);
			}
		}
		return result;
	}

	public synchronized T create(T bean) throws AlreadyExistException, DataConstraintException {
		if (bean.getUUID() == null) {
			bean.setUUID(generateUUID());
		}
		if (beans.containsKey(bean.getUUID())) {
			throw new AlreadyExistException(type + " " + bean.getUUID() + " is already stored");
		}
		checkConstraints(bean);
		beans.put(bean.getUUID(), XmlBeanCodec.copy(bean));
		save();
		changed(DatabaseEventTypeEnum.ADD, List.of(bean.getUUID()));
		return XmlBeanCodec.copy(bean);
	}

	public synchronized void update(T bean) throws NotFoundException, DataConstraintException {
		stored(bean.getUUID());
		checkConstraints(bean);
		beans.put(bean.getUUID(), XmlBeanCodec.copy(bean));
		save();
		changed(DatabaseEventTypeEnum.UPDATE, List.of(bean.getUUID()));
	}

	public synchronized void delete(String uuid) throws NotFoundException {
		stored(uuid);
		beans.remove(uuid);
		save();
		changed(DatabaseEventTypeEnum.DELETE, List.of(uuid));
	}

	public synchronized void delete(List<T> toDelete, boolean failOnMissing) throws NotFoundException {
		List<String> uuids = new ArrayList<String>();
		for (T bean : toDelete) {
			if (beans.containsKey(bean.getUUID())) {
				uuids.add(bean.getUUID());
			} else if (failOnMissing) {
				stored(bean.getUUID());
			}
		}
		if (!uuids.isEmpty()) {
			beans.keySet().removeAll(uuids);
			save();
			changed(DatabaseEventTypeEnum.DELETE, uuids);
		}
	}

	public synchronized String[] listUUID() {
		return beans.keySet().toArray(new String[0]);
	}

	public synchronized DAONode getRootNode() {
		List<DAONode> children = new ArrayList<DAONode>();
		for (String uuid : beans.keySet()) {
			children.add(new DAONode(uuid, new DAONode[0]));
		}
		return new DAONode(null, children.toArray(new DAONode[0]));
	}

	public synchronized String[] getUUIDs(String path, String friendlyName) throws NotFoundException {
		List<String> uuids = new ArrayList<String>();
		for (T bean : beans.values()) {
			if (equal(path, bean.getPath()) && equal(friendlyName, bean.getFriendlyName())) {
				uuids.add(bean.getUUID());
			}
		}
		if (uuids.isEmpty()) {
			throw new NotFoundException(type + " " + path + " " + friendlyName + " is not stored");
		}
		return uuids.toArray(new String[0]);
	}

	public synchronized String[] getUUIDs(String path) {
		List<String> uuids = new ArrayList<String>();
		for (T bean : beans.values()) {
			if (equal(path, bean.getPath())) {
				uuids.add(bean.getUUID());
			}
		}
		return uuids.toArray(new String[0]);
	}

	public synchronized String getUUID(String path, String friendlyName) throws NotFoundException {
		return getUUIDs(path, friendlyName)[0];
	}

	public synchronized String getUUIDForFriendlyName(String friendlyName) throws NotFoundException {
		for (T bean : beans.values()) {
			if (equal(friendlyName, bean.getFriendlyName())) {
				return bean.getUUID();
			}
		}
		throw new NotFoundException(type + " " + friendlyName + " is not stored");
	}

	public synchronized Bean[] executeSqlQuery(String whereClause) {
		Matcher query = PATH_QUERY.matcher(whereClause);
		if (!query.matches()) {
			throw new DAOException("Unsupported query: " + whereClause);
		}
		String path = query.group(1).replace("''", "'");
		List<Bean> result = new ArrayList<Bean>();
		for (T bean : beans.values()) {
			if (path.equals(bean.getPath())) {
				result.add(XmlBeanCodec.copy(bean));
			}
		}
		return result.toArray(new Bean[0]);
	}

	public synchronized List<DAOEntityInfo> getAllXmlBeanMetaInfo() {
		List<DAOEntityInfo> infos = new ArrayList<DAOEntityInfo>();
		for (T bean : beans.values()) {
			infos.add(new DAOEntityInfo(bean.getPath(), bean.getFriendlyName()));
		}
		return infos;
	}

	public synchronized DAOEntityInfo getXmlBeanMetaInfo(String uuid) throws NotFoundException {
		T bean = stored(uuid);
		return new DAOEntityInfo(bean.getPath(), bean.getFriendlyName());
	}

	public void clearDAOCache() {
	}

	public void bindDAOListener(Observer observer) {
		observable.addObserver(observer);
	}

	public void unbindDAOListener(Observer observer) {
		observable.deleteObserver(observer);
	}

	@SuppressWarnings("deprecation")
	private static final class DAOObservable extends Observable {

		void fire(Object events) {
			setChanged();
			notifyObservers(events);
		}
	}
}
