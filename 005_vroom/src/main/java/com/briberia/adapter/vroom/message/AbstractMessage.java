package com.briberia.adapter.vroom.message;

import java.io.Serializable;

/**
 * A {@link Message} implementation using delegation via a source {@link Serializable}.
 */
public abstract class AbstractMessage implements Message {

    private Serializable source;

    /**
     * Creates a new {@link AbstractMessage}.
     *
     * @param source the source of this message
     */
    public AbstractMessage(Serializable source) {
        this.source = source;
    }

    public Serializable getSource() {
        return source;
    }

}
