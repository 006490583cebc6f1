package com.briberia.monako.data.bean.room;

import com.briberia.commons.generic.RealCoordinates;
import com.briberia.monako.data.bean.Bean;

/**
 * A zone of a room where fullscreen video is shown, filed under <code>/&lt;room UUID&gt;</code>;
 * position and size in room pixels.
 */
public class FullscreenZoneBean extends Bean {

	private static final long serialVersionUID = 1L;

	private RealCoordinates position = new RealCoordinates();
	private RealCoordinates dimension = new RealCoordinates();

	public RealCoordinates getPosition() {
		return position;
	}

	public void setPosition(RealCoordinates position) {
		this.position = position;
	}

	public RealCoordinates getDimension() {
		return dimension;
	}

	public void setDimension(RealCoordinates dimension) {
		this.dimension = dimension;
	}
}
