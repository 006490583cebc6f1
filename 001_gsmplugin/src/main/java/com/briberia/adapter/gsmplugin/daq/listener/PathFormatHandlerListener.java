/*
 * Keeps GSM alarm paths in line with STB friendly names stored in the database. update receives a
 * collection of database events. For each added or updated STB bean, it writes the prefix plus
 * friendly name into the shared path-format argument array at the bean's port offset and pushes
 * the array to PathFormat. It then rebuilds the descriptor of every status alarm on the matching
 * slot. Each rebuild fetches the live alarm from the GSM server, recomputes name, path and sort
 * keys through AlarmPathProvider, stores the new descriptor in the plugin's alarm factory, and
 * re-dispatches a copy of the alarm that carries it.
 */
package com.briberia.adapter.gsmplugin.daq.listener;

import com.briberia.adapter.gsmplugin.daq.EmbeddedDAQPlugin;
import com.briberia.adapter.gsmplugin.daq.util.AlarmPathProvider;
import com.briberia.adapters.generic.UriResolver;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.util.AlarmUtils;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.stb.StbBean;
import com.briberia.monako.data.descriptor.DataDescriptor;
import com.briberia.monako.sam.util.PathFormat;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Observable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class PathFormatHandlerListener {

	private static final Logger log = Logger.getLogger(PathFormatHandlerListener.class);

	private final GSMServer gsm;
	private final UriResolver uriResolver = new UriResolver();
	private final EmbeddedDAQPlugin plugin;
	/**
	 * Stays null when the DAQ factory fails in the constructor; slot lookups and descriptor
	 * fetches go through it.
	 */
	private DAQBridge daq;
	/**
	 * Offset added to an STB port to find that port's entry in the path-format argument array.
	 */
	private int inputIndex;
	/**
	 * Text placed before each STB friendly name when it is written into that array.
	 */
	private String prefix;

	public PathFormatHandlerListener(GSMServer gsm, EmbeddedDAQPlugin plugin, int inputIndex, String prefix) {
		this.gsm = gsm;
		this.plugin = plugin;
		this.inputIndex = inputIndex;
		this.prefix = prefix;

		try {
			daq = DAQManager.getDAQFactory().getDAQBridge();
		} catch (DAQFactoryException e) {
			log.warn("Could not obtain a reference to the DAQ: Stb friendly names wont be updated in GSM");
		}
	}

	/**
	 * pathFormatArguments is modified in place, so the caller's array keeps the latest names
	 * across calls. Events are handled in order, and an UPDATEALL event ends the loop, skipping
	 * every event after it.
	 */
	public void update(Observable o, Object arg, Object[] pathFormatArguments) {
		if (arg instanceof Collection) {
			Collection<?> events = (Collection<?>) arg;
			for (Object obj : events) {
				// Each element is cast to DatabaseEvent, so the collection must hold only such
				// events.
				DatabaseEvent e = (DatabaseEvent) obj;
				if (e.getOptype() == DatabaseEventTypeEnum.UPDATEALL) {
					// stop on a global update
					break;
				}
				if (e.getOptype() == DatabaseEventTypeEnum.UPDATE || e.getOptype() == DatabaseEventTypeEnum.ADD) {
					checkForUpdate(e.getUuid(), pathFormatArguments);
				}
				if (e.getOptype() == DatabaseEventTypeEnum.DELETE) {
					// unused case, use below the daq to get the StbSlot then
					// update all alarm
					// for the slot
				}
			}
		}
	}

	/**
	 * Maps an STB port to its hard slot id, -1 for an unknown port.
	 */
	private int getHardSlotIdFromPort(int port) {
		switch (port) {
		case 0:
			return 4;
		case 1:
			return 5;
		case 2:
			return 6;
		case 3:
			return 7;
		default:
			return -1;
		}
	}

	@SuppressWarnings("unchecked")
	private void checkForUpdate(String uuid, Object[] pathFormatArguments) {
		try {
			BeanDAO<StbBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.STB_BEAN);
			StbBean bean = dao.retrieve(uuid);
			// The bean's port plus inputIndex selects the entry, so port 2 with inputIndex 3
			// writes index 5; an index at or past the array length is only logged.
			int index = bean.getPort() + inputIndex;
			if (index < pathFormatArguments.length) {
				String newFriendlyName = prefix + bean.getFriendlyName();
				// Only a changed name triggers the PathFormat update and the slot-wide refresh, so
				// a repeated identical event costs just the DAO lookup.
				if (!newFriendlyName.equals(pathFormatArguments[index])) {
					pathFormatArguments[index] = newFriendlyName;
					PathFormat.getInstance().setArguments(pathFormatArguments);
					// Ports 0 to 3 map to hard slots 4 to 7; that slot's alarms are rebuilt
					// against the new path format.
					updateAllAlarmsForSlot(getHardSlotIdFromPort(bean.getPort()));
				}
			} else {
				log.warn("Could not add StbBean to path format, input is out of range. Input number: " + bean.getPort() + " Friendly name: "
						+ bean.getFriendlyName());
			}
		} catch (DAOException e) {
			log.error("Could not retreive bean with uuid " + uuid, e);
		} catch (NotFoundException e) {
			log.error("Could not retreive bean with uuid " + uuid, e);
		}
	}

	private void updateAllAlarmsForSlot(int hardSlotId) {
		try {
			Slot slot = daq.getSlotData(hardSlotId);
			// A slot without a card has no statuses to refresh; DAQ errors are ignored because
			// there is then nothing to update.
			if (slot.getCard() != null) {
				List<Data> datas = plugin.getAllStatus(slot);
				for (Data data : datas) {
					updateAlarmDescriptor(data);
				}
			}
		} catch (DAQException e) {
			// nothing to update
		}
	}

	/**
	 * Synchronized on this listener, so the fetch, cache update and dispatch of two refreshes
	 * never interleave.
	 */
	@SuppressWarnings("deprecation")
	private synchronized void updateAlarmDescriptor(Data data) {

		URINode resolvedUri = null;
		try {
			// GSM knows alarms by their resolved URI; if resolution fails the alarm is left
			// unchanged.
			resolvedUri = uriResolver.getResolvedURI(data.getURI().toURI());
		} catch (Exception e) {
			log.error("Could not resolve uri :" + data.getURI().toURI(), e);
			return;
		}

		AlarmDescriptor desc = new AlarmDescriptorImpl(resolvedUri.toURI());
		// Retrieve the existing alarm
		AlarmProducer.SubscriptionResult result = gsm.activateAlarms(null, new AlarmDescriptor[] { desc }, null);
		if (result.currentStatus == null || result.currentStatus.length <= 0) {
			return;
		}
		Alarm alarm = result.currentStatus[0];
		AlarmDescriptor currentDesc = alarm.getDescriptor();
		// Descriptors that were built without a path are left as they are.
		if (currentDesc.getPath() == null) {
			return;
		}
		// Keeps only bit 1 of the old type and uses 4 when that bit is clear, so 0x11 becomes 1
		// and 0x14 becomes 4; any 0x10 bit is dropped.
		int newType = currentDesc.getType() & 1;
		if (newType == 0) {
			newType |= 4;
		}
		// path
		DataDescriptor dataDesc;
		try {
			dataDesc = daq.getDataDescriptor(data.getURI());
		} catch (DAQException e1) {
			log.error("Could not retrieve data Descriptor for " + data.getURI());
			return;
		}

		String name = data.getFriendlyName();
		String[] pathArray = null;
		String[] sortedPathArray = null;
		AlarmPathProvider.PathObject pathObj = null;

		// Same split as in the alarm factory: the last path element is the name and the last sort
		// key is the descriptor's sort key, while the rest form the path and sort path.
		pathObj = AlarmPathProvider.getInstance().getPathArray(dataDesc);
		String[] pathAndName = pathObj.getPathList().toArray(new String[pathObj.getPathList().size()]);
		name = pathAndName[pathAndName.length - 1];
		pathArray = (String[]) ArrayUtils.subarray(pathAndName, 0, pathAndName.length - 1);
		sortedPathArray = (String[]) ArrayUtils.subarray(
				pathObj.getSortKeyList().toArray(new String[0]), 0,
				pathObj.getSortKeyList().size() - 1);

		// URI, device class and device URI are carried over from the live descriptor; only name,
		// path, sort data and type are recomputed.
		AlarmDescriptorImpl newDesc = new AlarmDescriptorImpl(
				// uri
				currentDesc.getURI(),
				// name
				name,
				// path
				pathArray,
				// device class
				currentDesc.getDeviceClass(),
				// device uri
				currentDesc.getDeviceURI(),
				// type
				newType);

		newDesc.setSortKey(pathObj.getSortKeyList().get(
				pathObj.getSortKeyList().size() - 1));
		newDesc.setSortPath(sortedPathArray);
		// Replacing the factory's cached descriptor first keeps later alarms for this status on
		// the new path; the copied alarm then publishes the change through the GSM server.
		plugin.getAlarmFactory().updateDescriptor(resolvedUri, newDesc);
		AlarmImpl newAlarm = AlarmUtils.copy(alarm);
		newAlarm.setDescriptor(newDesc);
		try {
			gsm.dispatchAlarms( new Alarm[] {newAlarm}, plugin);
		} catch (GSMServer.PluginNotOwnerException e) {
			// A dispatch refusal is only logged; the factory cache already holds the new
			// descriptor.
			log.error("updateCache - Could not dispatch alarm", e);
		}
	}
}
