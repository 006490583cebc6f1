package com.briberia.icontrol.gsm.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * The plain descriptor. Without a name the URI is the friendly name.
 */
public class AlarmDescriptorImpl implements AlarmDescriptor {

	private static final long serialVersionUID = 1L;

	private final URI uri;
	private final Map<String, String> friendlyNames = new HashMap<String, String>();
	private final String[] path;
	private final String deviceClass;
	private final URI deviceURI;
	private final int type;
	private String sortKey;
	private String[] sortPath;

	public AlarmDescriptorImpl(URI uri) {
		this(uri, null, null, null, null, 0);
	}

	public AlarmDescriptorImpl(String uri) throws URISyntaxException {
		this(new URI(uri));
	}

	public AlarmDescriptorImpl(URI uri, String name, String[] path, String deviceClass, URI deviceURI) {
		this(uri, name, path, deviceClass, deviceURI, 0);
	}

	public AlarmDescriptorImpl(URI uri, String name, String[] path, String deviceClass, URI deviceURI, int type) {
		this.uri = uri;
		this.path = path;
		this.deviceClass = deviceClass;
		this.deviceURI = deviceURI;
		this.type = type;
		if (name != null) {
			friendlyNames.put("", name);
		}
	}

	public URI getURI() {
		return uri;
	}

	public String getFriendlyName(String locale) {
		String name = locale == null ? null : friendlyNames.get(locale);
		if (name == null) {
			name = friendlyNames.get("");
		}
		return name != null ? name : uri.toString();
	}

	/**
	 * @param locale the locale of the name; null or "" sets the default name
	 */
	public void setFriendlyName(String locale, String name) {
		friendlyNames.put(locale == null ? "" : locale, name);
	}

	public String[] getPath() {
		return path;
	}

	public String getDeviceClass() {
		return deviceClass;
	}

	public URI getDeviceURI() {
		return deviceURI;
	}

	public int getType() {
		return type;
	}

	public String getSortKey(String locale) {
		return sortKey != null ? sortKey : getFriendlyName(locale);
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public String[] getSortPath() {
		return sortPath != null ? sortPath : path;
	}

	public void setSortPath(String[] sortPath) {
		this.sortPath = sortPath;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AlarmDescriptor && uri.equals(((AlarmDescriptor) other).getURI());
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		String name = friendlyNames.get("");
		return name == null ? uri.toString() : uri + " (" + name + ")";
	}
}
