package com.briberia.icontrol.gsm.common;

/**
 * The operation mode of an alarm: the highest byte of its packed states.
 */
public class OpMode {

	private OpMode() {
	}

	/** @return the mode part of the states */
	public static byte modePart(int states) {
		return (byte) (states >> 24);
	}

	/** @return states that carry the mode alone */
	public static int encodeModeStatus(byte mode) {
		return (mode & 0xff) << 24;
	}
}
