/*
 * Stand-in for the hardware: the frame's command (pcode) bus. It hands each command to the card
 * stand-in (com.briberia.monako.daq.stub.FrameCards) found through the DAQ, as the cards would act
 * on it: a reboot takes the card out and puts it back, a package update changes the card's
 * packageNumber, an LED is kept lit in the given colour.
 */
package com.briberia.monako.command.stub;

import com.briberia.monako.command.dictionary.EnableLED;
import com.briberia.monako.command.dictionary.ForceCardReboot;
import com.briberia.monako.command.dictionary.UpdatePackage;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.command.spi.PCode;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.daq.stub.FrameCardsMBean;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Delivers the commands of the dictionary to the played cards.
 */
public class CardCommandProcessor implements CommandProcessor
{
	private static final Log log = LogFactory.getLog(CardCommandProcessor.class);

	public void execute(PCode pcode) throws CommandExecutorException
	{
		int slot = pcode.getDestinationSlotId() & 0xFF;
		try
		{
			DAQBridge bridge = DAQManager.getDAQFactory().getDAQBridge();
			FrameCardsMBean cards = (FrameCardsMBean) bridge;
			if (pcode instanceof EnableLED)
			{
				EnableLED led = (EnableLED) pcode;
				log.info("Slot " + slot + ": LED " + led.getLED_Id() + " lit in colour " + led.getColor()
						+ ", blinking " + led.getBlink_count() + " times at speed " + led.getBlink_speed());
			}
			else if (pcode instanceof ForceCardReboot)
			{
				if (((ForceCardReboot) pcode).getAction() != ForceCardReboot.REBOOT)
				{
					log.info("Slot " + slot + ": reboot without its action code ignored");
					return;
				}
				log.info("Slot " + slot + ": card reboots");
				cards.removeCard(slot);
				cards.insertCard(slot);
			}
			else if (pcode instanceof UpdatePackage)
			{
				int packageNumber = ((UpdatePackage) pcode).getPackageNumber();
				log.info("Slot " + slot + ": package " + packageNumber + " loaded ("
						+ ((UpdatePackage) pcode).getData().length + " bytes)");
				cards.setStatus(findSlot(bridge, slot).getCard().getProperty("packageNumber").getURI().getURIString(),
						10, String.valueOf(packageNumber));
			}
			else
			{
				throw new CommandExecutorException("Unknown command " + pcode);
			}
		}
		catch (CommandExecutorException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new CommandExecutorException("Slot " + slot + " cannot take " + pcode, e);
		}
	}

	private static Slot findSlot(DAQBridge bridge, int hardSlotId) throws Exception
	{
		for (Frame frame : bridge.getEquipmentData().getCluster().getFrameArray())
		{
			Slot slot = frame.getSlot(hardSlotId);
			if (slot != null && slot.getCard() != null)
			{
				return slot;
			}
		}
		throw new IllegalArgumentException("No card in slot " + hardSlotId);
	}
}
