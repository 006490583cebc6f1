package com.briberia.monako.resources;

/**
 * The models of frame, each with the id the frame reports for itself
 * (<code>com.briberia.monako.konnector.FrameModelId</code>) and the family it
 * belongs to.
 */
public enum FrameModel {
	fr1("1"),
	fr4("4"),
	fr7("7"),
	fr7exp("7exp"),
	fr7expb("7expb"),
	stbp("stbp"),
	rainbow2("rainbow2"),
	rainbow4("rainbow4"),
	rainbow6("rainbow6"),
	axo("axo"),
	axo2_8("axo2_8"),
	axo2_16("axo2_16"),
	axo2_24("axo2_24"),
	axo2_32("axo2_32"),
	axo2_64("axo2_64");

	private final String id;

	private FrameModel(String id) {
		this.id = id;
	}

	/**
	 * @return the model with this id, or null when the id is unknown
	 */
	public static FrameModel getModel(String id) {
		for (FrameModel model : values()) {
			if (model.id.equals(id)) {
				return model;
			}
		}
		return null;
	}

	/** An STB probe frame. */
	public boolean isStbp() {
		return this == stbp;
	}

	public boolean isRainbow() {
		return this == rainbow2 || this == rainbow4 || this == rainbow6;
	}

	public boolean isAXO2() {
		return name().startsWith("axo2_");
	}
}
