package com.briberia.adapter.vroom.data;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * IP address data structure, storing the address as an integer.
 */
public class IPv4Address implements Serializable, Cloneable {

	private static final long	serialVersionUID	= -7500345894616118593L;

	private int ipAddress;

	InetAddress inetAddress;

	//
	// Constructors
	//


	public IPv4Address() {
	}

	public IPv4Address(int ip) {
		setIP(ip);
	}

	public IPv4Address(String ip) {
		setIP(ip);
	}

	public void setIP(String ip) throws IllegalArgumentException {
		try {
		int newIP = 0;

		String ipParts [] = ip.split("\\.");

        // At most four parts are used and missing parts stay 0, so "10.1" becomes 10.1.0.0. Each
        // part is shifted by 24, 16, 8 or 0 and then added.
        for (int x = 0, shift = 24; x < 4 && x < ipParts.length; x++, shift-=8)
        	newIP += Integer.parseInt(ipParts[x])<<shift;

        ipAddress = newIP;

		} catch (NumberFormatException e) {
			// Only number-format errors are wrapped; a null string throws NullPointerException
			// from split.
			throw new IllegalArgumentException("Cannot parse IP address", e);
		}
	}

	public void setIP (int ip) {
		ipAddress = ip;
	}

	public int getIP () {
		return ipAddress;
	}

	public String getIPString() {
		return numericToTextFormat(ipAddress);
	}

	public String getNextIP() {
		return numericToTextFormat(ipAddress+1);
	}

	/**
	 * Convert a numeric address into a textual representation
	 *
	 * @param ip
	 *            a numeric address
	 * @return a textual representation of the address in its dotted quad
	 *         format
	 */
	private final String numericToTextFormat(int ip) {

		// The unsigned shift and mask keep each octet in 0-255 even when the int is negative.
		return (ip >>> 24 & 0xff) + "." +
				(ip >>> 16 & 0xff) + "." +
				(ip >>> 8  & 0xff) + "." +
				(ip & 0xff);
	}


	/**
	 * Compares only the packed integer.
	 */
	public boolean equals(Object o) {
		if(o == null)
			return false;

		IPv4Address i = (IPv4Address) o;
		return i.ipAddress==this.ipAddress;
	}

	public String toString() {
		return numericToTextFormat(getIP());
	}

	public Object clone() {
		return new IPv4Address(ipAddress);
	}

}
