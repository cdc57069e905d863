package classes;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game as the host does (MicroEmulator without a window, record stores in memory, the
 * jad's properties) and plays it through the canvas's keys.
 */
class GameTestSupport {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start() throws Exception {
		Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", "brat2.jad", "brat2.Brat2"});
		waitFor("the intro", () -> GameScreen.instance != null && state() == 3 && menuState() == 11);
	}

	/** Skips the intro, picks the language of that index and answers the sound question. */
	static void toMainMenu(int language, boolean sound) throws Exception {
		press(FIRE);
		waitFor("the language list", () -> menuState() == 111);
		for (int i = 0; i < language; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitFor("the sound question", () -> menuState() == 40);
		press(sound ? FIRE : DOWN);
		if (!sound) {
			press(FIRE);
		}
		waitFor("the main menu", () -> menuState() == 50);
	}

	/** Moves the main menu to the item of that index (0-9 as in strings.txt) and chooses it. */
	static void choose(int item) throws Exception {
		while (menuItem() != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	static int menuItem() throws Exception {
		MenuScreen menu = (MenuScreen)get(GameScreen.instance, "titleScreen");
		int[] indexes = (int[])get(menu, "itemIndexes");
		return indexes[((Byte)get(menu, "scrollOffset") + 2) % (Byte)get(menu, "menuSize")];
	}

	static void press(int keyCode) throws Exception {
		GameScreen.canvas.keyPressed(keyCode);
		GameScreen.canvas.keyReleased(keyCode);
		Thread.sleep(400);
	}

	static void hold(int keyCode, long millis) throws Exception {
		GameScreen.canvas.keyPressed(keyCode);
		Thread.sleep(millis);
		GameScreen.canvas.keyReleased(keyCode);
		Thread.sleep(100);
	}

	static int state() throws Exception {
		return (Byte)get(GameScreen.instance, "state");
	}

	static int menuState() throws Exception {
		Object menu = get(GameScreen.instance, "titleScreen");
		return menu == null ? -1 : (Byte)get(menu, "state");
	}

	static Object get(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("never reached " + what);
	}
}
