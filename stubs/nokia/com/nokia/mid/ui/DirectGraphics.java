package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: the member the game calls.
 */
public interface DirectGraphics {
    /**
     * Only fillPolygon is declared here; Nokia's DirectGraphics also has drawPixels, drawTriangle
     * and more.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
