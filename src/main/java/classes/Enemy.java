/*
 * An enemy sprite with no behaviour of its own: type 73 starts inactive, every instance starts in
 * state 0, and the hooks do nothing except checkTarget, which always answers 1.
 */
package classes;

final class Enemy extends Sprite {
	Enemy(Stage stage, short type, short x, short y, byte style, byte linkId, byte rank) {
		super(stage, type, x, y, style, linkId, rank);
		if (this.type == 73) this.active = false;
		setState((byte) 0);
	}

	protected final void onEnter() {
	}

	protected final void onExit() {
	}

	public final void onEvent(byte eventId, Sprite source, Object payload) {
	}

	protected final byte checkTarget(Sprite other) {
		return 1;
	}

	protected final byte checkSource(Sprite other) {
		return 0;
	}

	protected final byte getStep(byte collisionId) {
		return 0;
	}

	protected final byte getDelay(byte states) {
		return 0;
	}
}
