package com.briberia.monako.sam;

import com.briberia.monako.sam.util.PathFormat;

/**
 * An element of the equipment model, with the format of its display path. A path starting with
 * "/" is absolute; any other is appended to its parent's path. The format may hold {n} arguments,
 * filled in by {@link PathFormat}.
 */
public class Model
{
	private final String pathFormat;

	public Model(String pathFormat)
	{
		this.pathFormat = pathFormat;
	}

	/**
	 * @return the path format with the current {@link PathFormat} arguments applied.
	 */
	public String getPath()
	{
		return PathFormat.getInstance().format(pathFormat);
	}
}
