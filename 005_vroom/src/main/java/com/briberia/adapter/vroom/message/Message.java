package com.briberia.adapter.vroom.message;

import java.io.Serializable;

/**
 * Interface for messages that wrap a source object.
 * A Message is meant to wrap some data for a receiver with an ability to know the source.
 */
public interface Message extends Serializable {

    /**
     * Returns this Message source object.
     *
     * @return the source of this message
     */
    Serializable getSource();
}
