package com.briberia.common.util;

import java.net.InetAddress;

/**
 * The network path of a host, in the path form of the service attributes: each level followed
 * by {@link #SEPARATOR}.
 */
public class GeneralPathRep {

	/** Ends each level of a path. */
	public static final String SEPARATOR = "!@#$";

	private final InetAddress address;

	public GeneralPathRep(InetAddress address) {
		this.address = address;
	}

	/**
	 * @return the host's address as a one-level path
	 */
	@Override
	public String toString() {
		return address.getHostAddress() + SEPARATOR;
	}
}
