package com.briberia.adapter.vroom.message;

/**
 * Represent a message to unlatch all previous commands/messages.
 * @see Message
 */
public class UnlatchAllMessage extends AbstractMessage {

	public UnlatchAllMessage(){
		super(null);
	}

}
