package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves:
 * a Canvas that takes the whole screen, whose left and right soft keys
 * reach keyPressed as -6 and KEY_SOFTKEY2 (-7).
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Only KEY_SOFTKEY2 is declared here; Nokia's FullCanvas also has KEY_SOFTKEY1 (-6) and
     * KEY_SOFTKEY3.
     */
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
