package com.briberia.monako.command.spi;

/**
 * A command for one card of the frame, sent on the frame's command (pcode) bus.
 * Each kind of command is a subclass of the dictionary; instances come from
 * {@link PCodeFactory} and go to a {@link CommandProcessor}.
 */
public abstract class PCode {

	private byte destinationSlotId;

	/** The hard slot id of the card the command is for; 0 addresses the frame's controller. */
	public byte getDestinationSlotId() {
		return destinationSlotId;
	}

	public void setDestinationSlotId(byte destinationSlotId) {
		this.destinationSlotId = destinationSlotId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[slot " + destinationSlotId + "]";
	}
}
