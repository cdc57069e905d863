/*
 * The MIDlet: reads the language list and the descriptor's properties, creates the game screen and
 * shows its menu; pause and resume are handed on to the game screen.
 */
package brat2;

import classes.GameScreen;

import javax.microedition.midlet.MIDlet;

public final class Brat2 extends MIDlet {
	public static Brat2 instance;
	public static boolean introShown = false;
	/** The lines of /languages.txt: a folder name, a space, then the language's own name. */
	public static String[] languages;
	public static String[] languageNames;
	public static String[] languageFolders;
	public String extraContent;
	public String linkUrl;
	private GameScreen gameScreen;

	public Brat2() {
		instance = this;
	}

	protected final void startApp() {
		if (gameScreen == null) {
			extraContent = getAppProperty("Extra-Content");
			linkUrl = getAppProperty("Link-Url");
			gameScreen = new GameScreen();
			languageNames = new String[languages.length];
			languageFolders = new String[languages.length];
			for (int i = 0; i < languages.length; i++) {
				int space = languages[i].indexOf(' ');
				languageFolders[i] = languages[i].substring(0, space);
				languageNames[i] = languages[i].substring(space + 1);
			}
			gameScreen.showMenu();
		} else {
			gameScreen.onResume();
		}
	}

	protected final void pauseApp() {
		gameScreen.onPause();
	}

	protected final void destroyApp(boolean unconditional) {
		try {
			GameScreen.saveOptions();
		} catch (Exception e) {
		}
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
