/*
 * Stand-in for Nokia's UI API, which no registry serves: a MIDP Canvas that covers the whole
 * screen, with no soft-key labels. Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
