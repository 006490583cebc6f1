/*
 * Holds one process-wide millisecond timestamp, initialised from the system clock at class load
 * and then changed only through the setter.
 */
package com.briberia.adapter.parser.dtvcc.tools;

/**
 *
 * Current timestamp
 */
public final class TimestampHolder {

    private static long currentTimeMillis = System.currentTimeMillis();

    public final static long currentTimeMillis() {
        return TimestampHolder.currentTimeMillis;
    }

    public static final void setCurrentTimeMillis(long currentTimeMillis) {
        TimestampHolder.currentTimeMillis = currentTimeMillis;
    }
}
