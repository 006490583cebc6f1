package com.briberia.adapter.vroom.server.connection;

/** interface for listeners on frame events.
 */
public interface HeadConnectionListener {
    /** called when something changed on heads */
    public void changed();
}
