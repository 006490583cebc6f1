package com.briberia.icontrol.gsm.common;

import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subscribes local consumers to the alarms of the other alarm servers that {@link GSMDiscovery}
 * knows (the local one, at the address of the system property
 * <code>icontrol.gsm.aggregator.localHostAddress</code>, is left out). The other servers send
 * their alarms to one consumer of this aggregator, which hands each alarm to the local consumers
 * that activated it.
 */
public class GSMAggregator {

	private static final Log log = LogFactory.getLog(GSMAggregator.class);

	/** The system property naming the aggregator class that {@link #getInstance()} makes. */
	public static final String CLASS_PROPERTY = "com.briberia.icontrol.gsm.common.GSMAggregator.class";
	private static final String DEFAULT_CLASS = "com.briberia.adapter.gsmservice.EmbeddedGSMAggregator";

	private static GSMAggregator instance;

	/** The local consumers and the alarms each activated. */
	private final Map<AlarmConsumer, Set<AlarmDescriptor>> sessions = new HashMap<AlarmConsumer, Set<AlarmDescriptor>>();

	/** This aggregator as the other servers call it, made on the first subscription. */
	private AlarmConsumer remoteConsumer;

	protected GSMAggregator() {
	}

	/**
	 * @return the aggregator, made on the first call from the class named by
	 *         {@link #CLASS_PROPERTY} (the embedded aggregator by default)
	 */
	public static synchronized GSMAggregator getInstance() {
		if (instance == null) {
			String className = System.getProperty(CLASS_PROPERTY, DEFAULT_CLASS);
			try {
				instance = (GSMAggregator) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				log.error("getInstance - cannot make " + className + ", using the plain aggregator", e);
				instance = new GSMAggregator();
			}
		}
		return instance;
	}

	/**
	 * Asks every other server for the statuses and, with a consumer, subscribes to them. A status
	 * that no server knows comes back as non-existent (state -3).
	 */
	public AlarmProducer.SubscriptionResult activateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors, Schedule schedule) {
		AlarmProducer.SubscriptionResult result = new AlarmProducer.SubscriptionResult();
		if (descriptors == null) {
			result.currentStatus = new Alarm[0];
			return result;
		}
		if (consumer != null) {
			synchronized (sessions) {
				Set<AlarmDescriptor> activated = sessions.get(consumer);
				if (activated == null) {
					activated = new HashSet<AlarmDescriptor>();
					sessions.put(consumer, activated);
				}
				activated.addAll(Arrays.asList(descriptors));
			}
		}
		Alarm[] statuses = new Alarm[descriptors.length];
		for (GSMServer gsm : getRemoteServers()) {
			try {
				Alarm[] answer = gsm.activateAlarms(consumer == null ? null : getRemoteConsumer(), descriptors, schedule).currentStatus;
				for (int i = 0; answer != null && i < answer.length && i < statuses.length; i++) {
					if (answer[i] != null && (statuses[i] == null || statuses[i].getState() == -3)) {
						statuses[i] = answer[i];
					}
				}
			} catch (Exception e) {
				log.warn("activateAlarms - server " + gsm + " failed", e);
			}
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < statuses.length; i++) {
			if (statuses[i] == null) {
				statuses[i] = new AlarmImpl(descriptors[i], (byte) -3, (byte) -3, now);
			}
		}
		result.currentStatus = statuses;
		return result;
	}

	/**
	 * Ends the consumer's subscriptions (all of them for null descriptors); the other servers are
	 * told once no local consumer wants an alarm any more.
	 */
	public void deactivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors) {
		Set<AlarmDescriptor> unused;
		synchronized (sessions) {
			Set<AlarmDescriptor> activated = sessions.get(consumer);
			if (activated == null) {
				return;
			}
			unused = new HashSet<AlarmDescriptor>(descriptors == null ? activated : Arrays.asList(descriptors));
			activated.removeAll(unused);
			if (activated.isEmpty()) {
				sessions.remove(consumer);
			}
			for (Set<AlarmDescriptor> others : sessions.values()) {
				unused.removeAll(others);
			}
		}
		if (unused.isEmpty() || remoteConsumer == null) {
			return;
		}
		AlarmDescriptor[] array = unused.toArray(new AlarmDescriptor[unused.size()]);
		for (GSMServer gsm : getRemoteServers()) {
			try {
				gsm.deactivateAlarms(remoteConsumer, array);
			} catch (Exception e) {
				log.warn("deactivateAlarms - server " + gsm + " failed", e);
			}
		}
	}

	/**
	 * Hands each alarm to the local consumers that activated it.
	 */
	public void dispatchAlarms(Alarm[] alarms) {
		Map<AlarmConsumer, List<Alarm>> deliveries = new LinkedHashMap<AlarmConsumer, List<Alarm>>();
		synchronized (sessions) {
			for (Map.Entry<AlarmConsumer, Set<AlarmDescriptor>> session : sessions.entrySet()) {
				for (Alarm alarm : alarms) {
					if (session.getValue().contains(alarm.getDescriptor())) {
						List<Alarm> list = deliveries.get(session.getKey());
						if (list == null) {
							list = new ArrayList<Alarm>();
							deliveries.put(session.getKey(), list);
						}
						list.add(alarm);
					}
				}
			}
		}
		for (Map.Entry<AlarmConsumer, List<Alarm>> delivery : deliveries.entrySet()) {
			try {
				delivery.getKey().dispatchAlarms(delivery.getValue().toArray(new Alarm[delivery.getValue().size()]));
			} catch (Exception e) {
				log.warn("dispatchAlarms - consumer " + delivery.getKey() + " failed", e);
			}
		}
	}

	/** @return the servers of the discovery but the local one */
	private List<GSMServer> getRemoteServers() {
		String localAddress = System.getProperty("icontrol.gsm.aggregator.localHostAddress");
		List<GSMServer> servers = new ArrayList<GSMServer>();
		for (Object object : GSMDiscovery.getInstance().getGSMs()) {
			GSMDiscovery.GSMEntry entry = (GSMDiscovery.GSMEntry) object;
			if (entry.serviceItem.service instanceof GSMServer && (entry.ip == null || !entry.ip.equals(localAddress))) {
				servers.add((GSMServer) entry.serviceItem.service);
			}
		}
		return servers;
	}

	private synchronized AlarmConsumer getRemoteConsumer() {
		if (remoteConsumer == null) {
			AlarmConsumer consumer = new AggregatorConsumer();
			try {
				Remote stub = UnicastRemoteObject.exportObject(consumer, 0);
				remoteConsumer = (AlarmConsumer) stub;
			} catch (Exception e) {
				log.warn("getRemoteConsumer - not exported, only servers of this JVM can call it", e);
				remoteConsumer = consumer;
			}
		}
		return remoteConsumer;
	}

	/** Receives the alarms of the other servers. */
	private class AggregatorConsumer implements AlarmConsumer {
		public void dispatchAlarms(Alarm[] alarms) {
			GSMAggregator.this.dispatchAlarms(alarms);
		}
	}
}
