// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the image
// manipulations and ARGB 4444 pixels that the game uses, drawn through MIDP 2's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private Graphics graphics;

	DirectGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * Nokia rotates counter-clockwise and MIDP clockwise, so ROTATE_90 is MIDP's TRANS_ROT270.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		// Combined values such as FLIP_HORIZONTAL | ROTATE_90, which Nokia accepts, draw
		// untransformed here.
		switch (manipulation) {
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		case FLIP_VERTICAL:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case ROTATE_90:
			transform = Sprite.TRANS_ROT270;
			break;
		case ROTATE_180:
			transform = Sprite.TRANS_ROT180;
			break;
		case ROTATE_270:
			transform = Sprite.TRANS_ROT90;
			break;
		default:
			transform = Sprite.TRANS_NONE;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Each 4-bit channel n of an ARGB 4444 pixel becomes the 8-bit channel n * 17.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		// Unlike Nokia, manipulation and format are ignored.
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; ++row) {
			for (int col = 0; col < width; ++col) {
				int p = pixels[offset + row * scanlength + col];
				int argb = 0;
				for (int shift = 0; shift < 16; shift += 4) {
					argb |= ((p >> shift) & 15) * 17 << (shift * 2);
				}
				rgb[row * width + col] = argb;
			}
		}
		graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
	}
}
