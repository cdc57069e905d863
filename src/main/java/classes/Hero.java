/*
 * A character of the level. Type 0 is the player: params 0 its health, 1 its walking speed, 2 its
 * jumping speed, 3 the selected item; it carries a count of each of the four items, and the goal
 * flags (a bit for each of the three goals) and their count are kept for the level being played.
 * Types 10-14 are the other characters.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class Hero extends Sprite {
	static byte collected;
	static byte spawnFlags;
	short fillWidth;
	short fillMax;
	short maxHealth;
	byte selected;
	byte[] counts = new byte[4];
	Item savedState;
	short speedY;
	boolean onFloor;
	byte safeTicks;

	Hero(short type, short x, short y, byte style, boolean flipped, byte variant, byte[] params, byte startState, boolean active, short range, byte linkId, byte rank) {
		super(GameScreen.instance.stage, type, x, y, style, linkId, rank);
		this.flipped = flipped;
		this.active = active;
		this.params = params != null ? params : new byte[5];
		if (type == 0) {
			spawnFlags = 0;
			collected = 0;
			setMaxHealth(this.params[0]);
			selected = this.params[3];
		}
		setup(startState);
	}

	final void setMaxHealth(short health) {
		maxHealth = health;
		fillMax = health;
		fillWidth = health;
	}

	final boolean isRestoreNeeded() {
		return fillWidth <= 0;
	}

	/** Stops all motion before the hero is put back at a checkpoint. */
	final void clearState() {
		speedY = 0;
		onFloor = false;
		safeTicks = 0;
		active = true;
		visible = true;
	}

	final void setAnimIndex(byte index) {
		animIndex = index;
	}

	/**
	 * Puts the hero back into play from its params: safe from harm for safeTicks frames, at height y
	 * (Short.MIN_VALUE: standing on the saved checkpoint's ground), collidable as given.
	 */
	final void applyState(int safeTicks, short y, boolean collidable) {
		this.safeTicks = (byte)safeTicks;
		posY = y != Short.MIN_VALUE ? y : (short)(savedState.posY + savedState.height - height);
		this.collidable = collidable;
		selected = params[3];
		collected = 0;
		for (int bit = 0; bit < 3; bit++) {
			collected += spawnFlags >> bit & 1;
		}
	}

	/** Takes damage from the bar unless still safe from the last hit. */
	final void hurt(byte damage) {
		if (damage > 0 && safeTicks == 0) {
			fillWidth -= damage;
			safeTicks = 25;
			GameScreen.vibrate();
		}
	}

	final void paint(Graphics g) {
		if (safeTicks % 4 < 2) {
			super.paint(g);
		}
	}
}
