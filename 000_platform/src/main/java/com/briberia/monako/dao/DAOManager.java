package com.briberia.monako.dao;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.store.RemoteBeanDAO;
import com.briberia.store.StoreFactory;

/**
 * Gives the DAO of a bean type, of this frame's store or of another frame's.
 */
public final class DAOManager {

	/** Gives DAOs; failures are the unchecked {@link DAOException} and {@link DAOManagerException}. */
	public interface DAOFactory {

		<T extends Bean> BeanDAO<T> getBeanDAO(BeanClassEnum<T> type);

		/**
		 * @param hostIp a frame's address: this frame's own gives the local store, another the
		 *            store of that frame over JMX
		 */
		<T extends Bean> BeanDAO<T> getBeanDAO(BeanClassEnum<T> type, String hostIp);
	}

	private static final DAOFactory FACTORY = new DAOFactory() {

		public <T extends Bean> BeanDAO<T> getBeanDAO(BeanClassEnum<T> type) {
			return StoreFactory.getStoreInstance().getBeanDAO(type);
		}

		public <T extends Bean> BeanDAO<T> getBeanDAO(BeanClassEnum<T> type, String hostIp) {
			if (hostIp.equals(NativeInfo.getFrameIPAddress())) {
				return getBeanDAO(type);
			}
			return RemoteBeanDAO.create(type, hostIp);
		}
	};

	private DAOManager() {
	}

	public static DAOFactory getFactory() {
		return FACTORY;
	}
}
