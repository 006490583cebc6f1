package com.briberia.adapter.vroom.data;

import java.io.Serializable;

/**
 * Holds the settings for two displays. The no-argument constructor leaves both null.
 */
public class X11Config implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so other classes in this package can read the displays without the getters.
     */
    X11Display display0;
    X11Display display1;

    public X11Config() {
    }

    public X11Config(X11Display display0, X11Display display1) {
        super();
        this.display0 = display0;
        this.display1 = display1;
    }

    /**
     * @return the display0
     */
    public X11Display getDisplay0() {
        return display0;
    }

    /**
     * @param display0
     *            the display0 to set
     */
    public void setDisplay0(X11Display display0) {
        this.display0 = display0;
    }

    /**
     * @return the display1
     */
    public X11Display getDisplay1() {
        return display1;
    }

    /**
     * @param display1
     *            the display1 to set
     */
    public void setDisplay1(X11Display display1) {
        this.display1 = display1;
    }

}
