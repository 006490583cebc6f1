package com.briberia.monako.data.bean.federation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.briberia.monako.data.bean.Bean;

/**
 * The frames that work together. One per store, under the UUID {@link #SINGLETON_UUID}.
 */
public class FederationBean extends Bean {

	private static final long serialVersionUID = 1L;

	public static final String SINGLETON_UUID = "FederationBeanSingleton";

	private List<FrameBean> frames = new ArrayList<FrameBean>();

	public FederationBean() {
		setUUID(SINGLETON_UUID);
	}

	public List<FrameBean> getFrames() {
		return frames;
	}

	public void setFrames(List<FrameBean> frames) {
		this.frames = frames;
	}

	public void addFrame(FrameBean frame) {
		frames.add(frame);
	}

	/**
	 * @return the removed frame of that name, null if there is none
	 */
	public FrameBean removeFrame(String name) {
		for (Iterator<FrameBean> i = frames.iterator(); i.hasNext();) {
			FrameBean frame = i.next();
			if (name == null ? frame.getName() == null : name.equals(frame.getName())) {
				i.remove();
				return frame;
			}
		}
		return null;
	}
}
