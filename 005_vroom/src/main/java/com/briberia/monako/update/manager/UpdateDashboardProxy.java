package com.briberia.monako.update.manager;

import com.briberia.commons.management.JmxConnectionManager;

import java.net.MalformedURLException;

import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows the progress of updates on the dashboard of the wall head running on this
 * card (its head proxy, reached over JMX on the given local port). A head that
 * cannot be reached within the timeout is skipped: updates go on without it.
 */
public class UpdateDashboardProxy {

	private static final Log log = LogFactory.getLog(UpdateDashboardProxy.class);

	/** The head proxy of the first head of this card. */
	private static final String HEAD_PROXY_NAME = "com.briberia.adapter.vroom.proxy.mbeans:name=HeadProxy0";

	/** The dashboard operations of the head proxy. */
	public interface Dashboard {
		void showAlertMessage(String message);

		void hideDashBoard();
	}

	private final JMXServiceURL url;
	private final int timeoutMs;

	public UpdateDashboardProxy(int port, int timeoutMs) {
		try {
			this.url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Bad port " + port, e);
		}
		this.timeoutMs = timeoutMs;
	}

	/** Shows a message on the dashboard. */
	public void show(String message) {
		try {
			getDashboard().showAlertMessage(message);
		} catch (Exception e) {
			log.info("Cannot show [" + message + "] on the dashboard: " + e);
		}
	}

	/** Hides the dashboard. */
	public void hide() {
		try {
			getDashboard().hideDashBoard();
		} catch (Exception e) {
			log.info("Cannot hide the dashboard: " + e);
		}
	}

	private Dashboard getDashboard() throws Exception {
		return JmxConnectionManager.getInstance().getMBeanProxy(url, HEAD_PROXY_NAME, Dashboard.class, timeoutMs);
	}
}
