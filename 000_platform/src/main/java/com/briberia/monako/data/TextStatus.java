package com.briberia.monako.data;

/**
 * A status whose value is a text, such as a card's package number.
 */
public interface TextStatus extends Status
{
	String getText();
}
