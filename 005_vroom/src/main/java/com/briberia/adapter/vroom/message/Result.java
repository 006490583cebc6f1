package com.briberia.adapter.vroom.message;

import java.io.Serializable;

/**
 * Simple POJO wrapping a head ID and the associated frame name
 */
public class Result implements Serializable {

    private int sourceHeadId;
    private String sourceFrameName;

    /**
     * Returns the ID of the source head.
     *
     * @return the head ID
     */
    public int getSourceHeadId() {
        return sourceHeadId;
    }

    /**
     * Sets the ID of the source head.
     *
     * @param headId the head ID
     */
    public void setSourceHeadId(int headId) {
        this.sourceHeadId = headId;
    }

    /**
     * Returns the name of the source frame.
     *
     * @return the frame name
     */
    public String getSourceFrameName() {
        return sourceFrameName;
    }

    /**
     * Sets the name of the source frame to the given string.
     *
     * @param sourceFrameName the frame name
     */
    public void setSourceFrameName(String sourceFrameName) {
        this.sourceFrameName = sourceFrameName;
    }

}
