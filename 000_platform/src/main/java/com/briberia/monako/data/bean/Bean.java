package com.briberia.monako.data.bean;

import java.io.Serializable;

/**
 * A stored configuration object: its UUID, the path it is filed under (<code>/</code> by default)
 * and its friendly name. Subclasses are JavaBeans, which is how the store writes them.
 */
public class Bean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private String path = "/";
	private String friendlyName;

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + uuid + " " + path + " " + friendlyName + "]";
	}
}
