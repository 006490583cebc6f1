/*
 * Maps between slot name strings and interface number strings for the rainbow slots, pairing
 * SYSTEM with interface "0" and DATA_1 to DATA_5 with slots "5" to "9" and interfaces "1" to "5".
 */
package com.briberia.adapter.vroom.proxy.mbeans.wallcontrol;

public enum RainbowSlotInterfaceLookup {
	SYSTEM("", "0"), DATA_1("5", "1"), DATA_2("6", "2"), DATA_3("7", "3"), DATA_4(
			"8", "4"), DATA_5("9", "5");

	private String slotName;
	private String interfaceNumber;

	private RainbowSlotInterfaceLookup(String slotName, String interfaceNumber) {
		this.slotName = slotName;
		this.interfaceNumber = interfaceNumber;
	}

	public String getSlotName() {
		return slotName;
	}

	public String getInterfaceNumber() {
		return interfaceNumber;
	}

	/**
	 * Reverse lookup by slot name, for example "7" gives DATA_3, whose interface number is "3". A
	 * null input returns null, and any unlisted string falls back to SYSTEM.
	 */
	public static RainbowSlotInterfaceLookup parseSlotNumber(String slotNumber) {
		if (slotNumber == null)
			return null;
		if (slotNumber.equals(""))
			return SYSTEM;
		if (slotNumber.equals("5"))
			return DATA_1;
		if (slotNumber.equals("6"))
			return DATA_2;
		if (slotNumber.equals("7"))
			return DATA_3;
		if (slotNumber.equals("8"))
			return DATA_4;
		if (slotNumber.equals("9"))
			return DATA_5;
		
		//default
		return SYSTEM;
	}
	
	/**
	 * Reverse lookup by interface number, for example "4" gives DATA_4 (slot "8"). A null input
	 * returns null, and an unlisted value such as "9" falls back to SYSTEM.
	 */
	public static RainbowSlotInterfaceLookup parseInterfaceNumber(String interfaceNumber) {
		if (interfaceNumber == null)
			return null;
		if (interfaceNumber.equals("0"))
			return SYSTEM;
		if (interfaceNumber.equals("1"))
			return DATA_1;
		if (interfaceNumber.equals("2"))
			return DATA_2;
		if (interfaceNumber.equals("3"))
			return DATA_3;
		if (interfaceNumber.equals("4"))
			return DATA_4;
		if (interfaceNumber.equals("5"))
			return DATA_5;
		
		//default
		return SYSTEM;
	}

}
