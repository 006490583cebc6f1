package com.briberia.monako.data.bean.room;

import java.util.ArrayList;
import java.util.List;

import com.briberia.monako.data.Room;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.store.XmlBeanCodec;

/**
 * A stored room, filed under <code>/</code>. Its layouts and fullscreen zones are filed under
 * <code>/&lt;room UUID&gt;</code>.
 */
public class RoomBean extends Bean implements Room, Cloneable {

	private static final long serialVersionUID = 1L;

	private List<HeadBean> heads = new ArrayList<HeadBean>();
	private String currentLayoutUrl;

	public List<HeadBean> getHeads() {
		return heads;
	}

	public void setHeads(List<HeadBean> heads) {
		this.heads = heads;
	}

	public String getCurrentLayoutUrl() {
		return currentLayoutUrl;
	}

	public void setCurrentLayoutUrl(String currentLayoutUrl) {
		this.currentLayoutUrl = currentLayoutUrl;
	}

	/**
	 * @return the head one of whose layers is the head <code>headId</code> of that frame, null if
	 *         none is
	 */
	public HeadBean getHeadFromAnyLayer(int headId, String frameName) {
		for (HeadBean head : heads) {
			for (HeadBean.LayerHead layer : head.listLayerHeads()) {
				if (layer.isAssigned() && layer.getHeadId().intValue() == headId && frameName.equals(layer.getFrameName())) {
					return head;
				}
			}
		}
		return null;
	}

	/** @return a deep copy */
	@Override
	public Object clone() {
		return XmlBeanCodec.copy(this);
	}
}
