package com.briberia.adapter.vroom.message;

/**
 * Represent a message to toggle an &lt;icwimage&gt; aspect ratio
 *
 */
public class ToggleAspectRatio extends AbstractMessage {

	private final String widgetName;
	
	public ToggleAspectRatio(String widgetName){
		super(null);
		this.widgetName=widgetName;
	}

	/**
	 * Returns the name of the widget to change aspect ratio. 
	 */
	public String getWidgetName() {
		return widgetName;
	} 
		
}
