package com.briberia.monako.data.bean.layout;

import java.io.Serializable;

/**
 * The part of a room layout shown on one display: the display's logical id and its SMIL.
 */
public class SingleHeadLayout implements Serializable {

	private static final long serialVersionUID = 1L;

	private int logicalId;
	private String smilLayout;

	public int getLogicalId() {
		return logicalId;
	}

	public void setLogicalId(int logicalId) {
		this.logicalId = logicalId;
	}

	public String getSmilLayout() {
		return smilLayout;
	}

	public void setSmilLayout(String smilLayout) {
		this.smilLayout = smilLayout;
	}
}
