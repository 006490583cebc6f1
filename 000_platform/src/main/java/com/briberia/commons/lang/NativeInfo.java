package com.briberia.commons.lang;

/**
 * What this card knows of itself and of its frame, from the frame settings ({@link FrameSettings}):
 * the keys are this class's name followed by <code>.frameName</code>, <code>.frameIPAddress</code>,
 * <code>.developmentSystem</code>, <code>.headless</code> and <code>.singleNode</code>. The kind of
 * hardware follows from the frame model id (<code>com.briberia.monako.konnector.FrameModelId</code>:
 * 1, 4, 7, 7exp, 7expb, stbp, rainbow2..6, axo, axo2_8..64).
 */
public final class NativeInfo {

	private static final String PREFIX = NativeInfo.class.getName() + ".";

	/** The system property of the frame model id. */
	public static final String FRAME_MODEL_ID_PROPERTY = "com.briberia.monako.konnector.FrameModelId";

	private static volatile String frameModelId;

	static {
		FrameSettings.load();
	}

	private NativeInfo() {
	}

	public static String getFrameName() {
		return System.getProperty(PREFIX + "frameName");
	}

	public static String getFrameIPAddress() {
		return System.getProperty(PREFIX + "frameIPAddress");
	}

	/** A development system runs without the frame's hardware and system programs. */
	public static boolean isDevelopmentSystem() {
		return Boolean.getBoolean(PREFIX + "developmentSystem");
	}

	/** A headless card drives no wall display. */
	public static boolean isHeadless() {
		return Boolean.getBoolean(PREFIX + "headless");
	}

	/** A single node is a frame with one processing card. */
	public static boolean isSingleNode() {
		return Boolean.getBoolean(PREFIX + "singleNode");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name", "").startsWith("Linux");
	}

	/**
	 * @return the frame model id, as set last or else as the settings give it
	 */
	public static String getFrameModelId() {
		String id = frameModelId;
		return id != null ? id : System.getProperty(FRAME_MODEL_ID_PROPERTY, "");
	}

	/**
	 * Records the frame model id reported by the frame (it then decides the hardware flags).
	 */
	public static void setFrameModelId(String id) {
		frameModelId = id;
	}

	/** An FR7 frame with its expansion frame. */
	public static boolean isFR7EXP() {
		return getFrameModelId().startsWith("7exp");
	}

	public static boolean isAXO() {
		return getFrameModelId().equals("axo");
	}

	public static boolean isAXO2() {
		return getFrameModelId().startsWith("axo2");
	}

	public static boolean isRainbow() {
		return getFrameModelId().startsWith("rainbow");
	}

	public static boolean isSTBProbe() {
		return getFrameModelId().equals("stbp");
	}
}
