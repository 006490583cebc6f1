package com.briberia.commons.util.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Work handed from any thread to one worker, in the order it was added.
 */
public class WorkQueue {

	private final BlockingQueue<Object> work = new LinkedBlockingQueue<Object>();

	public void addWork(Object item) {
		work.add(item);
	}

	/**
	 * Waits for the next item.
	 */
	public Object getWork() throws InterruptedException {
		return work.take();
	}
}
