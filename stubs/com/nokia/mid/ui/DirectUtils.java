// Stand-in written for this project: the Nokia UI API members the game calls, run on MicroEmulator.
package com.nokia.mid.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /**
     * A mutable image filled with argb, fully transparent for 0. MicroEmulator's J2SEMutableImage
     * keeps an opaque RGB BufferedImage in its private field img; it is swapped for an ARGB one.
     */
    public static Image createImage(int w, int h, int argb) {
        J2SEMutableImage image = new J2SEMutableImage(w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, w, h);
        g.dispose();
        try {
            Field f = J2SEMutableImage.class.getDeclaredField("img");
            f.setAccessible(true);
            f.set(image, img);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return image;
    }

    static class Direct implements DirectGraphics {
        private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
                Sprite.TRANS_ROT270};
        private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
                Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
        private Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void setARGBColor(int argb) {
            g.setColor(argb & 0xFFFFFF);
            if (g instanceof J2SEDisplayGraphics) {
                ((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argb, true));
            }
        }

        /** Flips first, then the counter-clockwise rotation, as one Sprite transform. */
        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean v = (manipulation & FLIP_VERTICAL) != 0;
            int quarters = (manipulation & 0x1FFF) / 90;
            int cw = (4 - quarters % 4 + (v ? 2 : 0)) % 4;
            int t = h != v ? MIRRORED[cw] : PLAIN[cw];
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
        }
    }
}
