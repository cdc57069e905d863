/*
 * A screen that the game canvas runs: each frame it is updated with the canvas's keys, then painted.
 */
package classes;

import javax.microedition.lcdui.Graphics;

interface Renderable {
	void update(GameCanvas input);

	void paint(Graphics g);
}
