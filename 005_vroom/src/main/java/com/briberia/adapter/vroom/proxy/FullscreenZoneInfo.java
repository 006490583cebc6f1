package com.briberia.adapter.vroom.proxy;

import com.briberia.icontrol.web.util.scaling.ScalerManager;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.room.FullscreenZoneBean;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Stores relevant information about a <code>FullscreenZone</code> in order to
 * be properly used by the <code>HeadProxy</code>. In other words, this class
 * contains the original zone UUID, the bounds relative to the head and the
 * <code>NonOverlappingException</code> exception class.
 * 
 */
public class FullscreenZoneInfo implements Serializable {

    private final String zoneUUID;
    private final Rectangle zoneBounds;

    /**
     * <code>FullscreenZoneInfo</code> can throw this exception on
     * construction whenever the <code>FullscreenZone</code> does NOT overlap
     * the specified head.
     */
    public class NonOverlappingException extends Exception implements Serializable {

        /**
         * Default constructor. Calls super().
         */
        public NonOverlappingException() {
            super();
        }

        /**
         * Constructor. Calls super(String)
         * 
         * @param aMessage an help message passed to super(String)
         */
        public NonOverlappingException(String aMessage) {
            super(aMessage);
        }

        /**
         * Constructor. Calls super(Throwable)
         * 
         * @param aCause a <code>Throwable</code> passed to super(Throwable)
         */
        public NonOverlappingException(Throwable aCause) {
            super(aCause);
        }

        /**
         * Constructor. Calls super(String, Throwable)
         * 
         * @param aMessage an help message passed to super(String, Throwable)
         * @param aCause a <code>Throwable</code> passed to super(String, Throwable)
         */
        public NonOverlappingException(String aMessage, Throwable aCause) {
            super(aMessage, aCause);
        }
    }

    /**
     * Constructor.
     * 
     * @param zoneUUID the <code>FullscreenZone</code>'s UUID.
     * @param zoneBounds the zone's bounds relative to the head.
     */
    public FullscreenZoneInfo(final String zoneUUID, final Rectangle zoneBounds) {
        this.zoneUUID = zoneUUID;
        this.zoneBounds = zoneBounds;
    }

    /**
     * Overloaded constructor.
     * 
     * @param fsZone a <code>FullscreenZoneBean</code> from the application's data model.
     * @param head a <code>HeadBean</code> from the application's data model.
     * @param headInfo a <code>HeadInfo</code> which provides additionnal informations.
     * @throws NonOverlappingException is thrown when the head and the
     *             <code>FullscreenZone</code> don't overlap.
     */
    public FullscreenZoneInfo(final FullscreenZoneBean fsZone, final HeadBean head, final HeadInfo headInfo) throws NonOverlappingException {
        assert fsZone != null : "FullscreenZoneBean cannot be null!";
        assert head != null : "HeadBean cannot be null!";
        this.zoneUUID = fsZone.getUUID();
        final Rectangle fsBound = new Rectangle(fsZone.getPosition().getX(), fsZone.getPosition().getY(), fsZone.getDimension().getX(), fsZone
                .getDimension().getY());
        final Rectangle headBound = new Rectangle(head.getPosition().getX(), head.getPosition().getY(), head.getRotDimension().getX(), head
                .getRotDimension().getY());

        if (!fsBound.intersects(headBound)) {
            throw new NonOverlappingException("The Head and the FullscreenZone doesn't overlap.");
        }

        final int nbPxWidth = ScalerManager.getProvider().getNormalized(
                (int) headInfo.getBounds().getWidth());
        final int nbPxHeight = ScalerManager.getProvider().getNormalized(
                (int) headInfo.getBounds().getHeight());

        // Workout the mm to pixels ratio
        final double mmToPx_x_ratio = (double) headBound.width/ (double) nbPxWidth;
        final double mmToPx_y_ratio = (double) headBound.height/ (double) nbPxHeight;

        // Workout the bound relatively to the position of the head.
        final int x = (int) ((fsBound.x - headBound.x) / mmToPx_x_ratio);
        final int y = (int) ((fsBound.y - headBound.y) / mmToPx_y_ratio);
        final int w = (int) (fsBound.width / mmToPx_x_ratio);
        final int h = (int) (fsBound.height / mmToPx_y_ratio);

        this.zoneBounds = new Rectangle(x, y, w, h);
    }

    /**
     * Returns the zone's bounds relative to the head.
     * 
     * @return zoneBounds
     */
    public Rectangle getZoneBounds() {
        return zoneBounds;
    }

    /**
     * Returns the UUID of the zone switched full screen to
     * 
     * @return zoneUUID
     */
    public String getZoneUUID() {
        return this.zoneUUID;
    }

}
