package com.briberia.adapter.vroom.proxy;

import com.briberia.commons.generic.AbstractCoordinates;

/**
 * Plain coordinates, such as a mouse position received from Vroom.
 */
public class CoordinatesImpl extends AbstractCoordinates {

	private static final long serialVersionUID = 1L;

	public CoordinatesImpl(int x, int y) {
		super(x, y);
	}
}
