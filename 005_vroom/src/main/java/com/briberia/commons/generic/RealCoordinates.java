package com.briberia.commons.generic;

/**
 * Coordinates in the real (physical) space of a room, that can be changed.
 */
public class RealCoordinates extends AbstractCoordinates {

	private static final long serialVersionUID = 1L;

	public RealCoordinates() {
		super(0, 0);
	}

	public RealCoordinates(int x, int y) {
		super(x, y);
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}
}
