package com.briberia.icontrol.common.gui;

import javax.swing.JTextField;

/**
 * A text field for a whole number between a minimum and a maximum (both included).
 */
public class NumericField extends JTextField {
	private static final long serialVersionUID = 1L;

	private final int min;
	private final int max;

	/**
	 * @param min the smallest value allowed
	 * @param max the largest value allowed
	 * @param value the value shown at first
	 */
	public NumericField(int min, int max, int value) {
		super(String.valueOf(value), Math.max(String.valueOf(min).length(), String.valueOf(max).length()));
		this.min = min;
		this.max = max;
	}

	/**
	 * @return the value typed in the field
	 * @throws IllegalValueException if the text is not a whole number between min and max
	 */
	public int getVal() throws IllegalValueException {
		String text = getText().trim();
		int value;
		try {
			value = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new IllegalValueException("\"" + text + "\" is not a number");
		}
		if (value < min || value > max) {
			throw new IllegalValueException(value + " is not between " + min + " and " + max);
		}
		return value;
	}
}
