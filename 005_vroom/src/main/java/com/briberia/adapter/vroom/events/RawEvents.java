package com.briberia.adapter.vroom.events;

/**
 *  This interface provides the mapping for the bytes mapping
 *  of the various messages that can be send to VRoom Remote Events Listener
 */
public interface RawEvents {
    public static final byte COMMAND_ABS_MOUSE_POSITION_UPDATE = 0x03;
    public static final int ABS_MOUSE_X_OFFSET = 1;
    public static final int ABS_MOUSE_Y_OFFSET = ABS_MOUSE_X_OFFSET + Short.SIZE/Byte.SIZE;
    public static final int ABS_MOUSE_BUTTONS_OFFSET = ABS_MOUSE_Y_OFFSET + Short.SIZE/Byte.SIZE;

    public static final byte COMMAND_CHAR_EVENT = 0x04;
    public static final int COMMAND_CHAR_OFFSET = 1;

    public static final byte COMMAND_KEY_EVENT = 0x05;
    public static final int COMMAND_KEY_OFFSET = 1;
    public static final int COMMAND_KEY_MODIFIER_OFFSET = COMMAND_KEY_OFFSET + Short.SIZE/Byte.SIZE;
    
    public static final int USER_HASH_OFFSET = 6;
    
    public static final int EVENTS_PORT = 13005;
    
    public static final int LARGEST_COMMAND_SIZE = 100;
    public static final int COMMAND_SIZE = 10;
}
