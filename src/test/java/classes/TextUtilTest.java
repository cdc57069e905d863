/*
 * Calls TextUtil's static functions directly with a bitmap font loaded from the resources, so none
 * of these tests needs the game to be started.
 */
package classes;

import static org.junit.Assert.*;

import org.junit.Test;

/** The text rules that the screens rest on: wrapping, markers, lines, overlap. */
public class TextUtilTest {
	static final BitmapFont font = new BitmapFont("/fonts/font.ffp", true);

	@Test
	public void wrappingKeepsEveryWordWithinTheWidthAndALongWordAlone() {
		// The double space before the long word must vanish from the rejoined text. A line may be
		// wider than 100 only if it holds a single word, as the last line does, and empty text
		// gives no lines.
		String[] lines = TextUtil.wrapText("Three friends meet in a smoky bar  Unbreakablewordofgreatlength", 100, font);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 100 || lines[i].indexOf(' ') < 0);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		assertEquals("Three friends meet in a smoky bar Unbreakablewordofgreatlength", joined.toString());
		assertEquals("Unbreakablewordofgreatlength", lines[lines.length - 1]);
		assertEquals(0, TextUtil.wrapText("", 100, font).length);
	}

	@Test
	public void findLinesGivesTheIndexesOfExactMarkersOnly() {
		// "[brief] " with a trailing space does not count as a marker.
		assertArrayEquals(new int[]{1, 4}, TextUtil.findLines(new String[]{"a", "[brief]", "[brief] ", "b", "[brief]"}, "[brief]"));
	}

	@Test
	public void readLinesKeepsBlankLinesAndStartsAtTheLineGiven() throws Exception {
		String[] about = TextUtil.readLines("/en/about.txt", 0);
		assertEquals("", about[3]);
		assertEquals(about[1], TextUtil.readLines("/en/about.txt", 1)[0]);
		assertEquals(54, TextUtil.readLines("/en/strings.txt", 0).length);
	}

	@Test
	public void rectanglesThatOnlyMeetAtAnEdgeDoNotOverlap() {
		// A 10 by 10 square at 0, 0 ends at 10, so a square starting at 9 overlaps it but one
		// starting exactly at 10 only touches it.
		assertTrue(TextUtil.overlaps(0, 0, 10, 10, 9, 9, 5, 5));
		assertFalse(TextUtil.overlaps(0, 0, 10, 10, 10, 0, 5, 5));
		assertFalse(TextUtil.overlaps(0, 0, 10, 10, 0, 10, 5, 5));
	}
}
