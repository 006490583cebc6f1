package com.briberia.adapter.vroom.proxy;

import com.briberia.adapter.vroom.message.Message;
import com.briberia.adapter.vroom.message.Result;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Declares the head proxy's methods. Those are the methods called by consumers
 * of the head's proxy.
 * 
 */
public interface HeadApplication {

    /**
     * Toggle Safe Area of the driven head
     */
    void toggleSafeArea();

    /**
     * Sets the headwall in full screen mode and displays the full screen zone
     * of the specified slotId and headId.
     * 
     * @param headId the ID of the head.
     * @param slotId the ID of the slot which paints the source.
     * @param zoneId the ID of the full screen zone which displays the source.
     */
    void toggleFullScreen(int headId, int slotId, int zoneId);

    /**
     * Trigger the toggling of the headwall aspect ratio.
     */
    void toggleAspectRatio();

    /**
     * Trigger the toggling of an &lt;icwimage&gt; aspect ratio given its name
     */
    void toggleAspectRatio(String widgetName);

    /**
     * Trigger the toggling of the underscan parameter.
     */
    void toggleUnderScan();

    /**
     * Triggers the source selection for the specified head and source.
     * 
     * @param headId the ID of the head.
     * @param sourceId the ID of the source.
     */
    void triggerSourceSelection(int headId, int sourceId);

    /**
     * Triggers the source selection for Audio Monitoring.
     * 
     * @return generated channel uri assigned to Audio Monitoring for receiving
     *         the selected audio source
     */
    String triggerAudioMonitoringSourceSelection();

    /**
     * Loads the named layout on the associated wall's head
     * 
     * @param layoutName the name of the layout
     */
    void loadHeadLayout(String layoutName);

    /**
     * Saves the associated wall's head layout on the named layout
     * 
     * @param layoutName the name of the layout
     */
    void saveLayout(String layoutName);

    /**
     * Triggers the selection of a layout to be loaded
     */
    void triggerLoadLayoutSelection();

    /**
     * Triggers the selection of a layout name to be saved
     */
    void triggerSaveLayoutSelection();

    /**
     * Assigns a channel identified by it channeId to a channelUri
     * 
     * @param channelId the unique channel ID
     * @param channelUri the channel URI
     */
    boolean assignChannel(String channelId, String channelUri)
                                                              throws URISyntaxException;

    /**
     * Get the Channel URI associated to the specified channelId.
     * 
     * @param channelId a String value representing the unique channel ID
     *            reference.
     * @return a String value representing the Channel URI.
     */
    String getChannelUri(String channelId);

    /**
     * Set the room url,
     * 
     * @param roomUrl the room url
     */
    void setRoom(URL roomUrl);

    /**
     * Notifies the head proxy implementation that the specified zone is going
     * to be displayed full screen.
     * 
     * @param zoneInfo
     *            the fullscreenZone
     * @param sourceUrl
     *            the url of the source that need to be pushed to the FullscreenZone
     * @param sourceUri
     *            the corresponding uri
     */
    void showFullscreen(FullscreenZoneInfo zoneInfo, URL sourceUrl, URI sourceUri);

    /**
     * Notifies the head proxy implementation that the specified zone is going
     * to be hidden.
     * 
     * @param zoneUUID the UUID of the zone that we don't want to appear full screen anymore.
     */
    public void hideFullscreen(final String zoneUUID);

    public void hideDashBoard();

    /**
     * Handles the specified {@link Message}.
     *
     * @param message the message to handle
     */
    Result handleMessage(Message message);

    /**
     * Unlatches the status for this head.
     */
    void unlatchStatus();
}
