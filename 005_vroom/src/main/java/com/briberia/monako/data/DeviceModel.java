package com.briberia.monako.data;

/**
 * The model of a device linked to the frame, with its version.
 */
public final class DeviceModel
{
	private final String id;
	private final short majorVersion;
	private final short minorVersion;

	private DeviceModel(String id, short majorVersion, short minorVersion)
	{
		this.id = id;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public static DeviceModel newModel(String id, short majorVersion, short minorVersion)
	{
		return new DeviceModel(id, majorVersion, minorVersion);
	}

	/**
	 * @return the model id, which is also the data group of its agent (e.g. "9000").
	 */
	public String getId()
	{
		return id;
	}

	public String toString()
	{
		return id + " " + majorVersion + "." + minorVersion;
	}
}
