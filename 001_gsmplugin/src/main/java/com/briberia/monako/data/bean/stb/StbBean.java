package com.briberia.monako.data.bean.stb;

import com.briberia.monako.data.bean.Bean;

/**
 * A set-top box: the input port it is wired to; its friendly name names that input.
 */
public class StbBean extends Bean {

	private static final long serialVersionUID = 1L;

	private int port;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
