package com.briberia.monako.data.bean.channel;

import java.util.ArrayList;
import java.util.List;

import com.briberia.monako.data.bean.Bean;

/**
 * A video channel that monitors can show, with its value at each level.
 */
public class ChannelBean extends Bean {

	private static final long serialVersionUID = 1L;

	private List<ChannelItemBean> channelItems = new ArrayList<ChannelItemBean>();

	public List<ChannelItemBean> getChannelItems() {
		return channelItems;
	}

	public void setChannelItems(List<ChannelItemBean> channelItems) {
		this.channelItems = channelItems;
	}

	/** @return the item of that level, null if the channel has none */
	public ChannelItemBean getChannelItem(String levelId) {
		for (ChannelItemBean item : channelItems) {
			if (levelId.equals(item.getLevelId())) {
				return item;
			}
		}
		return null;
	}
}
