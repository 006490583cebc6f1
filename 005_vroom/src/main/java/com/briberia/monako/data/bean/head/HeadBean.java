package com.briberia.monako.data.bean.head;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.briberia.commons.generic.RealCoordinates;
import com.briberia.commons.lang.NativeInfo;

/**
 * A display of a room: where it sits in the room and the outputs (layer heads) that feed it, the
 * first layer being the display itself and further ones the heads cascaded on it.
 */
public class HeadBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The SDI output resolutions. */
	public enum SdiResolution {
		SDI_1080i("1080i"), SDI_720p("720p");

		private final String name;

		SdiResolution(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** @return the resolution of that name, null if there is none */
		public static SdiResolution getSdiResolution(String name) {
			for (SdiResolution resolution : values()) {
				if (resolution.name.equals(name)) {
					return resolution;
				}
			}
			return null;
		}
	}

	/** How a picture is fitted to the SDI output. */
	public enum SdiDisplayMode {
		KeepAspectRatio("Keep aspect ratio"), Stretch("Stretch");

		private final String name;

		SdiDisplayMode(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** @return the mode of that name, null if there is none */
		public static SdiDisplayMode getSdiDisplayMode(String name) {
			for (SdiDisplayMode mode : values()) {
				if (mode.name.equals(name)) {
					return mode;
				}
			}
			return null;
		}
	}

	/**
	 * One output feeding the display: head <code>headNumber</code> of the card in slot
	 * <code>slotNumber</code> of the frame <code>frameName</code>; unassigned while it has no frame.
	 */
	public static class LayerHead implements Serializable {

		private static final long serialVersionUID = 1L;

		private String frameName;
		private int slotNumber;
		private int headNumber;
		private transient HeadBean headBean;

		public boolean isAssigned() {
			return frameName != null;
		}

		/** @return whether the output is on this frame */
		public boolean isLocalFrame() {
			return frameName != null && frameName.equals(NativeInfo.getFrameName());
		}

		public Integer getHeadId() {
			return Integer.valueOf(getHeadID(slotNumber, headNumber));
		}

		public String getFrameName() {
			return frameName;
		}

		public void setFrameName(String frameName) {
			this.frameName = frameName;
		}

		public int getSlotNumber() {
			return slotNumber;
		}

		public void setSlotNumber(int slotNumber) {
			this.slotNumber = slotNumber;
		}

		public int getHeadNumber() {
			return headNumber;
		}

		public void setHeadNumber(int headNumber) {
			this.headNumber = headNumber;
		}

		/** @return the display this layer feeds */
		public HeadBean getHeadBean() {
			return headBean;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof LayerHead)) {
				return false;
			}
			LayerHead other = (LayerHead) o;
			return slotNumber == other.slotNumber && headNumber == other.headNumber
					&& (frameName == null ? other.frameName == null : frameName.equals(other.frameName));
		}

		@Override
		public int hashCode() {
			return (frameName == null ? 0 : frameName.hashCode()) * 31 + getHeadID(slotNumber, headNumber);
		}
	}

	private int logicalID;
	private List<LayerHead> layerHeads = new ArrayList<LayerHead>();
	private RealCoordinates position = new RealCoordinates();
	private RealCoordinates rotDimension = new RealCoordinates();
	private boolean cascade;
	private String rotation = "normal";
	private boolean automaticResolutionDetection;
	private String resolutionSettingsUuid;
	private String sdiRes = SdiResolution.SDI_1080i.getName();
	private String sdiDisplayMode = SdiDisplayMode.KeepAspectRatio.getName();

	/** @return the id of head <code>head</code> of the card in slot <code>slot</code> */
	public static int getHeadID(int slot, int head) {
		return slot * 100 + head;
	}

	/** @return the head id of the first layer */
	public int getHeadID() {
		return getLayerHead(0).getHeadId().intValue();
	}

	/** @return the display's id, its logical id */
	public int getId() {
		return logicalID;
	}

	/** @return the frame of the first layer */
	public String getFrameName() {
		return getLayerHead(0).getFrameName();
	}

	public int getLogicalID() {
		return logicalID;
	}

	public void setLogicalID(int logicalID) {
		this.logicalID = logicalID;
	}

	public List<LayerHead> listLayerHeads() {
		return getLayerHeads();
	}

	public LayerHead getLayerHead(int layer) {
		return getLayerHeads().get(layer);
	}

	/** @return the layers, each knowing this display (also when they were read or added later) */
	public List<LayerHead> getLayerHeads() {
		for (LayerHead layerHead : layerHeads) {
			layerHead.headBean = this;
		}
		return layerHeads;
	}

	public void setLayerHeads(List<LayerHead> layerHeads) {
		this.layerHeads = layerHeads;
	}

	public RealCoordinates getPosition() {
		return position;
	}

	public void setPosition(RealCoordinates position) {
		this.position = position;
	}

	/** @return width and height as seen in the room, that is after rotation */
	public RealCoordinates getRotDimension() {
		return rotDimension;
	}

	public void setRotDimension(RealCoordinates rotDimension) {
		this.rotDimension = rotDimension;
	}

	public boolean isCascade() {
		return cascade;
	}

	public void setCascade(boolean cascade) {
		this.cascade = cascade;
	}

	/** @return "normal", "90 degree clockwise" or "90 degree counterclockwise" */
	public String getRotation() {
		return rotation;
	}

	public void setRotation(String rotation) {
		this.rotation = rotation;
	}

	public boolean isRotated() {
		return !"normal".equals(rotation);
	}

	public boolean isAutomaticResolutionDetection() {
		return automaticResolutionDetection;
	}

	public void setAutomaticResolutionDetection(boolean automaticResolutionDetection) {
		this.automaticResolutionDetection = automaticResolutionDetection;
	}

	public String getResolutionSettingsUuid() {
		return resolutionSettingsUuid;
	}

	public void setResolutionSettingsUuid(String resolutionSettingsUuid) {
		this.resolutionSettingsUuid = resolutionSettingsUuid;
	}

	/** @return a {@link SdiResolution} name */
	public String getSdiRes() {
		return sdiRes;
	}

	public void setSdiRes(String sdiRes) {
		this.sdiRes = sdiRes;
	}

	/** @return a {@link SdiDisplayMode} name */
	public String getSdiDisplayMode() {
		return sdiDisplayMode;
	}

	public void setSdiDisplayMode(String sdiDisplayMode) {
		this.sdiDisplayMode = sdiDisplayMode;
	}
}
