package com.briberia.monako.sam;

/**
 * The model of a property probed on a card.
 */
public class StatusProperty extends Model
{
	private final boolean visible;
	private final boolean status;

	/**
	 * @param visible whether the property is shown to users.
	 * @param status whether the property is a status (raises alarms) rather than a value.
	 */
	public StatusProperty(String pathFormat, boolean visible, boolean status)
	{
		super(pathFormat);
		this.visible = visible;
		this.status = status;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public boolean isStatus()
	{
		return status;
	}
}
