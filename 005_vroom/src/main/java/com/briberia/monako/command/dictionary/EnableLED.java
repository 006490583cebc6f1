package com.briberia.monako.command.dictionary;

import com.briberia.monako.command.spi.PCode;

/**
 * Lights one LED of a card: its colour and how it blinks (a blink count of 0
 * keeps it lit).
 */
public class EnableLED extends PCode {

	private byte ledId;
	private byte blinkCount;
	private byte blinkSpeed;
	private byte color;

	public byte getLED_Id() {
		return ledId;
	}

	public void setLED_Id(byte ledId) {
		this.ledId = ledId;
	}

	public byte getBlink_count() {
		return blinkCount;
	}

	public void setBlink_count(byte blinkCount) {
		this.blinkCount = blinkCount;
	}

	public byte getBlink_speed() {
		return blinkSpeed;
	}

	public void setBlink_speed(byte blinkSpeed) {
		this.blinkSpeed = blinkSpeed;
	}

	public byte getColor() {
		return color;
	}

	public void setColor(byte color) {
		this.color = color;
	}
}
