/*
 * Stand-in for Nokia's UI API, which no registry serves: hands out the DirectGraphics that draws
 * through a MIDP Graphics. Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
