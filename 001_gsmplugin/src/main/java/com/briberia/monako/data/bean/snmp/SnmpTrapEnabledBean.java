package com.briberia.monako.data.bean.snmp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.bean.Bean;

/**
 * Whether the alarm of a URI is logged when it sends traps. The bean's UUID is the URI itself,
 * URL-encoded (UTF-8), so a deleted bean's URI is still known from its UUID.
 */
public class SnmpTrapEnabledBean extends Bean {

	private static final long serialVersionUID = 1L;

	private boolean logEnabled;

	public static String convertUuidToUri(String uuid) {
		try {
			return URLDecoder.decode(uuid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public URINode getUri() {
		return URITreeNode.create(convertUuidToUri(getUUID()));
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}
}
