package com.briberia.icontrol.gsm.server.core;

import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.GSMAggregator;
import com.briberia.icontrol.gsm.common.Schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The subscription front of the local alarm server for clients: the alarms the local server knows
 * are served by it, the others through the {@link GSMAggregator} (the other servers).
 */
public class MultiGSMWrapper {

	protected final GSMServer localGsm;

	/** The alarms each consumer activated through the aggregator. */
	private final Map<AlarmConsumer, Set<AlarmDescriptor>> aggregated = new HashMap<AlarmConsumer, Set<AlarmDescriptor>>();

	public MultiGSMWrapper(GSMServer localGsm) {
		this.localGsm = localGsm;
	}

	/**
	 * @return the statuses in the order asked; those the local server does not know come from the
	 *         aggregator
	 */
	public AlarmProducer.SubscriptionResult activateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors, Schedule schedule) {
		AlarmProducer.SubscriptionResult result = localGsm.activateAlarms(consumer, descriptors, schedule);
		if (descriptors == null) {
			return result;
		}
		List<Integer> unknown = new ArrayList<Integer>();
		for (int i = 0; i < descriptors.length; i++) {
			if (result.currentStatus[i].getState() == -3) {
				unknown.add(i);
			}
		}
		if (unknown.isEmpty()) {
			return result;
		}
		AlarmDescriptor[] others = new AlarmDescriptor[unknown.size()];
		for (int k = 0; k < others.length; k++) {
			others[k] = descriptors[unknown.get(k)];
		}
		if (consumer != null) {
			localGsm.deactivateAlarms(consumer, others);
			synchronized (aggregated) {
				Set<AlarmDescriptor> set = aggregated.get(consumer);
				if (set == null) {
					set = new HashSet<AlarmDescriptor>();
					aggregated.put(consumer, set);
				}
				set.addAll(Arrays.asList(others));
			}
		}
		AlarmProducer.SubscriptionResult remote = GSMAggregator.getInstance().activateAlarms(consumer, others, schedule);
		for (int k = 0; k < others.length; k++) {
			if (remote.currentStatus[k] != null) {
				result.currentStatus[unknown.get(k)] = remote.currentStatus[k];
			}
		}
		return result;
	}

	public void deactivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors) {
		List<AlarmDescriptor> local = new ArrayList<AlarmDescriptor>();
		List<AlarmDescriptor> others = new ArrayList<AlarmDescriptor>();
		synchronized (aggregated) {
			Set<AlarmDescriptor> set = aggregated.get(consumer);
			if (descriptors == null) {
				if (set != null) {
					others.addAll(set);
				}
			} else {
				for (AlarmDescriptor descriptor : descriptors) {
					(set != null && set.contains(descriptor) ? others : local).add(descriptor);
				}
			}
			if (set != null) {
				set.removeAll(others);
				if (set.isEmpty()) {
					aggregated.remove(consumer);
				}
			}
		}
		localGsm.deactivateAlarms(consumer, descriptors == null ? null : local.toArray(new AlarmDescriptor[local.size()]));
		if (!others.isEmpty()) {
			GSMAggregator.getInstance().deactivateAlarms(consumer, others.toArray(new AlarmDescriptor[others.size()]));
		}
	}
}
