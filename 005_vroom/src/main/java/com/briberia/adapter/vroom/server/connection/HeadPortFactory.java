package com.briberia.adapter.vroom.server.connection;

public class HeadPortFactory {
    private final static int HEAD_PROXY_EVENT_PORT_HEAD_0 = 10000;
    private final static int HEAD_PROXY_EVENT_PORT_HEAD_1 = 10001;

    /**
     * Only heads 0 and 1 have event ports: 0 maps to 10000 and 1 to 10001 (the system property
     * com.briberia.adapters.vroom.eventporthead&lt;n&gt; moves them). Any other number throws.
     */
    public static int getPortNumber(int headNumber) {
        int port;
        switch (headNumber) {
            case 0:
                port=HEAD_PROXY_EVENT_PORT_HEAD_0;
                break;
            case 1:
                port=HEAD_PROXY_EVENT_PORT_HEAD_1;
                break;
            default:
                throw new RuntimeException("Invalid head number: " + headNumber);         
        }
        return Integer.getInteger("com.briberia.adapters.vroom.eventporthead" + headNumber, port);
    }
}
