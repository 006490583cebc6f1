package com.briberia.monako.data.bean.channel;

import java.io.Serializable;

/**
 * The value a channel has at one level.
 */
public class ChannelItemBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String levelId;
	private String value;

	public String getLevelId() {
		return levelId;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
