/*
 * The texts of the level being played: its section of the tutorial lines, which the dialog
 * triggers show by index.
 */
package classes;

final class LevelLoader {
	static String[] cache;

	/** Caches the lines between the level's "[tutorial]" marker and the next one. */
	static void load(byte level) {
		String[] lines = GameScreen.tutorialLines;
		int[] marks = TextUtil.findLines(lines, "[tutorial]");
		int start = marks[level] + 1;
		int end = level + 1 < marks.length ? marks[level + 1] : lines.length;
		cache = new String[end - start];
		System.arraycopy(lines, start, cache, 0, cache.length);
	}
}
