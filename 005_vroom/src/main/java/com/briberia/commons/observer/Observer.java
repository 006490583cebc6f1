package com.briberia.commons.observer;

/**
 * Told by a {@link Subject} that it has changed.
 */
public interface Observer {

	void update(Subject subject);
}
