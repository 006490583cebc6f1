package com.briberia.monako.data.bean;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import com.briberia.commons.lang.NativeInfo;

/**
 * Gives the bean URI encoder. The scheme of a type is <code>briberia.monako.data.</code> and the
 * type name in lower case, <code>_</code> written <code>-</code> (a scheme admits no
 * <code>_</code>), for example <code>briberia.monako.data.channel</code>.
 */
public final class BeanURIEncoderManager {

	static final String SCHEME_PREFIX = "briberia.monako.data.";

	private static final BeanURIEncoder ENCODER = new BeanURIEncoder() {

		public String getScheme(BeanClassEnum<?> type) {
			return SCHEME_PREFIX + type.getName().toLowerCase(Locale.ENGLISH).replace('_', '-');
		}

		public URI getBeanURI(BeanClassEnum<?> type, String name) throws BeanURIEncoderException {
			try {
				return new URI(getScheme(type), NativeInfo.getFrameName(), "/" + name, null);
			} catch (URISyntaxException e) {
				throw new BeanURIEncoderException("Cannot encode " + type + " " + name, e);
			}
		}
	};

	private BeanURIEncoderManager() {
	}

	public static BeanURIEncoder getURIEncoder() {
		return ENCODER;
	}
}
