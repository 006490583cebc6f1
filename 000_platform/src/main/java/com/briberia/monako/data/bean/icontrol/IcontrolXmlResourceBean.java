package com.briberia.monako.data.bean.icontrol;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.StringHolder;

/**
 * An XML document of the alarm server, filed under its collection path with its id as friendly
 * name.
 */
public class IcontrolXmlResourceBean extends Bean {

	private static final long serialVersionUID = 1L;

	private StringHolder xmlResourceContent;

	public StringHolder getXmlResourceContent() {
		return xmlResourceContent;
	}

	public void setXmlResourceContent(StringHolder xmlResourceContent) {
		this.xmlResourceContent = xmlResourceContent;
	}
}
