/*
 * A thing of a level that the hero meets: floors, pick-ups, goals, checkpoints, dialog triggers and
 * the other objects of the level's records, each with its bytes of parameters and its flags. A
 * checkpoint (type 30) stores the hero's state when touched: params 0 the hero's animation, 1-5 its
 * params, 6 the goal flags, and a copy of its item counts.
 */
package classes;

final class Item extends Sprite {
	final boolean[] flags = new boolean[16];
	/** The rank threshold with which the level is entered again from this checkpoint. */
	final byte levelId;
	private byte sequence;
	private byte[] items;
	private short rangeStart;
	private short rangeEnd;
	private boolean startAtEnd;

	Item(short type, short x, short y, byte style, byte linkId, byte rank, byte paramCount) {
		super(GameScreen.instance.stage, type, x, y, style, linkId, rank);
		params = new byte[paramCount];
		levelId = rank;
	}

	final void setFlag(int index, boolean value) {
		flags[index] = value;
	}

	/** Stores value in params index and index + 1, high byte first. */
	final void setShortAt(int index, short value) {
		params[index] = (byte)(value >> 8);
		params[index + 1] = (byte)value;
	}

	/** The next free index among the things linked to this item. */
	final byte getSequence() {
		return sequence++;
	}

	/** Whether the item starts at the far end of its range, and in which state. */
	final void setLimit(boolean atEnd, byte startState) {
		startAtEnd = atEnd;
		state = startState;
	}

	/** The stretch the item moves along: length pixels from start (Short.MIN_VALUE: where it stands) on axis 0 (x) or 1 (y). */
	final void setRange(int length, short start, byte axis) {
		rangeStart = start != Short.MIN_VALUE ? start : axis == 0 ? posX : posY;
		rangeEnd = (short)(rangeStart + length);
	}

	final byte[] copyItems() {
		byte[] copy = new byte[items.length];
		System.arraycopy(items, 0, copy, 0, items.length);
		return copy;
	}

	/** The hero has touched the item. */
	public final void onEvent(byte eventId, Sprite source, Object payload) {
		Hero hero = (Hero)source;
		if (type == 30) {
			hero.params[3] = hero.selected;
			params[0] = hero.animIndex;
			System.arraycopy(hero.params, 0, params, 1, 5);
			params[6] = Hero.spawnFlags;
			items = new byte[4];
			System.arraycopy(hero.counts, 0, items, 0, 4);
			hero.savedState = this;
		} else if (GameScreen.isBetween150And199(type)) {
			hero.counts[params[0]] += params[1];
			active = visible = false;
		} else if (GameScreen.isBetween93And99(type)) {
			Hero.spawnFlags |= 1 << type - 93;
			Hero.collected++;
			active = visible = false;
			((StatusBar)stage.statusBar).setStatus(true);
			if (Hero.collected == 3) {
				GameScreen.menuPhase = 1;
			}
		} else if (type == 1) {
			stage.openDialog(LevelLoader.cache[params[0]]);
			active = false;
		}
	}
}
