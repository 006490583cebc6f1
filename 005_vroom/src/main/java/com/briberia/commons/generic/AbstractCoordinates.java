package com.briberia.commons.generic;

import java.io.Serializable;

/**
 * Coordinates held as two ints. The String forms take decimal numbers.
 */
public abstract class AbstractCoordinates implements Coordinates, Serializable {

	private static final long serialVersionUID = 1L;

	protected int x;
	protected int y;

	public AbstractCoordinates(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public AbstractCoordinates(String x, int y) {
		this(Integer.parseInt(x.trim()), y);
	}

	public AbstractCoordinates(int x, String y) {
		this(x, Integer.parseInt(y.trim()));
	}

	public AbstractCoordinates(String x, String y) {
		this(Integer.parseInt(x.trim()), Integer.parseInt(y.trim()));
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
