/*
 * The menu that a soft key opens during play: continue, restart the level, sound on or off, and back
 * to the main menu. Up and down move the selection (white, the others gray), fire chooses.
 */
package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PauseMenu {
	private final Image[] white;
	private final Image[] gray;
	private byte selected;

	PauseMenu(Image[] white, Image[] gray) {
		this.white = white;
		this.gray = gray;
	}

	final void update(GameCanvas input) {
		if (input.hasUpInput() && input.upInputCount() == 0) {
			selected = (byte)((selected + 3) % 4);
		} else if (input.hasDownInput() && input.downInputCount() == 0) {
			selected = (byte)((selected + 1) % 4);
		} else if (input.hasNewInput() && input.newInputCount() == 0) {
			GameScreen screen = GameScreen.instance;
			switch (selected) {
				case 0:
					screen.stage.busy = false;
					break;
				case 1:
					screen.restartLevel();
					break;
				case 2:
					GameScreen.options[0] = (byte)(1 - GameScreen.options[0]);
					if (GameScreen.options[0] == 1) {
						GameScreen.playTrack((byte)0, (byte)-1);
					} else {
						GameScreen.stopMusic();
					}
					break;
				default:
					GameScreen.headerText = GameScreen.stringTable[GameScreen.menuKey];
					screen.scheduleSteps(new byte[]{4}, new byte[]{3}, (byte)3);
			}
		}
	}

	/** Paints the menu over the screen whose top left corner is x, y. */
	final void paint(Graphics g, int x, int y) {
		String[] table = GameScreen.stringTable;
		String[] labels = new String[]{
			table[0], table[GameScreen.restartKey],
			table[GameScreen.soundKey] + ": " + table[GameScreen.options[0] == 1 ? GameScreen.onKey : GameScreen.offKey],
			table[GameScreen.menuKey]
		};
		BitmapFont font = GameScreen.font;
		g.setColor(0);
		g.fillRect(x + 20, y + 90, 200, 140);
		font.drawString(g, x + (240 - font.stringWidth(table[GameScreen.pauseKey]) >> 1), y + 100, table[GameScreen.pauseKey]);
		for (int i = 0; i < 4; i++) {
			font.images = i == selected ? white : gray;
			font.drawString(g, x + (240 - font.stringWidth(labels[i]) >> 1), y + 130 + i * 24, labels[i]);
		}
		font.images = white;
	}
}
