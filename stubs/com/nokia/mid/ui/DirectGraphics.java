/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no package
 * registry serves. It holds only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_180 = 180;

    /**
     * manipulation is FLIP_HORIZONTAL, FLIP_VERTICAL, ROTATE_180, or 0 for none. Anchor 0 means
     * TOP | LEFT.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
