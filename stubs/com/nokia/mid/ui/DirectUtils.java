package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API (not served by any registry): hands out a DirectGraphics that
 * draws through MIDP 2.0's Graphics.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				if (format != TYPE_INT_8888_ARGB || manipulation != 0) {
					throw new IllegalArgumentException("only unmanipulated 8888 pixels are drawn");
				}
				// drawn as an image, which keeps to the clip and blends by alpha
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++) {
					System.arraycopy(pixels, offset + row * scanlength, rgb, row * width, width);
				}
				g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
