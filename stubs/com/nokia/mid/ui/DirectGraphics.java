package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API (not served by any registry): the pixel drawing the game calls.
 */
public interface DirectGraphics {

	/** Pixels as 0xAARRGGBB ints. */
	int TYPE_INT_8888_ARGB = 8888;

	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
