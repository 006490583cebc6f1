package com.briberia.monako.data.bean;

import java.io.Serializable;

/**
 * A text held by a bean property.
 */
public class StringHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private String string;

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}
}
