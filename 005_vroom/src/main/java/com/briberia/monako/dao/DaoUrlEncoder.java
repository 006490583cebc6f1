package com.briberia.monako.dao;

import java.net.MalformedURLException;
import java.net.URL;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.data.bean.BeanClassEnum;

/**
 * Names a stored bean by URL, as rooms and layouts are handed to the heads:
 * <code>http://&lt;frame IP&gt;/store/&lt;TYPE&gt;/&lt;UUID&gt;</code>.
 */
public final class DaoUrlEncoder {

	private static final DaoUrlEncoder INSTANCE = new DaoUrlEncoder();

	private DaoUrlEncoder() {
	}

	public static DaoUrlEncoder getInstance() {
		return INSTANCE;
	}

	public URL encodeBeanUrl(BeanClassEnum<?> type, String uuid) throws MalformedURLException {
		return new URL("http", NativeInfo.getFrameIPAddress(), "/store/" + type.getName() + "/" + uuid);
	}

	/** @return the UUID, the last element of the URL's path */
	public String decodeUuid(URL url) {
		String path = url.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
