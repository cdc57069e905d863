/*
 * Plays one started game through its levels, partly by canvas key presses and partly by writing
 * the hero's fields directly, then reads private state through reflection to check the result. The
 * tests run in name order and each begins where the one before stopped: b continues the level that
 * a entered, d and e return to the checkpoint that c touched, and ha relies on ea restoring the
 * graphics level. The helpers find the stage, the hero and actors by their type number. Writes to
 * the hero are made while holding GameScreen.instance's lock.
 */
package classes;

import static classes.GameTestSupport.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What a player does in a level, in order on one started game: new game, a level, lost and sent back, level complete. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
		// Picks the first language in the list and answers no to sound, so the sound option starts
		// at 0.
		toMainMenu(0, false);
	}

	static Stage stage() {
		return GameScreen.instance.stage;
	}

	static Hero hero() {
		return (Hero)stage().hero;
	}

	/**
	 * Walks the stage's private actors vector and returns the first sprite of that type, or null;
	 * the tests rely on null to show that a sprite was taken away or filtered out.
	 */
	static Sprite find(int type) throws Exception {
		Vector actors = (Vector)get(stage(), "actors");
		for (int i = 0; i < actors.size(); i++) {
			Sprite sprite = (Sprite)actors.elementAt(i);
			if (sprite.type == type) {
				return sprite;
			}
		}
		return null;
	}

	/** Puts the hero on the sprite's ground and waits a few frames, closing a dialog that opens. */
	static void moveTo(Sprite target) throws Exception {
		synchronized (GameScreen.instance) {
			hero().posX = target.posX;
			// Lines up the bottoms rather than the tops: a target at posY 200 with height 30 and a
			// hero of height 40 gives 190, so both end at 230. speedY is zeroed so that a fall in
			// progress does not carry on at the new spot.
			hero().posY = (short)(target.posY + target.height - hero().height);
			hero().speedY = 0;
		}
		Thread.sleep(300);
		// After 300 ms some frames have run; a nonzero waitTicks is read as an open dialog, and
		// FIRE closes it, as b checks.
		if (stage().waitTicks != 0) {
			press(FIRE);
		}
	}

	static void waitForLevel(int level) throws Exception {
		// The level is zero-based and the message adds one; state 4 is the level being played.
		waitFor("level " + (level + 1), () -> state() == 4 && (Byte)get(GameScreen.instance, "currentLevel") == level && stage() != null);
	}

	@Test
	public void a_newGamePansTheComicsThenPlaysLevelOne() throws Exception {
		// Item 2 is New game. The comics start panned at 0, FIRE moves them one screen width to
		// 240, and SOFT_LEFT skips to level 0.
		choose(2);
		waitFor("the comics", () -> state() == 5);
		waitFor("the first pan", () -> (Short)get(GameScreen.instance, "panX") == 0);
		press(FIRE);
		waitFor("the second frame", () -> (Short)get(GameScreen.instance, "panX") == 240);
		press(SOFT_LEFT);
		waitForLevel(0);
		assertEquals(0, hero().type);
		assertNotNull(find(30));
	}

	@Test
	public void b_theHeroWalksJumpsAndReadsTheDialog() throws Exception {
		short x = hero().posX;
		hold(RIGHT, 1500);
		assertTrue(hero().posX > x);
		// The dialog counts as shown once waitTicks is set and scrollOffset has reached 53.
		waitFor("the dialog", () -> stage().waitTicks != 0 && stage().scrollOffset == 53);
		press(FIRE);
		assertEquals(0, stage().waitTicks);
		hold(RIGHT, 1000);
		assertTrue(stage().cameraX > 0);
		short y = hero().posY;
		press(UP);
		// y grows downwards, so a jump under way makes posY smaller when it is read 400 ms after
		// the press.
		assertTrue(hero().posY < y);
	}

	@Test
	public void c_pickUpsAddToTheCountsAndTheCheckpointKeepsThem() throws Exception {
		// Type 150 is picked up before the checkpoint and type 152 after it, so d can tell which
		// counts the checkpoint keeps.
		moveTo(find(150));
		assertEquals(5, hero().counts[0]);
		press(javax.microedition.lcdui.Canvas.KEY_POUND);
		assertEquals(1, hero().selected);
		Sprite checkpoint = stage().findItem((byte)2);
		moveTo(checkpoint);
		assertSame(checkpoint, hero().savedState);
		moveTo(find(152));
		assertEquals(2, hero().counts[2]);
	}

	@Test
	public void d_lostContinuesFromTheCheckpoint() throws Exception {
		// With fillWidth at 1 the hero dies on touching a type 40 sprite. Afterwards health is
		// full, the counts gained before the checkpoint stay, those gained after it are reset, and
		// the type 150 pickup is not brought back.
		hero().fillWidth = 1;
		moveTo(find(40));
		waitFor("lost", () -> GameScreen.menuPhase == 3);
		Thread.sleep(1500);
		press(SOFT_LEFT);
		assertEquals(0, GameScreen.menuPhase);
		assertEquals(hero().maxHealth, hero().fillWidth);
		assertEquals(5, hero().counts[0]);
		assertEquals(0, hero().counts[2]);
		assertEquals(1, hero().selected);
		assertEquals(stage().findItem((byte)2).posX, hero().posX);
		assertNull("behind the checkpoint", find(150));
	}

	@Test
	public void e_fallingBelowTheMapSendsBackToTheCheckpoint() throws Exception {
		synchronized (GameScreen.instance) {
			// x 490, y 300 is taken as a point below the map; menuPhase 4 is the sent-back screen.
			hero().posX = 490;
			hero().posY = 300;
		}
		waitFor("sent back", () -> GameScreen.menuPhase == 4);
		press(SOFT_LEFT);
		assertEquals(0, GameScreen.menuPhase);
		assertEquals(stage().findItem((byte)2).posX, hero().posX);
	}

	@Test
	public void ea_theLowestGraphicsLevelDropsTheTypesItFilters() throws Exception {
		assertNotNull(find(70));
		// Level 0 is the lowest graphics level. The restart rebuilds the actors without types 70
		// and 41 but keeps type 40, and the option goes back to 1 so that ha finds the cached
		// board.
		GameScreen.options[2] = 0;
		synchronized (GameScreen.instance) {
			GameScreen.instance.restartLevel();
		}
		assertNull(find(70));
		assertNull(find(41));
		assertNotNull(find(40));
		GameScreen.options[2] = 1;
	}

	@Test
	public void f_thePauseMenuContinuesRestartsAndSwitchesSound() throws Exception {
		press(SOFT_RIGHT);
		assertTrue(stage().busy);
		press(FIRE);
		assertFalse(stage().busy);
		press(SOFT_RIGHT);
		// The third pause item turns sound on, since startGame answered no. UP then moves to
		// Restart level, which, unlike a return to the checkpoint, puts the hero back at x 40 with
		// empty counts.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(1, GameScreen.options[0]);
		press(UP);
		waitFor("Restart level", () -> (Byte)get(stage().pauseMenu, "selected") == 1);
		press(FIRE);
		assertFalse(stage().busy);
		assertEquals(40, hero().posX);
		assertEquals(0, hero().counts[0]);
	}

	@Test
	public void g_threeGoalsCompleteTheLevelAndTheNextStartsWithItsBriefing() throws Exception {
		// Goals 93, 94 and 95 in turn: collected counts the first, spawnFlags reaches 7 after all
		// three, and the level completes with options 3 and 4 set to 1.
		moveTo(find(93));
		assertEquals(1, Hero.collected);
		moveTo(find(94));
		moveTo(find(95));
		assertEquals(7, Hero.spawnFlags);
		waitFor("level complete", () -> GameScreen.menuPhase == 1);
		assertEquals(1, GameScreen.options[3]);
		assertEquals(1, GameScreen.options[4]);
		Thread.sleep(1500);
		press(SOFT_LEFT);
		waitFor("the briefing", () -> state() == 2);
		press(FIRE);
		press(SOFT_LEFT);
		waitForLevel(1);
		assertEquals(0, Hero.collected);
	}

	@Test
	public void h_theMainMenuOffersContinueAndChooseLevel() throws Exception {
		press(SOFT_RIGHT);
		// UP from the first pause item reaches the item that leaves to the main menu. Item 1 opens
		// the level list, where DOWN picks the second level.
		press(UP);
		press(FIRE);
		waitFor("the main menu", () -> menuState() == 50);
		choose(1);
		waitFor("the level list", () -> menuState() == 90);
		press(DOWN);
		press(FIRE);
		waitFor("the briefing", () -> state() == 2);
		press(SOFT_LEFT);
		waitForLevel(1);
	}

	/** Paints the tiles that the board shows at x, y, a little more than the screen, as the stage does. */
	static int[] paintTiles(TileBoard board, short x, short y) {
		// 264 by 352 is 24 and 32 pixels more than the screen. The translate puts world pixel x, y
		// at the image's corner, and getRGB returns rows of 264 ARGB values.
		Image shot = Image.createImage(264, 352);
		Graphics g = shot.getGraphics();
		g.translate(-x, -y);
		TileBoard.paintBoard(board, g);
		int[] pixels = new int[264 * 352];
		shot.getRGB(pixels, 0, 264, 0, 0, 264, 352);
		return pixels;
	}

	/** The medium graphics level's tile cache, where the camera last put it, shows what a cache built there does. */
	static void assertTheTileCacheIsRight() throws Exception {
		// Holding the lock keeps lastX and lastY matched to the board's contents. A fresh cached
		// board on the same layers, scrolled straight to that spot, must paint exactly the same
		// pixels as the one that scrolled there step by step.
		synchronized (GameScreen.instance) {
			TileBoard board = (TileBoard)get(stage(), "board");
			short x = (Short)get(board, "lastX");
			short y = (Short)get(board, "lastY");
			TileBoard built = new TileBoard(stage(), 0, board.animData, true);
			built.layers = board.layers;
			TileBoard.scrollTo(built, x, y, (short)240, (short)320);
			assertArrayEquals(paintTiles(built, x, y), paintTiles(board, x, y));
		}
	}

	@Test
	public void ha_theTileCacheFollowsTheCameraToTheLevelsEndAndBackOnARestart() throws Exception {
		assertTrue(((TileBoard)get(stage(), "board")).cached);
		synchronized (GameScreen.instance) {
			hero().posX = 880;
		}
		waitFor("the camera at the level's end", () -> stage().cameraX > 700);
		assertTheTileCacheIsRight();
		// The second pause item is Restart level; the camera jumps back, and the cache must follow
		// it there.
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		assertEquals(stage().cameraX, get(get(stage(), "board"), "lastX"));
		assertTheTileCacheIsRight();
	}

	@Test
	public void i_levelFourOpensWithComicsOneAndTheLastEndsWithTheAbout() throws Exception {
		// Levels are zero-based, so 3 is level four, which opens with comics 1. Setting menuPhase
		// to 1 on the last level stands for finishing it, which leads on to comics 2 and then the
		// about screen.
		GameScreen.instance.startLevel((byte)3);
		waitFor("comics 1", () -> state() == 5 && GameScreen.instance.comicsNumber == 1);
		Thread.sleep(300);
		press(SOFT_LEFT);
		waitForLevel(3);
		GameScreen.instance.startLevel((byte)7);
		waitFor("the briefing", () -> state() == 2);
		press(SOFT_LEFT);
		waitForLevel(7);
		GameScreen.menuPhase = 1;
		Thread.sleep(1500);
		press(SOFT_LEFT);
		waitFor("comics 2", () -> state() == 5 && GameScreen.instance.comicsNumber == 2);
		Thread.sleep(300);
		press(SOFT_LEFT);
		waitFor("the about screen", () -> state() == 6);
		press(FIRE);
		waitFor("the main menu", () -> menuState() == 50);
	}
}
