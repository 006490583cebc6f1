package com.briberia.monako.data.bean.equipmentlayout;

import java.io.Serializable;

/**
 * A cable between two ports, each named by URI.
 */
public class LinkBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String portAURI;
	private String portBURI;

	public String getPortAURI() {
		return portAURI;
	}

	public void setPortAURI(String portAURI) {
		this.portAURI = portAURI;
	}

	public String getPortBURI() {
		return portBURI;
	}

	public void setPortBURI(String portBURI) {
		this.portBURI = portBURI;
	}
}
