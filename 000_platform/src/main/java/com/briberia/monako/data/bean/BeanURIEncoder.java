package com.briberia.monako.data.bean;

import java.net.URI;

/**
 * Names stored beans by URI: <code>&lt;scheme of the type&gt;://&lt;frame name&gt;/&lt;name&gt;</code>.
 */
public interface BeanURIEncoder {

	String getScheme(BeanClassEnum<?> type) throws BeanURIEncoderException;

	URI getBeanURI(BeanClassEnum<?> type, String name) throws BeanURIEncoderException;
}
