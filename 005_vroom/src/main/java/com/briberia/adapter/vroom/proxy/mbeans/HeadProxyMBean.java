package com.briberia.adapter.vroom.proxy.mbeans;

import com.briberia.adapter.vroom.proxy.HeadApplication;
import com.briberia.adapter.vroom.proxy.HeadInfo;
import com.briberia.commons.generic.Coordinates;
import com.briberia.commons.management.Pokable;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.room.RoomBean;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.lang.ClassUtils;

/**
 * <p>
 * Interface for the HeadProxy MBean which publishes the methods
 *  declared in the class {@link HeadApplication}
 * along with other specific methods.
 * </p>
 *<pre>
 *   <u>Events</u>:
 *     javax.management.Notification
 *   <u>Attributes</u>:
 *     None
 *   <u>Operations</u>:
 *     <b>Coordinates getPosition(int context)</b>
 *       Gets the X & Y position of an element (event the mouse) of the head.<br>
 *       The <i>context</i> is the identifier of the element or an event ID.<br>
 *     <b>int getLastUserHash()</b>
 *       Gets the user hash of the last connected client.<br>
 *     <b>HeadInfo getHeadInfo()</b>    
 *       Gets the head informations corresponding to the X11 session.<br>  
 *     <b>void setMousePosition(Coordinates newpos)</b>    
 *       Notifies that clients have changed the position of the X11 mouse pointer.<br>  
 *     <b>void setMousePosition(Coordinates newpos, int ID)</b>    
 *       Notifies that a client has changed the position of the X11 mouse pointer.<br>  
 *     <b>void mousePress(int buttons)</b>    
 *       Simulates mouse button press (using a bitmask flag).<br>  
 *     <b>void mouseRelease(int buttons)</b>    
 *       Simulates mouse button release (using a bitmask flag).<br>  
 *     <b>void processKeyEvent(int Key, byte modifier)</b>    
 *       Processes a raw AWT Key Event from Vroom interface keyboard
 *       Key is the AWT Key Code and modifier is the bit mask of keys
 *       that are kept hit (Shift, Ctrl,...). <a target='_javadoc' href='http://java.sun.com/j2se/1.3/docs/api/java/awt/event/KeyEvent.html'>Java Key Event API</a><br> 
 *     <b>void processCharEvent(char Char)</b>    
 *       Processes a raw AWT Key Event from Vroom interface keyboard
 *       character is a character that explicitly needs to be tiped
 *       <a target='_javadoc' href='http://java.sun.com/j2se/1.3/docs/api/java/awt/event/KeyEvent.html'>Java Key Event API</a><br> 
 *     <b>boolean setVideoBorderColor(String type, Color borderColor)</b>    
 *       Changes the border color (red green and blue components) of a video player.<br>
 *       The return value is &quot;true&quot; if the videoplayer exists
 *     <b>void toggleFullScreen(int screen)</b>    
 *       Toggles full-screen mode on a screen.<br>
 *     <b>void triggerSourceSelection(int screen)</b>    
 *       Triggers source selection on a given screen.
 *     <b>String getSystemPropertiesReport()</b>    
 *       Reports the Java system properties of the head.
 *     <b>void resetJmxConnection()</b>    
 *       Resets the JMX connection.
 *     <b>int test()</b>    
 *       For testing purpose only, no sanity checks
 *     <b>void showAlertMessage(String message)</b>
 *       Shows an alert message.
 *     <b>void dumpScreenCapture(String dirName)</b>
 *       Dumps a screen capture into the given directory.
 *     <b>void dumpScreenCapture(String dirName, Rectangle area)</b>
 *       Dumps a capture of the given screen area into the given directory.
 *     <b>void dumpScreenCapture(String dirName, String name)</b>
 *       Dumps a screen capture into the given directory.
 *     <b>void dumpScreenCapture(String dirName, String name, Rectangle area)</b>
 *       Dumps a capture of the given screen area into the given directory.
 *          
 *</pre>
 * @see HeadApplication
 * @see javax.management.Notification
 */
public interface HeadProxyMBean extends HeadApplication, Pokable {
	/** Name of the MBean which will be published in the local JMX server */
	public static final String MBEAN_NAME = ClassUtils.getPackageName(HeadProxyMBean.class)+":name=HeadProxy";
	
	public HeadInfo getHeadInfo();
	public RoomBean getRoomBean();
	public HeadBean getHeadBean();

	/**
	 * With ID the move comes from one client; without it, from clients in general.
	 */
	public void setMousePosition(Coordinates newposition, int ID);
	public void setMousePosition(Coordinates newposition);
	/**
	 * buttons is a bit mask, so several buttons can be pressed or released in one call.
	 */
	public void mousePress(int buttons);
	public void mouseRelease(int buttons);
	/**
	 * context is either an element identifier or an event ID, and the mouse can be queried this
	 * way too.
	 */
	public Coordinates getPosition(int context);
	public int getLastUserHash();

	/**
	 * Key is an AWT key code and modifier a bit mask of held keys such as Shift or Ctrl.
	 */
	public void processKeyEvent(int Key, byte modifier);
	/**
	 * For a character that must be typed as such rather than sent as a key code.
	 */
	public void processCharEvent(char Char);
	
	public void hidePopup(int popup_index);

	/**
	 * Safely stops the rendering of the head and propagates
	 * the shutdown to all connected clients.
	 */
	public void shutdownHead();

	/**
	 * 
	 * @param hollowmanConnectorId
	 * @param newSourceId
	 * @return true if the operation succeeded
	 */
	public boolean assignChannel(String hollowmanConnectorId, String newSourceId) throws URISyntaxException;
	
	/**
	 * Returns false when no video player exists for borderType.
	 */
	public boolean setVideoBorderColor(String borderType, Color borderColor);
	
	/**
	 * Both screen operations take a screen index on this head.
	 */
	public void toggleFullScreen(int screenIndex);
	
	public void triggerSourceSelection(int screenIndex);
	
	public String getSystemPropertiesReport();

	public void resetJmxConnection();
	
	/**
	 * For testing purpose only, no sanity checks
	 */
	public int test();

	public void showAlertMessage(String message);
	
	/**
	 * Of the four overloads, those taking a Rectangle capture only that area. The two with
	 * detectName also choose the name of the capture.
	 */
	public void dumpScreenCapture(String dirName, String detectName) throws IOException, AWTException;
	public void dumpScreenCapture(String dirName, String detectName, Rectangle captureArea) throws IOException, AWTException;
	public void dumpScreenCapture(String name) throws IOException, AWTException;
	public void dumpScreenCapture(String name, Rectangle captureArea) throws IOException, AWTException;
}
