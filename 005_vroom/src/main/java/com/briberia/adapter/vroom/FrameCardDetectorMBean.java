package com.briberia.adapter.vroom;

import org.apache.commons.lang.ClassUtils;

/**
 * Management view of FrameCardDetector's card state, indexed by hard slot ID.
 */
public interface FrameCardDetectorMBean {

    /**
     * The interface's package becomes the JMX domain:
     * "com.briberia.adapter.vroom:name=FrameCardDetector".
     */
    public static final String MBEAN_NAME = ClassUtils
        .getPackageName(FrameCardDetectorMBean.class)
            + ":name=FrameCardDetector";

    /**
     * Returns true if card is present in a given slot.
     */
    public boolean isCardPresent(int slot);

    /**
     * Returns the firmware version for the card in the given slot or -1 if no
     * card is present.
     */
    public int getFirmwareVersion(int slot);

    /**
     * Returns the safe mode version for the card in the given slot or -1 if no
     * card is present.
     */
    public int getSafemodeVersion(int slot);

    /**
     * Returns true if card in given slot runs safemode.
     */
    public boolean isSafemodeRunning(int slot);

    /**
     * Returns the card ID for the card in the given slot.
     */
    public String getCardId(int slot);
}
