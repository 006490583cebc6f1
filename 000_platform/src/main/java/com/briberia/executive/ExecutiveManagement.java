package com.briberia.executive;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.NotificationEmitterSupport;
import com.briberia.executive.nodedetector.MasterObserver;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

/**
 * The {@link ExecutiveManagementMBean} of an executive; as an observer of its nodes it sends a
 * notification for each node that joins or leaves (the slot number as user data).
 */
class ExecutiveManagement extends NotificationEmitterSupport implements ExecutiveManagementMBean, MasterObserver {

	private final Executive executive;
	private final AtomicLong sequence = new AtomicLong();

	ExecutiveManagement(Executive executive) {
		this.executive = executive;
	}

	public boolean isRunning(String name, String uri, String uid) {
		return executive.getServiceExecutive().isRunning(name, uri, uid);
	}

	public void startService(String name, String uri, String uid, String[] args) throws ServiceException {
		executive.getServiceExecutive().startService(name, uri, uid, args);
	}

	public void reloadService(String name, String uri, String uid, String[] args) throws ServiceException {
		executive.getServiceExecutive().reloadService(name, uri, uid, args);
	}

	public void stopService(String name, String uri, String uid) {
		executive.getServiceExecutive().stopService(name, uri, uid);
	}

	public InetAddress getInetAddress(int logicalSlotId) {
		return executive.getInetAddress(logicalSlotId);
	}

	public void addNode(InetAddress node, int logicalSlotId) {
		send(NODE_ADDED, node, logicalSlotId);
	}

	public void removeNode(InetAddress node, int logicalSlotId) {
		send(NODE_REMOVED, node, logicalSlotId);
	}

	private void send(String type, InetAddress node, int logicalSlotId) {
		Notification notification = new Notification(type, MBEAN_NAME, sequence.incrementAndGet(),
				"slot " + logicalSlotId + (node == null ? "" : " at " + node.getHostAddress()));
		notification.setUserData(Integer.valueOf(logicalSlotId));
		sendNotification(notification);
	}
}
