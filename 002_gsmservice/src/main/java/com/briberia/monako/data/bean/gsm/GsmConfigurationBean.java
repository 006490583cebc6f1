package com.briberia.monako.data.bean.gsm;

import java.util.ArrayList;
import java.util.List;

import com.briberia.monako.data.bean.Bean;

/**
 * The alarm server's settings. One per store, under the UUID {@link #SINGLETON_UUID}.
 */
public class GsmConfigurationBean extends Bean {

	private static final long serialVersionUID = 1L;

	public static final String SINGLETON_UUID = "GsmConfigurationBeanSingleton";

	/** Addresses of further alarm servers to aggregate, besides the frames of the federation. */
	private List<String> additionalGsmToAggregate = new ArrayList<String>();

	public GsmConfigurationBean() {
		setUUID(SINGLETON_UUID);
	}

	public List<String> getAdditionalGsmToAggregate() {
		return additionalGsmToAggregate;
	}

	public void setAdditionalGsmToAggregate(List<String> additionalGsmToAggregate) {
		this.additionalGsmToAggregate = additionalGsmToAggregate;
	}
}
