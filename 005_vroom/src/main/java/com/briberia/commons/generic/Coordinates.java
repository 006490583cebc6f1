package com.briberia.commons.generic;

/**
 * A point given by its x and y.
 */
public interface Coordinates {

	int getX();

	int getY();
}
