package com.briberia.commons.observer;

/**
 * Something that {@link Observer}s attach to in order to hear of its changes.
 */
public interface Subject {

	void attach(Observer observer);

	void detach(Observer observer);
}
