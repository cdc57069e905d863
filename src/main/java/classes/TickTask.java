/*
 * The title's blink: shows the background's second image for a moment, then the first again, and
 * schedules the next blink.
 */
package classes;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

final class TickTask extends TimerTask {
	private final MenuScreen screen;

	TickTask(MenuScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		Image[] images = MenuScreen.getImages(screen);
		if (images == null) {
			return;
		}
		MenuScreen.setBackground(screen, images[1]);
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
		MenuScreen.setBackground(screen, images[0]);
		try {
			MenuScreen.restartTimer(screen);
		} catch (RuntimeException e) {
		}
	}
}
