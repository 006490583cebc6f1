/*
 * Builds GSM alarms from DAQ status data and caches one AlarmDescriptor per status URI in the
 * inherited alarmDescriptors map. On the first alarm for a URI, createAlarm builds the descriptor
 * from the status's DataDescriptor: the name and path come from AlarmPathProvider when the SAM
 * context is a visible status property, the type comes from whether the status is textual and from
 * the plugin's log configuration, and the device URI is the nearest Video ancestor. It then wraps
 * the current state, timestamp, optional timecode and text in an AlarmImpl. isRegistred and
 * removeAlarm read and evict the same cache, so a removed URI gets a fresh descriptor on its next
 * alarm.
 */
package com.briberia.adapter.gsmplugin.daq;

import com.briberia.adapter.gsmplugin.daq.util.AlarmPathProvider;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.TextStatus;
import com.briberia.monako.data.Video;
import com.briberia.monako.data.descriptor.DataDescriptor;
import com.briberia.monako.sam.StatusProperty;

import java.net.URI;
import java.util.Date;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GSMAlarmFactoryKX extends AbstractGSMAlarmFactory {

	/**
	 * Supplies the alarm configuration handler that is checked for the log flag, and is what
	 * getPlugin returns.
	 */
	private final EmbeddedDAQPlugin embeddedDAQPlugin;
	private static final Log log = LogFactory.getLog(GSMAlarmFactoryKX.class);

	public GSMAlarmFactoryKX(EmbeddedDAQPlugin embeddedDAQPlugin, DAQBridge daq) {
		super(daq);
		this.embeddedDAQPlugin = embeddedDAQPlugin;
	}

	@Override
	public boolean isRegistred(Status data) {

		// The alarm URI equals the status URI, so a status counts as registered from the time
		// createAlarm caches its descriptor until removeAlarm evicts it.
		URINode alarmURI = getAlarmURI(data);
		if (alarmURI != null) {
			return alarmDescriptors.get(alarmURI) != null;
		}
		return false;
	}

	@Override
	public Alarm createAlarm(Status data) {

		// Stays null, and is returned that way, when the status has no URI.
		AlarmImpl alarm = null;

		// get the alarm uri
		URINode dataURI = data.getURI();
		URINode alarmURI = getAlarmURI(data);

		if (alarmURI != null) {

			try {

				URI uri = alarmURI.toURI();

				// The DataDescriptor supplies both the SAM context and, through AlarmPathProvider,
				// the display path; without it no descriptor can be built, hence the exception.
				DataDescriptor dataDesc = daq.getDataDescriptor(dataURI);
				
				if (dataDesc == null) {
					throw new RuntimeException(
							"Null DataDescriptor for uri '" + dataURI + "'");
				}

				String name = data.getFriendlyName();
				Object context = dataDesc.getSamContext();
				// A null context is only logged; the descriptor then keeps the status friendly
				// name and a null path.
				if (context == null) {
					log.error("Context is null " + data);
				}

				// Descriptors are built once per alarm URI; later alarms for the same URI reuse
				// the cached name, path and type.
				AlarmDescriptorImpl desc = alarmDescriptors.get(alarmURI);
				if (desc == null) {

					// create descriptor
					String[] pathArray = null;
					String[] sortedPathArray = null; // without name
					AlarmPathProvider.PathObject pathObj = null;
					if (context != null) {
						StatusProperty statusProperty = (StatusProperty) context;
						// Only visible status properties get a hierarchical path. The path list
						// ends with the name: for [A, B, C] the name becomes C and the path [A,
						// B]. The sort-key list is split the same way into sort path and sort key.
						if (statusProperty.isVisible()
								&& statusProperty.isStatus()) {
							pathObj = getPathArray(dataDesc);
							String[] pathAndName = pathObj.getPathList().toArray(new String[pathObj.getPathList().size()]);
							name = pathAndName[pathAndName.length - 1];
							pathArray = (String[]) ArrayUtils.subarray(pathAndName, 0, pathAndName.length - 1);
							sortedPathArray = (String[]) ArrayUtils.subarray(
									pathObj.getSortKeyList().toArray(new String[0]), 0,
									pathObj.getSortKeyList().size() - 1);
						}
					} else {
						log.error("StatusProperty is null " + data);
					}

					// set the alarm type
					int type = (data.isTextual()) ? 4
							: 1;

					// if status is not to be logged, set the log flag
					if (!embeddedDAQPlugin.getAlarmConfigHandler().isLogEnabled(uri)) {
						// Textual statuses start at type 4 and others at 1; when logging is
						// disabled for the URI the 0x10 bit is added, so a textual status becomes
						// 0x14.
						type |= 0x10;
					}

					// The device URI comes from getDevURI, which prefers the nearest Video
					// ancestor over the direct parent.
					desc = new AlarmDescriptorImpl(
							// uri
							uri,
							// name
							name,
							// path
							pathArray,
							// device class
							getDevClass(),
							// device uri
							getDevURI(data).toURI(),
							// type
							type);

					// pathObj is set only on the visible-status branch, so sort data is applied
					// only when a path was computed.
					if (pathObj != null) {
						desc.setSortKey(pathObj.getSortKeyList().get(
								pathObj.getSortKeyList().size() - 1));
						desc.setSortPath(sortedPathArray);
					}

					// cache descriptor
					alarmDescriptors.put(alarmURI, desc);
				}

				// create alarm
				alarm = new AlarmImpl(desc, //
						(byte) -3, //
						data.getStatusState().getValue(), //
						data.getTimestamp());

				// The packed timecode is copied onto the alarm only when it is non-zero; zero
				// leaves the alarm without a timecode.
				long ts = data.getPackedTimecode();
				if (ts != 0) {
					alarm.setTimecode(ts);
					if (log.isDebugEnabled()) {
						Date date = new Date(System.currentTimeMillis());
						log.error("timecode: " + ((ts & 0xFF000000) >> 24)
								+ ":" + ((ts & 0x00FF0000) >> 16) + ":"
								+ ((ts & 0x0000FF00) >> 8) + ":"
								+ ((ts & 0x000000FF)) + " at: " + date
								+ " URI: " + uri.toString());
					}
				}

				// add status value
				if (data.isTextual()) {
					// Textual statuses are TextStatus instances, so their text travels with the
					// alarm.
					alarm.setText(((TextStatus) data).getText());
				}
			}

			// encapsulate exception
			catch (DAQException dex) {
				// DAQ failures surface as unchecked exceptions that carry the data URI.
				log.error(dex);
				throw new RuntimeException(
						"Exception while creating alarm for data uri '"
								+ dataURI + "'", dex);
			}
		}

		return alarm;
	}

	@Override
	protected URINode getAlarmURI(Status status) {
		// The status URI is used unchanged; the descriptor cache, isRegistred and removeAlarm all
		// key on it.
		return status.getURI();
	}

	/**
	 * Removes the cached descriptor of the alarm, if any.
	 */
	@Override
	public AlarmDescriptor removeAlarm(Status data) {

		URINode alarmURI = getAlarmURI(data);
		if (alarmURI != null) {
			return alarmDescriptors.remove(alarmURI);
		}
		return null;
	}

	/**
	 * Solves the URI of the device which contains the data.
	 * 
	 * @param data
	 * 
	 * @return The device URI.
	 */
	@Override
	protected URINode getDevURI(Status data) {
		URINode uri;
		if (data == null || data.getParent() == null) {

			// take the uri of the system
			try {
				// With no parent, the system URI serves as the device URI; a DAQException yields
				// null.
				uri = daq.getSystemURI();
			} catch (DAQException e) {
				uri = null;
			}

		} else {

			// The direct parent is the default; the loop replaces it with the first Video found
			// walking upward, so Slot > Video > Status yields the Video URI, while a chain with no
			// Video keeps the parent URI.
			Data parent = data.getParent();
			uri = parent.getURI();

			while (parent != null) {
				// Slot(xtree) Video Status
				// slot(online) Slot Video Status
				if (parent instanceof Video) {
					uri = parent.getURI();
					break;
				}
				parent = parent.getParent();
			}
		}
		return uri;
	}

	private AlarmPathProvider.PathObject getPathArray(DataDescriptor desc) {
		return AlarmPathProvider.getInstance().getPathArray(desc);
	}

	@Override
	protected EmbeddedDAQPlugin getPlugin() {
		// Exposes the plugin passed to the constructor to the base class.
		return embeddedDAQPlugin;
	}
}
