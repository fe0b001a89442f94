// Stand-in for the Nokia UI API, which no registry serves: DirectGraphics drawn through MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /**
     * MIDP transform per flip bits: none, horizontal, vertical, both.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180};

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int flips = (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) >> 13;
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[flips], x, y,
                        anchor);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int color = graphics.getColor();
                graphics.setColor(argbColor & 0xffffff);
                graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                graphics.setColor(color);
            }
        };
    }
}
