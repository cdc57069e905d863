/*
 * The level being played, in side view on a map larger than the 240 by 320 screen: its tile layers
 * (a TileBoard), the sprites read from its entity records, the camera that follows the hero, the
 * dialog band and the pause menu.
 *
 * A level file holds an int, the byte length of the map part that follows; the map part: a byte
 * count of animations, each a byte count of frames and their tile ids, then a byte count of tile
 * layers, each six shorts (x, y, columns, rows, cell width, cell height), the tile ids row by row as
 * shorts, and a byte count of animation speeds with the speeds; then a short count of entity records
 * as GameScreen.readEntities reads them.
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stage {
	private final GameScreen screen;
	Sprite hero;
	Sprite focus;
	Widget statusBar;
	PauseMenu pauseMenu;
	/** The pause menu is open. */
	boolean busy;
	/** Frames the stage waits for the player (the dialog band is open), 0 when it runs. */
	byte waitTicks;
	short cameraX;
	short cameraY;
	/** The height of the dialog band that pushes the scene down, 0 without it. */
	short scrollOffset;
	Image[] spriteImages;
	private Image[] tileImages;
	private byte tileMode;
	private TileBoard board;
	private Vector actors = new Vector();
	private short mapWidth;
	private short mapHeight;
	private int frame;

	Stage(GameScreen screen) {
		this.screen = screen;
	}

	/** The graphics option: 0 low, 1 medium, 2 high. */
	final void setMode(byte mode) {
		tileMode = mode;
	}

	static byte getTileMode(Stage stage) {
		return stage.tileMode;
	}

	static Image[] getTileImages(Stage stage) {
		return stage.tileImages;
	}

	private static DataInputStream open(String path) throws IOException {
		InputStream in = Stage.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		return new DataInputStream(in);
	}

	/**
	 * Loads the level file levelPath + suffix: its tile layers, drawn with the images of the packs
	 * tilesPath + each name of tileSheets, one after the other, then its sprites, whose images are
	 * in the pack spritesPath.
	 */
	final void loadMap(String levelPath, String suffix, String[] tileSheets, String tilesPath, String spritesPath) throws IOException {
		spriteImages = TextUtil.loadImageSheets(spritesPath, null, null)[0];
		tileImages = new Image[0];
		for (int i = 0; i < tileSheets.length; i++) {
			Image[] sheet = TextUtil.loadImageSheets(tilesPath + tileSheets[i], null, null)[0];
			Image[] joined = new Image[tileImages.length + sheet.length];
			System.arraycopy(tileImages, 0, joined, 0, tileImages.length);
			System.arraycopy(sheet, 0, joined, tileImages.length, sheet.length);
			tileImages = joined;
		}
		GameScreen.addLargeProgress();
		DataInputStream in = open(levelPath + suffix);
		in.readInt();
		byte[][] animations = new byte[in.readByte()][];
		for (int i = 0; i < animations.length; i++) {
			animations[i] = new byte[in.readByte()];
			in.readFully(animations[i]);
		}
		board = new TileBoard(this, in.readByte(), animations.length > 0 ? animations : null, tileMode < 2);
		for (int i = 0; i < board.layers.length; i++) {
			short x = in.readShort();
			short y = in.readShort();
			short columns = in.readShort();
			short rows = in.readShort();
			short cellWidth = in.readShort();
			short cellHeight = in.readShort();
			short[][] tiles = new short[rows][columns];
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					tiles[row][column] = in.readShort();
				}
			}
			byte[] speeds = new byte[in.readByte()];
			in.readFully(speeds);
			board.layers[i] = new TileLayer(board, x, y, columns, rows, cellWidth, cellHeight, tiles, speeds);
			mapWidth = (short)Math.max(mapWidth, x + columns * cellWidth);
			mapHeight = (short)Math.max(mapHeight, y + rows * cellHeight);
			GameScreen.addLargeProgress();
		}
		readActors(in, (byte)0);
	}

	/** Reads the level's sprites again, those of rank entry and above. */
	final void enter(String levelPath, byte entry) throws IOException {
		DataInputStream in = open(levelPath);
		in.skipBytes(in.readInt());
		readActors(in, entry);
	}

	private void readActors(DataInputStream in, byte entry) throws IOException {
		actors = new Vector();
		closeDialog();
		for (int count = in.readShort(); count > 0; count--) {
			screen.readEntities(in, entry);
			GameScreen.addSmallProgress();
		}
		in.close();
	}

	final void addActor(Sprite sprite) {
		actors.addElement(sprite);
	}

	final boolean containsActor(Sprite sprite) {
		return actors.contains(sprite);
	}

	final Sprite findItem(byte linkId) {
		for (int i = 0; i < actors.size(); i++) {
			Sprite sprite = (Sprite)actors.elementAt(i);
			if (sprite.linkId == linkId) {
				return sprite;
			}
		}
		return null;
	}

	final void centerOn(Sprite sprite) {
		cameraX = (short)Math.max(0, Math.min(mapWidth - 240, sprite.posX + sprite.offsetX - 120));
		cameraY = (short)Math.max(0, Math.min(mapHeight - 320, sprite.posY + sprite.height / 2 - 160));
	}

	/** Moves the camera toward the focus: a lag-th of the way when easing, else straight there. */
	final void moveCamera(byte lag, boolean ease) {
		short x = cameraX;
		short y = cameraY;
		centerOn(focus);
		if (ease) {
			cameraX = (short)(x + (cameraX - x) / lag);
			cameraY = (short)(y + (cameraY - y) / lag);
		}
	}

	final void openDialog(String text) {
		screen.setDialog(text, (byte)10);
		scrollOffset = 53;
		waitTicks = 1;
	}

	private void closeDialog() {
		screen.setDialog(null, (byte)0);
		scrollOffset = 0;
		waitTicks = 0;
	}

	private static boolean pressed(GameCanvas input, int key) {
		return input.keysDown[key] && input.keyCounts[key] == 0;
	}

	final void update(GameCanvas input) {
		if (busy) {
			pauseMenu.update(input);
			return;
		}
		if (waitTicks != 0) {
			if (pressed(input, 0) || pressed(input, 1) || pressed(input, 2)) {
				closeDialog();
			}
			return;
		}
		if (GameScreen.menuPhase != 0) {
			return;
		}
		frame++;
		Hero player = (Hero)hero;
		boolean walking = input.keysDown[5] != input.keysDown[6];
		if (walking) {
			player.flipped = input.keysDown[5];
			player.posX += player.flipped ? -player.params[1] : player.params[1];
			player.posX = (short)Math.max(0, Math.min(mapWidth - player.width, player.posX));
		}
		if (player.onFloor && (pressed(input, 3) || pressed(input, 0))) {
			player.speedY = (short)-player.params[2];
		}
		if (pressed(input, 7)) {
			player.selected = (byte)((player.selected + 1) % 4);
		}
		if (player.speedY < 10) {
			player.speedY++;
		}
		int bottom = player.posY + player.height;
		int nextBottom = bottom + player.speedY;
		player.onFloor = false;
		for (int i = 0; i < actors.size(); i++) {
			Sprite floor = (Sprite)actors.elementAt(i);
			if (floor.active && GameScreen.isBetween500And509(floor.type) && player.speedY >= 0 && bottom <= floor.posY && nextBottom >= floor.posY
				&& player.posX < floor.posX + floor.width && floor.posX < player.posX + player.width) {
				nextBottom = floor.posY;
				player.speedY = 0;
				player.onFloor = true;
			}
		}
		player.posY = (short)(nextBottom - player.height);
		player.setAnimIndex((byte)(!player.onFloor ? 2 : walking ? frame / 3 % 2 : 0));
		if (player.safeTicks > 0) {
			player.safeTicks--;
		}
		for (int i = 0; i < actors.size() && GameScreen.menuPhase == 0 && waitTicks == 0; i++) {
			Sprite sprite = (Sprite)actors.elementAt(i);
			if (GameScreen.isBetween93And99(sprite.type) && (Hero.spawnFlags >> sprite.type - 93 & 1) != 0) {
				sprite.active = sprite.visible = false;
			}
			if (sprite != hero && sprite.active && sprite.touches(hero)) {
				player.hurt(sprite.checkTarget(hero));
				sprite.onEvent((byte)0, hero, null);
			}
		}
		if (player.posY > mapHeight) {
			GameScreen.menuPhase = 4;
		}
		moveCamera((byte)4, true);
	}

	final void paint(Graphics g) {
		short top = (short)(cameraY - scrollOffset);
		g.translate(-cameraX - g.getTranslateX(), -top - g.getTranslateY());
		g.setClip(cameraX, top, 240, 320);
		g.setColor(0);
		g.fillRect(cameraX, top, 240, 320);
		TileBoard.scrollTo(board, cameraX, top, (short)240, (short)320);
		TileBoard.paintBoard(board, g);
		for (int i = 0; i < actors.size(); i++) {
			((Sprite)actors.elementAt(i)).paint(g);
		}
		screen.paintOverlay(g, cameraX, cameraY, (short)240, (short)320, scrollOffset, (short)285, (short)(waitTicks != 0 ? 1 : 0));
		if (busy) {
			pauseMenu.paint(g, cameraX, top);
		}
	}

	final void release() {
		actors = null;
		board = null;
		tileImages = null;
		spriteImages = null;
	}
}
