/*
 * Defines two valued request kinds, INSERT (1) and REMOVE (2), on the commons-lang ValuedEnum
 * base, which keys each constant by name and number.
 */
package com.briberia.adapter.vroom;

import org.apache.commons.lang.enums.ValuedEnum;

public class RequestTypeEnum extends ValuedEnum {

	private static final long serialVersionUID = 4412043478667181420L;

	public final static RequestTypeEnum INSERT = new RequestTypeEnum("Insert", 1);

	public final static RequestTypeEnum REMOVE = new RequestTypeEnum("Remove", 2);

	public RequestTypeEnum(String name, int value){
		super(name, value);

	}

};
