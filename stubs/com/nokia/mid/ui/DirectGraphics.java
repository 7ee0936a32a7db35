// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
// DirectGraphics: ARGB drawing on a MIDP Graphics. Polygons are filled with their
// colour's alpha blended over what is drawn (an RGB image with alpha); the
// colour set by setARGBColor applies to the Graphics' own drawing without alpha,
// which MIDP's Graphics cannot blend.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xffffff);
    }

    // fills the polygon of the given points (even-odd rule, pixel centres) with argb
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int width = right - left;
        int height = bottom - top;
        if (nPoints < 3 || width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            double y = top + row + 0.5;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                double x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                double x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                if ((y1 > y) == (y2 > y)) {
                    continue;
                }
                // every pixel right of the crossing of this edge flips inside/outside
                double cross = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                int from = (int) Math.ceil(cross - 0.5 - left);
                for (int col = Math.max(0, from); col < width; col++) {
                    pixels[row * width + col] ^= 1;
                }
            }
            for (int col = 0; col < width; col++) {
                pixels[row * width + col] = pixels[row * width + col] != 0 ? argb : 0;
            }
        }
        graphics.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
