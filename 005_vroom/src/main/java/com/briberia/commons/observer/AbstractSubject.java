package com.briberia.commons.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observers of a subject. An observer is updated once when it attaches,
 * so that it starts from the current state, and again on each
 * {@link #notifyObservers()} that follows a {@link #setChanged()}.
 */
public abstract class AbstractSubject implements Subject {

	private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

	private boolean changed;

	public void attach(Observer observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
		observer.update(this);
	}

	public void detach(Observer observer) {
		observers.remove(observer);
	}

	/** Marks the subject as changed, so that the next {@link #notifyObservers()} updates the observers. */
	protected synchronized void setChanged() {
		changed = true;
	}

	/** Updates every observer if the subject was marked as changed, and clears the mark. */
	public void notifyObservers() {
		synchronized (this) {
			if (!changed) {
				return;
			}
			changed = false;
		}
		for (Observer observer : observers) {
			observer.update(this);
		}
	}
}
