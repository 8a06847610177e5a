package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes the
 * whole screen. The soft keys reach keyPressed as raw codes (-6 left, -7 right), as on the phone.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        // super: wlGameCanvas overrides the method with an empty one
        super.setFullScreenMode(true);
    }
}
