package com.briberia.monako.dao;

import java.util.List;
import java.util.Observer;

import com.briberia.monako.dao.constraints.DataConstraintException;
import com.briberia.monako.data.bean.Bean;

/**
 * The beans of one type, each stored by UUID under a path and a friendly name. Beans handed out
 * are copies: a change is stored only by {@link #update}. Observers bound here receive, on the
 * store's listener thread, a <code>List</code> of
 * {@link com.briberia.store.hibernatedb.event.DatabaseEvent} for every change.
 *
 * @param <T> the bean class of the type
 */
public interface BeanDAO<T extends Bean> {

	String generateUUID();

	boolean exists(String uuid);

	T retrieve(String uuid) throws NotFoundException;

	/** @return all beans, in a new list the caller may change */
	List<T> getAllBeans();

	List<T> getBeans(BeanMatcher matcher);

	/**
	 * Stores a new bean; a bean without UUID gets a generated one.
	 *
	 * @return the stored bean
	 */
	T create(T bean) throws AlreadyExistException, DataConstraintException;

	void update(T bean) throws NotFoundException, DataConstraintException, ReadOnlyException;

	void delete(String uuid) throws NotFoundException;

	/**
	 * Deletes the beans with the UUIDs of the given ones, in one change.
	 *
	 * @param failOnMissing true to throw when one of them is not stored, false to skip it
	 */
	void delete(List<T> beans, boolean failOnMissing) throws NotFoundException;

	String[] listUUID();

	DAONode getRootNode();

	/** @return the UUIDs of the beans at that path with that friendly name, at least one */
	String[] getUUIDs(String path, String friendlyName) throws NotFoundException;

	/** @return the UUIDs of the beans at that path, maybe none */
	String[] getUUIDs(String path);

	String getUUID(String path, String friendlyName) throws NotFoundException;

	String getUUIDForFriendlyName(String friendlyName) throws NotFoundException;

	/**
	 * @param whereClause <code>path='...'</code>, quotes in the value doubled
	 */
	Bean[] executeSqlQuery(String whereClause);

	List<DAOEntityInfo> getAllXmlBeanMetaInfo();

	DAOEntityInfo getXmlBeanMetaInfo(String uuid) throws NotFoundException;

	/** The store keeps no cache apart from its data, so there is nothing to drop. */
	void clearDAOCache();

	void bindDAOListener(Observer observer);

	void unbindDAOListener(Observer observer);
}
