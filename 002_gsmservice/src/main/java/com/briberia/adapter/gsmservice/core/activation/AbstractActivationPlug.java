/*
 * Keeps a list of subscribed consumers per alarm URI and reports, through return values, when a
 * URI gains its first consumer or loses its last one. Both methods lock the list first and the map
 * inside it, in the same order.
 */
package com.briberia.adapter.gsmservice.core.activation;

import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.AlarmConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractActivationPlug implements AlarmActivationPlug {

	private final Map<URINode, List<AlarmConsumer>> listenersMap = new HashMap<URINode, List<AlarmConsumer>>();
	
	
	/**
	 * Returns true only when the consumer is added to an empty list; a consumer already present is
	 * not added twice.
	 */
	public boolean addConsumer(URINode alarmUri, AlarmConsumer consumer) {
		boolean bind = false;
		List<AlarmConsumer> consumers = null;
		synchronized(listenersMap) {
			consumers = listenersMap.get(alarmUri);
			if (consumers == null) {
				consumers = new ArrayList<AlarmConsumer>();
				listenersMap.put(alarmUri, consumers);
			}
		}
		boolean stale;
		synchronized(consumers) {
			// A list dropped from the map after it was got is not used; the lookup is repeated.
			synchronized(listenersMap) {
				stale = listenersMap.get(alarmUri) != consumers;
			}
			if (!stale && consumers.isEmpty()) {
				bind = true;
			}
			if (!stale && !consumers.contains(consumer)) {
				consumers.add(consumer);
			}
		}
		if (stale) {
			// Retries with a fresh lookup, which creates a new list if needed.
			return addConsumer(alarmUri, consumer);
		}
		return bind;
	}

	/**
	 * Returns true when no list exists or when the removal emptied it; the emptied list is removed
	 * from the map while it is still locked, which is what the stale check in addConsumer detects.
	 */
	public boolean removeConsumer(URINode alarmUri, AlarmConsumer consumer) {
		List<AlarmConsumer> consumers;
		synchronized(listenersMap) {
			consumers = listenersMap.get(alarmUri);
		}
		boolean unbind = true;
		if (consumers != null) {
			synchronized(consumers) {
				consumers.remove(consumer);
				if (consumers.isEmpty()) {
					synchronized(listenersMap) {
						listenersMap.remove(alarmUri);
					}
				} else {
					unbind = false;
				}
			}
		}
		return unbind;
	}

}
