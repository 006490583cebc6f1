/*
 * Coordinates point tagged with a head number, built on AbstractCoordinates; each constructor
 * passes x and y through unchanged, as ints or strings.
 */
package com.briberia.adapter.vroom.data;

import com.briberia.commons.generic.AbstractCoordinates;
import com.briberia.commons.generic.Coordinates;

public class HeadCoordinates extends AbstractCoordinates implements Coordinates {

	private int head;
	
	public HeadCoordinates(int head, int x, int y) {
		super(x,y);
		this.head=head;
	}

	public HeadCoordinates(int head, String x, int y) {
		super(x,y);
		this.head=head;
	}

	public HeadCoordinates(int head, int x, String y) {
		super(x,y);
		this.head=head;
	}

	public HeadCoordinates(int head, String x, String y) {
		super(x,y);
		this.head=head;
	}

	public int getHead() {
		return head;
	}

	@Override
	public boolean equals(Object obj) {
		// Two instances are equal only when the inherited x and y and the head all match, so head
		// 1 at (5,7) differs from head 2 at (5,7).
		if (!obj.getClass().isInstance(this))
			return false;

		HeadCoordinates hc = (HeadCoordinates) obj;

		if (hc.x != x)
			return false;
		if (hc.y != y)
			return false;
		if (hc.getHead() != head)
			return false;

		return true;
	}

}
