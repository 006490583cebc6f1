/*
 * Stand-in for the hardware: entry point of the card stand-in. The DAQ and DSI managers find it
 * through META-INF/services, and the executive starts it as a service, which publishes the MBean
 * that plays the cards.
 */
package com.briberia.monako.daq.stub;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQFactory;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.dsi.spi.DSIFactory;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the frame's cards as the DAQ and the data service, and as a service registers their
 * MBeans ({@link FrameCardsMBean}, {@link DAQManagementMBean}) with the platform MBean server.
 */
public class FrameCardsService implements DAQFactory, DSIFactory, Serviceable
{
	private static final Log log = LogFactory.getLog(FrameCardsService.class);

	public DAQBridge getDAQBridge() throws DAQFactoryException
	{
		try
		{
			return FrameCards.getInstance();
		}
		catch (IllegalStateException e)
		{
			throw new DAQFactoryException("The frame's cards cannot be read", e);
		}
	}

	public DataServiceInterface getDataService()
	{
		return FrameCards.getInstance();
	}

	public void start(String[] args) throws ServiceException
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try
		{
			FrameCards cards = FrameCards.getInstance();
			server.registerMBean(new StandardMBean(cards, FrameCardsMBean.class), new ObjectName(FrameCardsMBean.MBEAN_NAME));
			server.registerMBean(new StandardMBean(cards, DAQManagementMBean.class), new ObjectName(DAQManagementMBean.MBEAN_NAME));
			log.info("Frame cards started: " + cards.getEquipmentData().getFriendlyName());
		}
		catch (Exception e)
		{
			throw new ServiceException("Cannot start the frame's cards", e);
		}
	}

	/** The cards play on through a reload, as hardware does: their MBeans stay registered. */
	public void reload(String[] args) throws ServiceException
	{
	}

	public void stop()
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		for (String name : new String[] { FrameCardsMBean.MBEAN_NAME, DAQManagementMBean.MBEAN_NAME })
		{
			try
			{
				if (server.isRegistered(new ObjectName(name)))
				{
					server.unregisterMBean(new ObjectName(name));
				}
			}
			catch (JMException e)
			{
				log.warn("Cannot unregister " + name, e);
			}
		}
	}
}
