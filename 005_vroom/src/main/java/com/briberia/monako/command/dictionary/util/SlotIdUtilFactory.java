package com.briberia.monako.command.dictionary.util;

import com.briberia.monako.map.bundle.UriBundleUtil;

/**
 * Gives the slot id conversion used to address the cards: commands carry hard
 * slot ids.
 */
public class SlotIdUtilFactory {

	/** Converts a logical slot id to the hard slot id of the card. */
	public interface SlotIdUtil {
		int getHardSlotId(int logicalSlotId);
	}

	private static final SlotIdUtil slotIdUtil = new SlotIdUtil() {
		public int getHardSlotId(int logicalSlotId) {
			return UriBundleUtil.getInstance().getHardSlotId(logicalSlotId);
		}
	};

	private SlotIdUtilFactory() {
	}

	public static SlotIdUtil getSlotIdUtil() {
		return slotIdUtil;
	}
}
