package com.briberia.monako.generic.alarms;

import com.briberia.icontrol.gsm.common.Alarm;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queues the calls it takes and hands them, in order and on its own thread, to an
 * {@link AlarmDispatcherMBean} of another JVM reached through a JMX URL. A call that fails is
 * retried after a new connection; when the queue is full the oldest call is dropped.
 */
public class QueuedAlarmDispatcher implements AlarmDispatcher {

	private static final Log log = LogFactory.getLog(QueuedAlarmDispatcher.class);

	static final int CAPACITY = 10000;
	static final long RETRY_DELAY = 2000;

	/** One queued call. */
	private interface Call {
		void on(AlarmDispatcher target);
	}

	private final JMXServiceURL url;
	private final String mbeanName;
	private final String displayName;
	private final LinkedBlockingDeque<Call> queue = new LinkedBlockingDeque<Call>();
	private Thread worker;
	private JMXConnector connector;
	private AlarmDispatcherMBean target;

	public QueuedAlarmDispatcher(JMXServiceURL url, String mbeanName) {
		this(url, mbeanName, mbeanName);
	}

	/**
	 * @param displayName the name of the worker thread and of the logs
	 */
	public QueuedAlarmDispatcher(JMXServiceURL url, String mbeanName, String displayName) {
		this.url = url;
		this.mbeanName = mbeanName;
		this.displayName = displayName;
	}

	/** Starts handing the queued calls over. */
	public synchronized void start() {
		if (worker == null) {
			worker = new Thread(new Runnable() {
				public void run() {
					work();
				}
			}, "QueuedAlarmDispatcher " + displayName);
			worker.setDaemon(true);
			worker.start();
		}
	}

	/** Stops the worker and closes the connection; calls still queued are dropped. */
	public void stop() {
		Thread running;
		synchronized (this) {
			running = worker;
			worker = null;
		}
		if (running != null) {
			running.interrupt();
		}
	}

	public void dispatch(final String uri, final String name, final int status, final String text, final String[] path, final String deviceClass,
			final String deviceURI, final int type) {
		add(new Call() {
			public void on(AlarmDispatcher target) {
				target.dispatch(uri, name, status, text, path, deviceClass, deviceURI, type);
			}
		});
	}

	public void dispatch(final String uri, final int status, final String text) {
		add(new Call() {
			public void on(AlarmDispatcher target) {
				target.dispatch(uri, status, text);
			}
		});
	}

	public void dispatch(final String uri, final int status) {
		add(new Call() {
			public void on(AlarmDispatcher target) {
				target.dispatch(uri, status);
			}
		});
	}

	public void dispatch(final String uri, final String text) {
		add(new Call() {
			public void on(AlarmDispatcher target) {
				target.dispatch(uri, text);
			}
		});
	}

	public void unregister(final String baseURI) {
		add(new Call() {
			public void on(AlarmDispatcher target) {
				target.unregister(baseURI);
			}
		});
	}

	public void dispatchAlarms(final Alarm[] alarms) {
		add(new Call() {
			public void on(AlarmDispatcher target) {
				target.dispatchAlarms(alarms);
			}
		});
	}

	private void add(Call call) {
		queue.offerLast(call);
		while (queue.size() > CAPACITY && queue.pollFirst() != null) {
			log.warn(displayName + " - queue full, oldest alarm call dropped");
		}
	}

	private void work() {
		Thread self = Thread.currentThread();
		try {
			while (worker == self) {
				Call call = queue.takeFirst();
				while (worker == self) {
					try {
						call.on(connect());
						break;
					} catch (Exception e) {
						if (!isConnectionFailure(e)) {
							log.error(displayName + " - alarm call refused by " + mbeanName, e);
							break;
						}
						log.warn(displayName + " - cannot reach " + mbeanName + " at " + url + ": " + e);
						disconnect();
						Thread.sleep(RETRY_DELAY);
					}
				}
			}
		} catch (InterruptedException e) {
			// stopped
		} finally {
			disconnect();
		}
	}

	/**
	 * @return whether the failure comes from the connection or a target not registered yet (then
	 *         the call is tried again)
	 */
	private static boolean isConnectionFailure(Throwable failure) {
		for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
			if (cause instanceof IOException || cause instanceof InstanceNotFoundException) {
				return true;
			}
		}
		return false;
	}

	private AlarmDispatcherMBean connect() throws Exception {
		if (target == null) {
			connector = JMXConnectorFactory.connect(url);
			target = JMX.newMBeanProxy(connector.getMBeanServerConnection(), new ObjectName(mbeanName), AlarmDispatcherMBean.class);
			log.info(displayName + " - connected to " + mbeanName + " at " + url);
		}
		return target;
	}

	private void disconnect() {
		target = null;
		if (connector != null) {
			try {
				connector.close();
			} catch (Exception e) {
				log.debug(displayName + " - close", e);
			}
			connector = null;
		}
	}

	@Override
	public String toString() {
		return "QueuedAlarmDispatcher " + displayName + " -> " + url;
	}
}
