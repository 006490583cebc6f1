/*
 * Immutable value that pairs a request kind from RequestTypeEnum with a network address and a
 * logical slot number; only the constructor sets the fields.
 */
package com.briberia.adapter.vroom;

import java.net.InetAddress;

public class Request {

	private RequestTypeEnum	type;

	private InetAddress		address;

	private int				logicalSlotId;

	public Request(RequestTypeEnum type, InetAddress address, int logicalSlotId){
		this.type = type;
		this.address = address;
		this.logicalSlotId = logicalSlotId;
	}

	public InetAddress getAddress(){
		return address;
	}

	public int getLogicalSlotId(){
		return logicalSlotId;
	}

	public RequestTypeEnum getType(){
		return type;
	}
}
