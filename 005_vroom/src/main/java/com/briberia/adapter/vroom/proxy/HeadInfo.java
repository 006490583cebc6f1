package com.briberia.adapter.vroom.proxy;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.ui.TransparencyHelper;
import com.briberia.monako.data.bean.head.HeadBean;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class representing a Head that is responsible for painting its Media Source
 * (Slots) on a display. Each head has a number which represents the index in
 * the bank of heads driven by the same executive.
 * 
 */
public class HeadInfo implements Serializable {
    // vars ------------------------------------------------------------------
    private static final Log log = LogFactory.getLog(HeadInfo.class);

    private static final long serialVersionUID = -356348223483719582L;

    /**
     * The headNumber specifies the position of this head in the bank of heads
     * responsible for painting a slot. In other words, it is the relative
     * number of this head to the other heads painting the same slot. This
     * number is unique for every head in a slot.
     */
    private final int headNumber;

    /**
     * The slotNumner is the ID of the slot painted by this head. This number is
     * unique for every slot in a same executive.
     */
    private final int slotNumber;

    /**
     * The head ID is a unique identifier correlated with the head and slot
     * numbers.
     */
    private final int headID;

    /**
     * The head's bounds offset by the position of its screen.
     */
    private Rectangle bounds;
	private Rectangle localBounds;

    /**
     * A point which will be useful when trying to transform mouse coordinates
     * relatively to the wall.
     */
    private Point hidePoint;

    /**
     * The name of the display device which represents the head in the local OS.
     */
    private final String displayName;
    
    /**
     * Get if the headwall use an extended desktop configuration.
     * Used to determine how to get the HeadWall virtual bounds for the management of locatables. 
     */
    private static final Boolean EXTENDED_DESKTOP_CONFIGURATION = Boolean.getBoolean("com.briberia.adapter.vroom.proxy.HeadInfo.extendedDesktop");
    
    /**
     * Pattern used to parse the position String returned by the display screen bounds java process.
     */
    private static final Pattern SCREEN_POSITION_PATTERN = Pattern.compile("\\[\\s*x=(\\d*)\\s*,\\s*y=(\\d*)\\s*\\]");
    
    // constructors ----------------------------------------------------------

    /**
     * Default constructor.
     * 
     * @param params
     *            a map of key/value pairs passed by the kaleidoscope.
     */
    public HeadInfo(final Map<String, String> params) {

        final String headNumberString = params.get("com.briberia.executive.headnumber");
        final String slotNumberString = System.getProperty("com.briberia.executive.slotnumber");
        this.displayName = params.get("com.briberia.kaleidowall.display."
                + (NativeInfo.isLinux() ? "linux" : "windows"));

        assert headNumberString != null;
        assert slotNumberString != null;
        assert displayName != null;

        this.headNumber = Integer.parseInt(headNumberString);
        this.slotNumber = Integer.parseInt(slotNumberString);
        headID = HeadBean.getHeadID(slotNumber, headNumber);

    }

    // public methods --------------------------------------------------------

    /**
     * Returns the bounds of this head offset by the position of the display
     * to which this head is bound.
     * 
     * @return the head's rectangular bound.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    public Rectangle getBoundsInScreen() {
		return localBounds;
	}

    /**
     * Set a new bounds for this head.
     * 
     * @param bounds the new bounds.
     */
    public void setBounds(final Rectangle bounds) {
    	this.localBounds = bounds;
        this.bounds = getVirtualBounds(bounds);
    }
    
    private Rectangle getVirtualBounds(Rectangle bounds) {
    	
		Point screenPosition;
		 
        // Returns the position of the associtated screen if necessary
        if (!EXTENDED_DESKTOP_CONFIGURATION) {
	        Rectangle graphicsConfigurationBounds = getGraphicsConfiguration().getBounds();
	        screenPosition = graphicsConfigurationBounds.getLocation();
        }
        else{
	        try {
	        	// We create the command use to get the device related information
		         List<String> cmd = new ArrayList<String>();
		         cmd.add("java");
		         cmd.add("-cp");
		         cmd.add(System.getProperty("java.class.path"));
		         cmd.add(HeadInfo.class.getCanonicalName());
		         
		         // This is the first arg used by the main() method of this class
		         cmd.add(displayName);
		         
		         // Call the command and parse the result
		         log.debug("getVirtualBounds - Retrieve the screen position by calling the command: "+cmd);
	        	 Process proc=Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
	             BufferedReader reader=new BufferedReader(new InputStreamReader(proc.getInputStream()));
	             String line=reader.readLine();
	             
	             log.debug("getVirtualBounds - External process returned position : "+line);
	             
	             Matcher m = SCREEN_POSITION_PATTERN.matcher(line);
	             if(m.matches() && m.groupCount() == 2){
	            	 String xPos=m.group(1);
	            	 String yPos=m.group(2);
	            	 
	            	 screenPosition = new Point(Integer.parseInt(xPos), Integer.parseInt(yPos));
	             }
	             else{
	            	 throw new Exception("Process Returned string ["+line+"] does not match our pattern!");
	             }
	         }
	        // Catches any failure, e.g. when the graphics environment does not support the screen display name.
	         catch(Exception e){
	        	 log.warn("getVirtualBounds - Could not get the virtual bounds from the external process. Fallback to the GraphicsConfiguration Java method. The bounds may be incorrect." );
	        	 log.debug(e);
	        	 Rectangle graphicsConfigurationBounds = getGraphicsConfiguration().getBounds();
	 	        screenPosition = graphicsConfigurationBounds.getLocation();
	         }
        }

        // We used this position to offset the locatables bounds
        Rectangle virtualBound = new Rectangle(screenPosition.x + bounds.x, 
        							 screenPosition.y + bounds.y,
        							 bounds.width, bounds.height);
        
        log.debug("getVirtualBounds - Virtual Bounds for display ["+displayName+"] is "+virtualBound);
        
        return virtualBound;
	}

	/**
     * Returns a point for hiding the mouse on this head.
     * 
     * @return the point used to hide VRoom's mouse
     */
    public Point getHidePoint() {
        return hidePoint;
    }

    /**
     * Sets a point in this head to hide VRoom's exceptional mouse.
     * 
     * @param hidePoint a point on the head's rectangle in which we draw every mouses.
     */
    public void setHidePoint(Point hidePoint) {
        this.hidePoint = hidePoint;
    }

    /**
     * Returns the Display's name to which this head belongs. This name is
     * platform-specific.
     * 
     * @return the name of the display to which this head is bound.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the head ID of this head. This ID correlates the slot number with
     * the head number.
     * 
     * @return the Head ID correlated with the slot number and the head number.
     */
    public int getHeadID() {
        return headID;
    }

    /**
     * Returns the number of this head in the slot.
     * 
     * @return the position in the bank of heads showing a slot. This number is
     *         used as a secondary index for heads on the same executive.
     */
    public int getHeadNumber() {
        return headNumber;
    }

    /**
     * Returns the slot number of the slot shown by this head.
     * 
     * @return the ID of the slot painted by this head.
     */
    public int getSlotNumber() {
        return slotNumber;
    }

    /**
     * Provides the graphics configuration used by the screen represented by
     * this head.
     * 
     * @return the representing graphic configuration.
     */
    public GraphicsConfiguration getGraphicsConfiguration() {
        return getScreenDevice(this.displayName);
    }

    /**
     * Provides a direct access to the graphic device where this head is
     * located.
     * 
     * @return the screen device.
     */
    public GraphicsDevice getGraphicsDevice() {
        return getGraphicsConfiguration().getDevice();
    }

    /**
     * Finds the screen device with the given ID.
     * 
     * @param deviceID the ID string of the screen device
     * @return its compatible graphics configuration, or null if no device matches
     */
    private static GraphicsConfiguration getScreenDevice(String deviceID) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gds = ge.getScreenDevices();
        for (GraphicsDevice gd : gds) {
            if (gd.getIDstring().equals(deviceID))
                return TransparencyHelper.getCompatibleGraphicsConfiguration(gd);
        }
        return null;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String msg = "Head " + headID + " (slot " + slotNumber + ", head "
                + headNumber + ") on display " + displayName + " have bounds ["
                + bounds + "] and hidePoint [" + hidePoint + "]";
        return msg;
    }

    /**
     * Method used to retrieve the screen real position in an class path.
     * 
     * @param args
     *            [0] is the name of the screen device.
     */
    public static void main(String[] args) {
        GraphicsConfiguration gc = HeadInfo.getScreenDevice(args[0]);
        Rectangle screenBounds = gc.getBounds();

        System.out.println("[ x=" + screenBounds.x + ", y=" + screenBounds.y
                + " ]");
    }
}
