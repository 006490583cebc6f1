package com.briberia.store.service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.store.StoreException;

/**
 * The cards whose databases the master keeps in step. This store is a file of the frame: it keeps
 * the membership and replicates nothing.
 */
public final class StoreServer {

	private static final Log log = LogFactory.getLog(StoreServer.class);
	private static final StoreServer INSTANCE = new StoreServer();

	private final Set<String> members = new LinkedHashSet<String>();

	private StoreServer() {
	}

	public static StoreServer getInstance() {
		return INSTANCE;
	}

	/**
	 * @param address the address of the card that joins
	 * @throws StoreException when the address cannot be resolved
	 */
	public synchronized void join(String address) throws StoreException {
		try {
			InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			throw new StoreException("Cannot join " + address, e);
		}
		members.add(address);
		log.info("join " + address + ", members " + members);
	}

	/**
	 * @param addressOrName the address of the card that leaves, or its name (<code>kxslot&lt;n&gt;</code>)
	 */
	public synchronized void leave(String addressOrName) {
		if (!members.remove(addressOrName)) {
			InetAddress target = resolve(addressOrName);
			if (target != null) {
				for (Iterator<String> it = members.iterator(); it.hasNext();) {
					if (target.equals(resolve(it.next()))) {
						it.remove();
					}
				}
			}
		}
		log.info("leave " + addressOrName + ", members " + members);
	}

	private static InetAddress resolve(String host) {
		try {
			return InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
