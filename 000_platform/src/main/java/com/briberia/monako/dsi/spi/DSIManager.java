package com.briberia.monako.dsi.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the data service of this equipment: the {@link DSIFactory} class named by the system
 * property <code>com.briberia.monako.dsi.spi.DSIFactory</code>, else the first one listed in a
 * <code>META-INF/services/com.briberia.monako.dsi.spi.DSIFactory</code> file.
 */
public final class DSIManager
{
	private static DSIFactory factory;

	private DSIManager()
	{
	}

	/**
	 * @throws IllegalStateException when no data service is installed.
	 */
	public static synchronized DSIFactory getDSIFactory()
	{
		if (factory == null)
		{
			try
			{
				String name = System.getProperty(DSIFactory.class.getName());
				if (name != null)
				{
					factory = (DSIFactory) Class.forName(name).getDeclaredConstructor().newInstance();
				}
				else
				{
					Iterator<DSIFactory> found = ServiceLoader.load(DSIFactory.class).iterator();
					if (!found.hasNext())
					{
						throw new IllegalStateException("No data service installed");
					}
					factory = found.next();
				}
			}
			catch (ReflectiveOperationException | ClassCastException e)
			{
				throw new IllegalStateException("Cannot create the data service factory", e);
			}
		}
		return factory;
	}
}
