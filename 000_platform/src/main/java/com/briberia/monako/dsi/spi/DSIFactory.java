package com.briberia.monako.dsi.spi;

/**
 * Gives the data service of this equipment.
 */
public interface DSIFactory
{
	DataServiceInterface getDataService();
}
