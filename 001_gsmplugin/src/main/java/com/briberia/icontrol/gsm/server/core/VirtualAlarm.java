package com.briberia.icontrol.gsm.server.core;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.MetaDataValues;
import com.briberia.icontrol.gsm.common.OpMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An alarm made of other alarms (its sub-alarms), published by a provider plug-in. A sub-alarm
 * in error (status above normal, 10) contributes its contribution status, or its own status for
 * the contribution -1; a sub-alarm at normal or unknown contributes its status, and a
 * non-existent one (below 0) nothing. Status logic "OR" takes the worst contribution, "AND" the
 * best one. Text logic "null" gives no text, "errors" the names of the sub-alarms in error, any
 * other the texts of the sub-alarms.
 */
public class VirtualAlarm implements AlarmConsumer {

	private static final Log log = LogFactory.getLog(VirtualAlarm.class);

	private static final int NORMAL = 10;

	public String statusLogic = "OR";
	public String textLogic = "null";

	/** One sub-alarm: its contribution and its last status. */
	public static class SubAlarm {
		private final byte contribution;
		private Alarm status;

		SubAlarm(byte contribution, Alarm status) {
			this.contribution = contribution;
			this.status = status;
		}

		/** @return the status this sub-alarm gives when in error, -1 for its own */
		public byte getContributedStatus() {
			return contribution;
		}
	}

	private final GSMServer gsm;
	private final AlarmProviderPlugin owner;
	private final Map<AlarmDescriptor, SubAlarm> subAlarms = Collections.synchronizedMap(new LinkedHashMap<AlarmDescriptor, SubAlarm>());
	private AlarmDescriptor descriptor;
	private boolean published;
	private int states = AlarmImpl.buildStatus((byte) 0);
	private String text;
	private MetaDataValues metadata = new MetaDataValues(null, null, null, null, null, null, null, null, null, null, null);

	/**
	 * @param owner the plug-in that publishes this alarm
	 */
	public VirtualAlarm(GSMServer gsm, AlarmProviderPlugin owner) {
		this.gsm = gsm;
		this.owner = owner;
	}

	/** @return the sub-alarms; lock the map to go through it */
	public Map<AlarmDescriptor, SubAlarm> getSubAlarms() {
		return subAlarms;
	}

	public synchronized AlarmDescriptor getAlarmDescriptor() {
		return descriptor;
	}

	/** Sets the descriptor; a published alarm of the same URI gets its new names at once. */
	public synchronized void setAlarmDescriptor(AlarmDescriptor descriptor) {
		this.descriptor = descriptor;
		if (published) {
			gsm.addAlarmDescriptors(new AlarmDescriptor[] { descriptor }, owner, System.currentTimeMillis());
		}
	}

	public synchronized MetaDataValues getMetadata() {
		return metadata;
	}

	public synchronized void setMetadata(MetaDataValues metadata) {
		this.metadata = metadata;
	}

	/** Registers the alarm with the server and sends its status. */
	public synchronized void publish() {
		if (descriptor == null) {
			return;
		}
		gsm.addAlarmDescriptors(new AlarmDescriptor[] { descriptor }, owner, System.currentTimeMillis());
		published = true;
		recalculateStatus(null);
	}

	/** Unregisters the alarm from the server. */
	public synchronized void retire() {
		if (published) {
			published = false;
			gsm.removeAlarmDescriptors(new AlarmDescriptor[] { descriptor }, owner, System.currentTimeMillis());
		}
	}

	/** Adds or changes sub-alarms; the new ones are activated. */
	public synchronized void addSubAlarms(AlarmDescriptor[] descriptors, byte[] contributions) {
		List<AlarmDescriptor> added = new ArrayList<AlarmDescriptor>();
		for (int i = 0; i < descriptors.length; i++) {
			SubAlarm previous = subAlarms.put(descriptors[i], new SubAlarm(contributions[i], null));
			if (previous == null) {
				added.add(descriptors[i]);
			} else {
				subAlarms.get(descriptors[i]).status = previous.status;
			}
		}
		if (!added.isEmpty()) {
			AlarmDescriptor[] array = added.toArray(new AlarmDescriptor[added.size()]);
			Alarm[] current = gsm.activateAlarms(this, array, null).currentStatus;
			for (int i = 0; i < array.length; i++) {
				subAlarms.get(array[i]).status = current[i];
			}
		}
		recalculateStatus(null);
	}

	/** Drops sub-alarms and ends their activation. */
	public synchronized void removeSubAlarms(AlarmDescriptor[] descriptors) {
		subAlarms.keySet().removeAll(Arrays.asList(descriptors));
		gsm.deactivateAlarms(this, descriptors);
		recalculateStatus(null);
	}

	/** Ends every sub-alarm activation and unregisters the alarm. */
	public synchronized void unregister() {
		synchronized (subAlarms) {
			gsm.deactivateAlarms(this, subAlarms.keySet().toArray(new AlarmDescriptor[subAlarms.size()]));
		}
		retire();
	}

	/** Takes new statuses of sub-alarms. */
	public synchronized void dispatchAlarms(Alarm[] alarms) {
		for (Alarm alarm : alarms) {
			recalculateStatus(alarm);
		}
	}

	/**
	 * Computes the status and text again and sends them when they changed.
	 * 
	 * @param changed a new status of a sub-alarm, or null to send the status in any case
	 */
	public synchronized void recalculateStatus(Alarm changed) {
		if (changed != null) {
			SubAlarm sub = subAlarms.get(changed.getDescriptor());
			if (sub == null) {
				return;
			}
			sub.status = changed;
		}
		boolean and = "AND".equals(statusLogic);
		Integer status = null;
		List<String> texts = new ArrayList<String>();
		synchronized (subAlarms) {
			for (Map.Entry<AlarmDescriptor, SubAlarm> entry : subAlarms.entrySet()) {
				Alarm sub = entry.getValue().status;
				if (sub == null || sub.getState() < 0) {
					continue;
				}
				int contributed = sub.getState();
				if (contributed > NORMAL && entry.getValue().contribution != -1) {
					contributed = entry.getValue().contribution;
				}
				if (status == null || (and ? contributed < status : contributed > status)) {
					status = contributed;
				}
				if ("errors".equals(textLogic) && sub.getState() > NORMAL) {
					texts.add(sub.getDescriptor().getFriendlyName(null));
				} else if (!"errors".equals(textLogic) && !"null".equals(textLogic) && sub.getText() != null) {
					texts.add(sub.getText());
				}
			}
		}
		int newStates = (states & 0xff000000) | (AlarmImpl.buildStatus((byte) (status == null ? 0 : status)) & 0xffffff);
		String newText = texts.isEmpty() ? null : String.join(", ", texts);
		boolean same = newStates == states && (newText == null ? text == null : newText.equals(text));
		if (changed != null && same) {
			return;
		}
		send(newStates, newText, false);
	}

	/** Takes the operation mode of the alarm as this alarm's mode and sends it. */
	public synchronized void changeMode(Alarm alarm) {
		int mode = OpMode.modePart(alarm.getCurrentStates()) & 0xff;
		send((states & 0x00ffffff) | (mode << 24), text, true);
	}

	/**
	 * @param modeChange true to send as a mode change (the server keeps the mode of a provider's
	 *            statuses)
	 */
	private void send(int newStates, String newText, boolean modeChange) {
		AlarmImpl alarm = new AlarmImpl(descriptor, states, newStates, null, System.currentTimeMillis());
		alarm.setText(newText);
		states = newStates;
		text = newText;
		if (!published) {
			return;
		}
		if (modeChange) {
			gsm.dispatchAlarms(new Alarm[] { alarm });
			return;
		}
		try {
			gsm.dispatchAlarms(new Alarm[] { alarm }, owner);
		} catch (GSMServer.PluginNotOwnerException e) {
			log.error("send - " + descriptor, e);
		}
	}

	@Override
	public String toString() {
		return "VirtualAlarm " + descriptor;
	}
}
