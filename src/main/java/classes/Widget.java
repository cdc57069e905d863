/*
 * A part of the screen drawn over the stage in its own font (the status bar).
 */
package classes;

import javax.microedition.lcdui.Graphics;

abstract class Widget {
	final BitmapFont font;
	boolean visible = true;

	Widget(BitmapFont font) {
		this.font = font;
	}

	/** Paints over the 240 by 320 screen whose top left corner is x, y; height is the screen's. */
	public abstract void paint(Graphics g, short x, short y, short height);
}
