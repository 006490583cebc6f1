package com.briberia.monako.data;

import java.util.List;

import com.briberia.monako.data.bean.head.HeadBean;

/**
 * A video-wall room: its heads and the layout shown in it.
 */
public interface Room {

	String getUUID();

	String getFriendlyName();

	List<HeadBean> getHeads();

	/** @return the URL of the layout shown, null for none */
	String getCurrentLayoutUrl();

	void setCurrentLayoutUrl(String url);
}
