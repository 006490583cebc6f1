package com.briberia.monako.command.dictionary;

import com.briberia.monako.command.spi.PCode;

/**
 * Makes a card restart. The card acts only on the action code {@link #REBOOT}.
 */
public class ForceCardReboot extends PCode {

	/** The action code that confirms the reboot. */
	public static final byte REBOOT = (byte) 0xAA;

	private byte action;

	public byte getAction() {
		return action;
	}

	public void setAction(byte action) {
		this.action = action;
	}
}
