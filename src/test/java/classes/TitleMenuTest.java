/*
 * Plays the title-side menus in name order on one started game, each test starting from the main
 * menu that the one before returned to. Menu positions are checked through the private state bytes
 * of the title screen and of GameScreen, and settings through GameScreen.options. The options test
 * also reads the saved record store back. The screen size test changes the emulated display the
 * way its resize does and then paints the canvas into an image to inspect its pixels.
 */
package classes;

import static classes.GameTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** The title side: language, options, help, about, screen size and exit, played in order on one started game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void a_startShowsLanguagesThenMenuInTheChosenLanguage() throws Exception {
		// Language index 1 is French. Its New game string shows that the strings were reloaded,
		// options 5 holds the language and options 0 holds the yes answer to sound.
		toMainMenu(1, true);
		assertEquals(1, GameScreen.options[5]);
		assertEquals("Nouvelle partie", GameScreen.stringTable[2]);
		assertEquals(1, GameScreen.options[0]);
	}

	@Test
	public void b_optionsSwitchSoundVibrationAndGraphicsAndBackSavesThem() throws Exception {
		choose(3);
		waitFor("the options", () -> menuState() == 60);
		// Three UPs land on the sound item. Its first FIRE turns sound off and drops the music
		// player, and the second turns sound on and starts a player.
		press(UP);
		press(UP);
		press(UP);
		press(FIRE);
		assertEquals(0, GameScreen.options[0]);
		assertNull(get(GameScreen.class, "music"));
		press(FIRE);
		assertNotNull(((SoundPlayer)get(GameScreen.class, "music")).currentPlayer);
		press(DOWN);
		press(FIRE);
		assertEquals(1, GameScreen.options[1]);
		press(DOWN);
		press(FIRE);
		waitFor("the graphics levels", () -> menuState() == 100);
		// In the graphics list, UP and FIRE pick level 0; three DOWNs and FIRE go back to the
		// options.
		press(UP);
		press(FIRE);
		assertEquals(0, GameScreen.options[2]);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("the options", () -> menuState() == 60);
		press(FIRE);
		waitFor("the main menu", () -> menuState() == 50);
		RecordStore store = RecordStore.openRecordStore("RMS.Brat2.options", false);
		// The store's first record holds the six options as ints in index order, and each must
		// match the value in memory.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		store.closeRecordStore();
		for (int i = 0; i < 6; i++) {
			assertEquals(GameScreen.options[i], in.readInt());
		}
	}

	@Test
	public void c_helpPagesMoveAndAKeyReturns() throws Exception {
		choose(4);
		waitFor("the help", () -> menuState() == 70);
		MenuScreen menu = (MenuScreen)get(GameScreen.instance, "titleScreen");
		press(DOWN);
		assertEquals((short)1, get(menu, "pageIndex"));
		press(UP);
		assertEquals((short)0, get(menu, "pageIndex"));
		press(FIRE);
		waitFor("the main menu", () -> menuState() == 50);
	}

	@Test
	public void d_aboutScrollsAtTheSpeedUpAndDownSet() throws Exception {
		choose(8);
		waitFor("the about screen", () -> state() == 6);
		// One DOWN sets the scroll offset to -2 and moves the text's start upwards; two UPs bring
		// the offset back to 0.
		short start = (Short)get(GameScreen.instance, "aboutScrollStart");
		press(DOWN);
		assertEquals((short)-2, get(GameScreen.instance, "aboutScrollOffset"));
		assertTrue((Short)get(GameScreen.instance, "aboutScrollStart") < start);
		press(UP);
		press(UP);
		assertEquals((short)0, get(GameScreen.instance, "aboutScrollOffset"));
		press(FIRE);
		waitFor("the main menu", () -> state() == 3 && menuState() == 50);
	}

	@Test
	public void e_anotherScreenSizeShowsTheUprightText() throws Exception {
		// Turned sideways the game shows state 16, and upright it returns to the menu's state 3.
		resize(320, 240);
		assertEquals(16, state());
		resize(240, 320);
		assertEquals(3, state());
		choose(2);
		waitFor("the comics", () -> state() == 5);
		press(SOFT_LEFT);
		waitFor("the level", () -> state() == 4 && GameScreen.instance.stage != null);
		resize(320, 240);
		Image shot = Image.createImage(320, 240);
		Graphics g = shot.getGraphics();
		// The image is filled with red before painting. Any pixel left red means the black box
		// missed part of the screen, and a non-black pixel in row 120, the middle of 240, shows
		// the text.
		g.setColor(0xff0000);
		g.fillRect(0, 0, 320, 240);
		GameScreen.canvas.paint(g);
		int[] pixels = new int[320 * 240];
		shot.getRGB(pixels, 0, 320, 0, 0, 320, 240);
		boolean textInTheMiddle = false;
		for (int i = 0; i < pixels.length; i++) {
			assertNotEquals("the black box covers the screen", 0xff0000, pixels[i] & 0xffffff);
			textInTheMiddle |= i / 320 == 120 && (pixels[i] & 0xffffff) != 0;
		}
		assertTrue(textInTheMiddle);
		resize(240, 320);
		// Turned upright again the level resumes in state 4, and the pause menu's item above the
		// first leads back to the main menu.
		assertEquals(4, state());
		press(SOFT_RIGHT);
		press(UP);
		press(FIRE);
		waitFor("the main menu", () -> menuState() == 50);
	}

	/** Changes the emulator's screen size as its Resize button does. */
	static void resize(int width, int height) {
		((DeviceDisplayImpl)DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
		// Tells the running MIDlet's display that the size has changed, so the game reacts as it
		// does to a real resize.
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
	}

	@Test
	public void f_exitEndsTheMidlet() throws Exception {
		assertSame(brat2.Brat2.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
		// Item 9 exits; the game has ended once the emulator's current MIDlet is no longer Brat2's
		// instance.
		choose(9);
		waitFor("the end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != brat2.Brat2.instance);
	}
}
