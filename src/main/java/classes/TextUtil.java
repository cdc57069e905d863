/*
 * Resource loading and the small helpers that every screen shares: text lines, word wrapping, the
 * image packs, random numbers, tinting and rectangle overlap.
 *
 * A .fpi image pack holds a byte count of sheets; each sheet a byte count of images, and each image
 * an int length followed by that many bytes of a PNG file.
 */
package classes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class TextUtil {
	private static final Random random = new Random();

	/**
	 * Reads an image pack into [sheet][image]. Only the images listed in pick (all when null) of the
	 * sheets listed in sheets (all when null) are decoded; the others stay null.
	 */
	static Image[][] loadImageSheets(String path, short[] pick, short[] sheets) throws IOException {
		InputStream stream = TextUtil.class.getResourceAsStream(path);
		if (stream == null) {
			throw new IOException(path);
		}
		DataInputStream in = new DataInputStream(stream);
		Image[][] result = new Image[in.readByte()][];
		for (int s = 0; s < result.length; s++) {
			result[s] = new Image[in.readByte()];
			for (int i = 0; i < result[s].length; i++) {
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				if (contains(sheets, s) && contains(pick, i)) {
					result[s][i] = Image.createImage(png, 0, png.length);
				}
			}
		}
		in.close();
		return result;
	}

	private static boolean contains(short[] list, int value) {
		if (list == null) {
			return true;
		}
		for (int i = 0; i < list.length; i++) {
			if (list[i] == value) {
				return true;
			}
		}
		return false;
	}

	/** Reads a UTF-8 text resource into its lines, from line first on. */
	static String[] readLines(String path, int first) throws IOException {
		InputStream in = TextUtil.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		String text = new String(bytes.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[Math.max(0, lines.size() - first)];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String)lines.elementAt(first + i);
		}
		return result;
	}

	/** Reads a text resource and wraps each of its lines to the 220 pixels of a help page. */
	static String[] loadWrappedLines(String path, BitmapFont font) throws IOException {
		String[] lines = readLines(path, 0);
		Vector wrapped = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String[] parts = wrapText(lines[i], 220, font);
			if (parts.length == 0) {
				wrapped.addElement("");
			}
			for (int p = 0; p < parts.length; p++) {
				wrapped.addElement(parts[p]);
			}
		}
		String[] result = new String[wrapped.size()];
		wrapped.copyInto(result);
		return result;
	}

	/** Breaks text at spaces into lines no wider than width; a longer word stands on its own line. */
	static String[] wrapText(String text, int width, BitmapFont font) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			start = end + 1;
			if (word.length() == 0) {
				continue;
			}
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.stringWidth(joined) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
		}
		if (line.length() > 0) {
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The indexes of the lines that are exactly marker. */
	static int[] findLines(String[] lines, String marker) {
		int count = 0;
		int[] found = new int[lines.length];
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].compareTo(marker) == 0) {
				found[count++] = i;
			}
		}
		int[] result = new int[count];
		System.arraycopy(found, 0, result, 0, count);
		return result;
	}

	/** A random number from 0 to 7. */
	static int random() {
		return randomUpTo(8);
	}

	/** A random number from 0 to limit - 1. */
	static int randomUpTo(int limit) {
		return (random.nextInt() >>> 1) % limit;
	}

	/** A random number from low to high, both included. */
	static int randomBetween(int low, int high) {
		return low + randomUpTo(high - low + 1);
	}

	/** A copy of image with offset added to each colour channel: -230 is nearly black, 0 as is. */
	static Image tintImage(Image image, int offset) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			int color = pixel & 0xFF000000;
			for (int shift = 0; shift < 24; shift += 8) {
				int channel = (pixel >> shift & 0xFF) + offset;
				color |= (channel < 0 ? 0 : channel > 255 ? 255 : channel) << shift;
			}
			pixels[i] = color;
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	/** Whether two rectangles, each given by its corner and size, share any pixel. */
	static boolean overlaps(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
		return x < x2 + width2 && x2 < x + width && y < y2 + height2 && y2 < y + height;
	}
}
