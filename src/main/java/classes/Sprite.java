/*
 * Anything placed on the stage: its type, position, image (the style picks it in the stage's sprite
 * images, the animation index steps from there), the flags a level's entity records set, and the
 * hooks that the stage calls: onEnter and onExit around a state change, onEvent when the hero
 * touches it, and checkTarget, the damage it deals to what touches it.
 */
package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
	final Stage stage;
	final short type;
	short posX;
	short posY;
	short offsetX;
	short width;
	short height;
	final byte style;
	byte animIndex;
	final byte linkId;
	final byte rank;
	byte state;
	byte[] params;
	boolean active = true;
	boolean visible = true;
	boolean solid;
	boolean bounded;
	boolean animated;
	boolean reversed;
	boolean blocking = true;
	boolean pushable;
	boolean climbable;
	boolean collidable;
	boolean flipped;

	Sprite(Stage stage, short type, short x, short y, byte style, byte linkId, byte rank) {
		this.stage = stage;
		this.type = type;
		this.posX = x;
		this.posY = y;
		this.style = style;
		this.linkId = linkId;
		this.rank = rank;
		Image image = image();
		width = (short)(image == null ? 16 : image.getWidth());
		height = (short)(image == null ? 16 : image.getHeight());
		offsetX = (short)(width / 2);
	}

	final Image image() {
		Image[] images = stage.spriteImages;
		int index = style + animIndex;
		return index < images.length ? images[index] : null;
	}

	final void setState(byte newState) {
		onExit();
		state = newState;
		onEnter();
	}

	/** Puts the sprite into its first state once the level's record has set its flags. */
	final void setup(byte startState) {
		setState(startState);
	}

	final boolean touches(Sprite other) {
		return TextUtil.overlaps(posX, posY, width, height, other.posX, other.posY, other.width, other.height);
	}

	void paint(Graphics g) {
		Image image = image();
		if (visible && image != null) {
			g.drawImage(image, posX, posY, 0);
		}
	}

	protected void onEnter() {
	}

	protected void onExit() {
	}

	public void onEvent(byte eventId, Sprite source, Object payload) {
	}

	protected byte checkTarget(Sprite other) {
		return 0;
	}
}
