package com.briberia.icontrol.gsm.common;

import java.util.Arrays;

public class AlarmFolderImpl implements AlarmFolder {

	private static final long serialVersionUID = 1L;

	private final String[] path;

	public AlarmFolderImpl(String[] path) {
		this.path = path;
	}

	public String[] getPath() {
		return path;
	}

	public String getFriendlyName(String locale) {
		return path.length == 0 ? "" : path[path.length - 1];
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AlarmFolder && Arrays.equals(path, ((AlarmFolder) other).getPath());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(path);
	}

	@Override
	public String toString() {
		return Arrays.toString(path);
	}
}
