package com.briberia.monako.parser.spi;

import java.text.AttributedString;

/**
 * A piece of styled text handed between parser and host; instances are pooled.
 */
public class TextData {

	private AttributedString attributedString;

	public TextData() {
	}

	/** Makes the instance blank for a new use. */
	public void init() {
		attributedString = null;
	}

	public AttributedString getAttributedString() {
		return attributedString;
	}

	public void setAttributedString(AttributedString attributedString) {
		this.attributedString = attributedString;
	}
}
