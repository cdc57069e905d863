/*
 * A font of glyph images. The .ffp file holds the line height (a byte), the characters covered (a
 * UTF string) and each character's advance width (a byte each); glyph i is images[i], so the palette
 * (white, gray or red glyphs from a .fpi sheet) can be swapped without reloading the font.
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
	Image[] images;
	int lineHeight;
	private String characters;
	private byte[] widths;

	/** The flag is true at every call. */
	BitmapFont(String ffpPath, boolean flag) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(ffpPath));
			lineHeight = in.readByte();
			characters = in.readUTF();
			widths = new byte[characters.length()];
			in.readFully(widths);
			in.close();
		} catch (IOException e) {
			characters = "";
			widths = new byte[0];
		}
	}

	final int stringWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int glyph = characters.indexOf(text.charAt(i));
			if (glyph >= 0) {
				width += widths[glyph];
			}
		}
		return width;
	}

	final void drawString(Graphics g, int x, int y, String text) {
		for (int i = 0; i < text.length(); i++) {
			int glyph = characters.indexOf(text.charAt(i));
			if (glyph >= 0) {
				g.drawImage(images[glyph], x, y, 0);
				x += widths[glyph];
			}
		}
	}
}
