package com.briberia.monako.dao;

import java.io.Serializable;

/**
 * Where a bean is stored and under which name, without the bean itself.
 */
public class DAOEntityInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;
	private final String friendlyName;

	public DAOEntityInfo(String path, String friendlyName) {
		this.path = path;
		this.friendlyName = friendlyName;
	}

	public String getPath() {
		return path;
	}

	public String getFriendlyName() {
		return friendlyName;
	}
}
