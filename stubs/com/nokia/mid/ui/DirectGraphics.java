// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves:
// draws an image turned 90, 180 or 270 degrees counter-clockwise and then, with 8192, mirrored
// horizontally, through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int transform;
        // MIDP turns clockwise and mirrors before it turns; mirroring after a counter-clockwise
        // turn is the same as mirroring before a clockwise one.
        switch (manipulation & ~FLIP_HORIZONTAL) {
        case 90:
            transform = flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            break;
        case 180:
            transform = flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            break;
        case 270:
            transform = flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            break;
        // FLIP_VERTICAL (16384) reaches this default with its turn and vertical flip dropped;
        // Nokia's DirectGraphics applies both.
        default:
            transform = flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
