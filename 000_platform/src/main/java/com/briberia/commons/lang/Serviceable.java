package com.briberia.commons.lang;

/**
 * A service of the executive: created by class name and started, reloaded and stopped by it.
 */
public interface Serviceable {

	/**
	 * @param args the start arguments of the service's definition (or those of the caller)
	 */
	void start(String[] args) throws ServiceException;

	/**
	 * Applies new arguments to the running service.
	 */
	void reload(String[] args) throws ServiceException;

	void stop();
}
