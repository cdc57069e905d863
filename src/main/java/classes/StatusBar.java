/*
 * Draws the in-game HUD over a 240 by 320 area: a fill bar scaled from the hero's fill level, the
 * icon and two-digit count of the selected item, and, after setStatus(true), a timed
 * collected-items panel. A zero count blinks between the normal font and a red digit font, and the
 * panel text flashes the same way.
 */
package classes;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StatusBar extends Widget {
	private short countWidth;
	private Image icon;
	private byte lastValue;
	private String valueText;
	private String statusText;
	private byte flashTimer;
	private BitmapFont altFont;
	private byte blinkPhase;
	private byte flashPhase;
	private int blinkTicks;

	StatusBar(BitmapFont font) {
		super(font);
		try {
			altFont = new BitmapFont("/fonts/red_digits.ffp", true);
			Image[][] images = TextUtil.loadImageSheets("/fonts/red_digits.fpi", null, null);
			altFont.images = images[0];
		} catch (IOException e) {}
		icon = null;
		lastValue = 0;
		valueText = "00";
		statusText = "0/0";
	}

	/**
	 * True refreshes the collected/3 text and shows the panel for the next 100 paint calls; false
	 * hides it at once.
	 */
	public final void setStatus(boolean pulse) {
		if (pulse) {
			statusText = Integer.toString(Hero.collected) + "/" + Integer.toString(3);
			flashTimer = 100;
		} else {
			flashTimer = 0;
		}
	}

	public final void paint(Graphics painter, short x, short y, short paramZ) {
		byte collectedValue;
		Hero hero = (Hero) GameScreen.instance.stage.hero;
		// The bar width scales with the fill level: an image width of 100 with fill 30 of 60 gives
		// a 50-pixel clip.
		countWidth = (short) (GameScreen.interfaceImages[0].getWidth() * hero.fillWidth / hero.fillMax);
		switch (hero.selected) {
			case 0:
				icon = GameScreen.interfaceImages[5];
				break;
			case 1:
				icon = GameScreen.interfaceImages[3];
				break;
			case 2:
				icon = GameScreen.interfaceImages[6];
				break;
			case 3:
				icon = GameScreen.interfaceImages[4];
				break;
		}
		// The text is rebuilt only when the count changes; 7 becomes "07", and any value at or
		// below zero becomes "00".
		if ((collectedValue = (byte) hero.counts[hero.selected]) != lastValue) {
			lastValue = collectedValue;
			if (collectedValue <= 0) {
				valueText = "00";
			} else {
				valueText = Integer.toString(collectedValue);
				if (collectedValue < 10) valueText = "0" + valueText;
			}
		}
		int barY = y + 320;
		painter.drawImage(GameScreen.interfaceImages[1], x, barY - 45, 0);
		painter.setClip(x + 34, barY - 12, countWidth, GameScreen.interfaceImages[0].getHeight());
		painter.drawImage(GameScreen.interfaceImages[0], x + 34, barY - 12, 0);
		painter.setClip(x, y, 240, 320);
		painter.drawImage(GameScreen.interfaceImages[7], x + 173, barY - 50, 0);

		if (icon != null) {
			// Splits the 60-pixel slot into three equal gaps: icon width 20 and text width 16
			// leave 24, so the gap is 8, the icon sits at x+184 and the text at x+212.
			int iconGap = (60 - icon.getWidth() - this.font.stringWidth(valueText)) / 3;
			int iconX = x + 176 + iconGap;
			int iconY = barY - 28 + (23 - icon.getHeight() >> 1);
			painter.drawImage(icon, iconX, iconY, 0);
			int textX = x + 176 + icon.getWidth() + (iconGap << 1);
			int textY = barY - 28 + (23 - this.font.lineHeight >> 1);
			if (valueText.compareTo("00") == 0) {
				// Every eighth paint flips between the two fonts.
				if (++blinkTicks % 8 == 0) blinkPhase = (byte) (++blinkPhase % 2);
				BitmapFont targetFont = blinkPhase == 0 ? this.font : altFont;
				targetFont.drawString(painter, textX, textY, valueText);
			} else {
				this.font.drawString(painter, textX, textY, valueText);
			}
		}

		if (flashTimer > 0) {
			// flashTimer drops by one per paint, so the panel font flips whenever it is a multiple
			// of 8.
			if (flashTimer % 8 == 0) flashPhase = (byte) (++flashPhase % 2);
			BitmapFont targetFont = flashPhase == 0 ? this.font : altFont;
			--flashTimer;
			painter.drawImage(GameScreen.interfaceImages[9], x + 5, y + 4, 0);
			short textX = (short) (28 - this.font.stringWidth(statusText) >> 1);
			short textY = (short) (26 - this.font.lineHeight >> 1);
			targetFont.drawString(painter, x + 5 + 26 + textX, y + 4 + textY, statusText);
		}
	}
}
