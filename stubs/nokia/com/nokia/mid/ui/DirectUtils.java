package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils: a DirectGraphics that draws
 * on the given Graphics. Polygons are filled as a fan of triangles, which
 * fills every convex polygon the game draws.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] x, int xOffset, int[] y, int yOffset, int n, int argb) {
                int color = g.getColor();
                g.setColor(argb & 0xffffff);
                for (int i = 2; i < n; i++)
                    g.fillTriangle(x[xOffset], y[yOffset], x[xOffset + i - 1], y[yOffset + i - 1], x[xOffset + i], y[yOffset + i]);
                g.setColor(color);
            }
        };
    }
}
