package com.briberia.monako.data.bean.channel;

import com.briberia.monako.data.bean.Bean;

/**
 * A channel level (for example a border colour); channels hold one item per level.
 */
public class LevelBean extends Bean {

	private static final long serialVersionUID = 1L;

	/** @return the id under which channels hold their item of this level: the level's UUID */
	public String retrieveLevelId() {
		return getUUID();
	}
}
