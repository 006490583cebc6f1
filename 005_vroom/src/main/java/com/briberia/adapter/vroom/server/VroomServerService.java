package com.briberia.adapter.vroom.server;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Vroom Service
 * 
 */
public class VroomServerService implements Serviceable
{

	private static final Log log = LogFactory
			.getLog(VroomServerService.class);

	Vroom vroom = null;


	public void start(String[] args) throws ServiceException
	{
		// Returns the factory's single server; a start after a stop reuses it and runs init again.
		final VroomServer server = VroomFactory.getInstance().getVroomManager();
		if (server == null)
		{
			throw new ServiceException();
		}
		server.init();
		vroom = server;

		log.info("VroomService active");
	}

	public void reload(String[] args) throws ServiceException
	{
		// Nothing to do for now
	}

	public void stop()
	{
		if (vroom != null)
		{
			vroom.shutdownVroom();
		}

		// Cleared so a second stop does not shut down twice.
		vroom = null;
		log.info("VroomService inactive");
	}
}
