/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no package
 * registry serves. The drawing is done by MIDP 2.0's Graphics.drawRegion with the
 * javax.microedition.lcdui.game.Sprite transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flip = (manipulation & FLIP_VERTICAL) != 0;
                // A rotation by 180 degrees is a mirror and a vertical flip at once.
                if ((manipulation & 0x1ff) == ROTATE_180) {
                    mirror = !mirror;
                    flip = !flip;
                }
                int transform = Sprite.TRANS_NONE;
                if (mirror && flip) {
                    transform = Sprite.TRANS_ROT180;
                } else if (mirror) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (flip) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
