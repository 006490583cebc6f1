package com.briberia.monako.daq.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the DAQ of this equipment: the {@link DAQFactory} class named by the system property
 * <code>com.briberia.monako.daq.spi.DAQFactory</code>, else the first one listed in a
 * <code>META-INF/services/com.briberia.monako.daq.spi.DAQFactory</code> file.
 */
public final class DAQManager
{
	private static DAQFactory factory;

	private DAQManager()
	{
	}

	public static synchronized DAQFactory getDAQFactory() throws DAQFactoryException
	{
		if (factory == null)
		{
			try
			{
				String name = System.getProperty(DAQFactory.class.getName());
				if (name != null)
				{
					factory = (DAQFactory) Class.forName(name).getDeclaredConstructor().newInstance();
				}
				else
				{
					Iterator<DAQFactory> found = ServiceLoader.load(DAQFactory.class).iterator();
					if (!found.hasNext())
					{
						throw new DAQFactoryException("No DAQ implementation installed", null);
					}
					factory = found.next();
				}
			}
			catch (ReflectiveOperationException | ClassCastException e)
			{
				throw new DAQFactoryException("Cannot create the DAQ factory", e);
			}
		}
		return factory;
	}
}
