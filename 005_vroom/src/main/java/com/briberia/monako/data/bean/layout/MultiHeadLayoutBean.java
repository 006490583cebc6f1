package com.briberia.monako.data.bean.layout;

import java.util.ArrayList;
import java.util.List;

import com.briberia.monako.data.bean.Bean;

/**
 * A layout of a room, filed under <code>/&lt;room UUID&gt;</code>: one part per display.
 */
public class MultiHeadLayoutBean extends Bean {

	private static final long serialVersionUID = 1L;

	private String roomUUID;
	private String description;
	private List<SingleHeadLayout> singleHeadLayouts = new ArrayList<SingleHeadLayout>();

	public String getRoomUUID() {
		return roomUUID;
	}

	public void setRoomUUID(String roomUUID) {
		this.roomUUID = roomUUID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<SingleHeadLayout> getSingleHeadLayouts() {
		return singleHeadLayouts;
	}

	public void setSingleHeadLayouts(List<SingleHeadLayout> singleHeadLayouts) {
		this.singleHeadLayouts = singleHeadLayouts;
	}

	/** @return the part of the display with that logical id, null if there is none */
	public SingleHeadLayout getSingleHeadLayoutByLogicalId(int logicalId) {
		for (SingleHeadLayout layout : singleHeadLayouts) {
			if (layout.getLogicalId() == logicalId) {
				return layout;
			}
		}
		return null;
	}
}
