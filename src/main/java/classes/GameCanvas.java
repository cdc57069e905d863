/*
 * The full-screen canvas and its frame loop: each frame the current screen is updated, then painted.
 * Keys are kept by index: 0 fire, 1 left soft key, 2 right soft key, 3 up, 4 down, 5 left, 6 right,
 * 7 the star, pound and zero keys. keyCounts counts the frames a key has been held, so 0 means it
 * was pressed this frame; a key pressed and released between two frames is still down for one.
 */
package classes;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	final Object keyLock = new Object();
	boolean[] keysDown = new boolean[20];
	short[] keyCounts = new short[20];
	private final boolean[] fresh = new boolean[20];
	private final boolean[] released = new boolean[20];
	private Renderable screen;
	private int originX, originY;

	GameCanvas() {
		setFullScreenMode(true);
		new Thread(this).start();
	}

	final void setScreen(Renderable screen) {
		this.screen = screen;
	}

	final boolean hasNewInput() {
		return keysDown[0];
	}

	final short newInputCount() {
		return keyCounts[0];
	}

	final boolean hasUpInput() {
		return keysDown[3];
	}

	final short upInputCount() {
		return keyCounts[3];
	}

	final boolean hasDownInput() {
		return keysDown[4];
	}

	final short downInputCount() {
		return keyCounts[4];
	}

	public final void run() {
		while (true) {
			long start = System.currentTimeMillis();
			synchronized (keyLock) {
				for (int i = 0; i < keysDown.length; i++) {
					if (fresh[i]) {
						fresh[i] = false;
					} else if (released[i]) {
						keysDown[i] = false;
						released[i] = false;
					} else if (keysDown[i] && keyCounts[i] < Short.MAX_VALUE) {
						keyCounts[i]++;
					}
				}
			}
			Renderable current = screen;
			if (current != null) {
				current.update(this);
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		Renderable current = screen;
		if (current != null) {
			// a screen of the wrong size is painted where the last frame left the view (a level's, or the origin)
			boolean wrongSize = getWidth() != 240 && getHeight() != 320;
			g.translate((wrongSize ? originX : 0) - g.getTranslateX(), (wrongSize ? originY : 0) - g.getTranslateY());
			current.paint(g);
			originX = g.getTranslateX();
			originY = g.getTranslateY();
		}
	}

	protected final void sizeChanged(int width, int height) {
		if (GameScreen.instance != null) {
			GameScreen.instance.onSizeChanged(width, height);
		}
	}

	private int keyIndex(int keyCode) {
		switch (keyCode) {
			case -6:
				return 1;
			case -7:
				return 2;
			case KEY_STAR:
			case KEY_POUND:
			case KEY_NUM0:
				return 7;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
			case FIRE:
				return 0;
			case UP:
				return 3;
			case DOWN:
				return 4;
			case LEFT:
				return 5;
			case RIGHT:
				return 6;
		}
		return -1;
	}

	protected final void keyPressed(int keyCode) {
		int i = keyIndex(keyCode);
		if (i >= 0) {
			synchronized (keyLock) {
				keysDown[i] = true;
				keyCounts[i] = 0;
				fresh[i] = true;
				released[i] = false;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		int i = keyIndex(keyCode);
		if (i >= 0) {
			synchronized (keyLock) {
				released[i] = true;
			}
		}
	}
}
