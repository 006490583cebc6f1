package com.briberia.icontrol.web.util.scaling;

/**
 * Gives the scaler that turns screen pixels into the normalized (unscaled)
 * pixels the layouts are drawn in. The scale factor of the display is read once
 * from the system property <code>com.briberia.icontrol.web.util.scaling.scale</code>
 * (default 1: no scaling).
 */
public class ScalerManager {

	/** Turns a length in screen pixels into normalized pixels. */
	public interface Provider {
		int getNormalized(int px);
	}

	private static final String SCALE_KEY = "com.briberia.icontrol.web.util.scaling.scale";

	private static final Provider provider = new ScaleProvider(
			Double.parseDouble(System.getProperty(SCALE_KEY, "1")));

	private ScalerManager() {
	}

	public static Provider getProvider() {
		return provider;
	}

	private static class ScaleProvider implements Provider {
		private final double scale;

		ScaleProvider(double scale) {
			this.scale = scale;
		}

		public int getNormalized(int px) {
			return (int) Math.round(px / scale);
		}
	}
}
