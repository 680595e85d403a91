/*
 * Stand-in for Nokia's UI API, which no registry serves: the game's pixel and sprite drawing,
 * done through MIDP's Graphics. Only what the game calls is here. MIDP colours have no alpha, so
 * setARGBColor blends the colour over black, the menu's background.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        int alpha = argb >>> 24;
        g.setColor((((argb >> 16) & 0xff) * alpha / 255) << 16
                | (((argb >> 8) & 0xff) * alpha / 255) << 8
                | (argb & 0xff) * alpha / 255);
    }

    /** Draws width x height pixels of 0x0RGB shorts, row by row scanlength apart from offset. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                rgb[row * width + col] = ((p >> 8) & 0xf) * 0x110000 | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        // Drawn as an image, which the Graphics clips to the screen.
        g.drawImage(Image.createRGBImage(rgb, width, height, false), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
