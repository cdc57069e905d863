/*
 * Holds one grid of tile ids placed at a fixed pixel offset and paints the part of it that lies
 * inside a camera rectangle. The constructor resolves or prepares animated tiles according to the
 * stage's tile mode. setViewport turns a camera rectangle into an inclusive range of rows and
 * columns plus a visibility flag, and draw then uses them, so setViewport must run before each
 * draw with the same camera.
 */
package classes;

import javax.microedition.lcdui.Graphics;

final class TileLayer {
	/**
	 * Indexed [row][column]; 0 means an empty cell, a negative value is an animated tile, and a
	 * positive value indexes the stage's tile images.
	 */
	final short[][] tiles;
	private byte[] frameIndexes;
	private byte[] frameBanks;
	private byte[] frameDelays;
	private byte[] frameSpeeds;
	private byte frameCount;
	private byte bankCount;
	private final short cellWidth;
	private final short cellHeight;
	private final short columns;
	private final short rows;
	private int viewStartColumn;
	private int viewStartRow;
	private int viewEndColumn;
	private int viewEndRow;
	final short offsetX;
	final short offsetY;
	private boolean visible;
	private short clipDeltaX;
	private short clipDeltaY;
	int pixelWidth;
	int pixelHeight;
	private final TileBoard owner;

	public TileLayer(TileBoard owner, short originX, short originY, short numColumns, short numRows, short columnWidth, short rowHeight, short[][] tileMap, byte[] animSpeeds) {
		this.owner = owner;
		offsetX = originX;
		offsetY = originY;
		columns = numColumns;
		rows = numRows;
		cellWidth = columnWidth;
		cellHeight = rowHeight;
		pixelWidth = columns * cellWidth;
		pixelHeight = rows * cellHeight;
		tiles = tileMap;
		if (owner.animData != null) {
			switch (Stage.getTileMode(owner.stage)) {
				case 0: {
					short tileId;
					for (int row = 0; row < numRows; row++) {
						for (int col = 0; col < numColumns; col++) {
							tileId = tiles[row][col];
							// Mode 0 bakes each animated tile to its first frame once, so draw
							// later sees no negative ids from this path.
							if (tileId < 0) {
								tiles[row][col] = (short) owner.animData[-tileId & 0x7FF][0];
							}
						}
					}
				}
				break;
				case 1:
				case 2:
					frameCount = (byte) owner.animData.length;
					frameIndexes = new byte[frameCount];
					// The bank arrays exist only when more than one speed is given, and index 0
					// gets no delay or speed; bank 0 tiles read the per-animation frameIndexes in
					// draw instead.
					if (animSpeeds.length > 1) {
						bankCount = (byte) animSpeeds.length;
						frameBanks = new byte[bankCount];
						frameDelays = new byte[bankCount];
						frameSpeeds = new byte[bankCount];
						for (int bank = 1; bank < bankCount; bank++) {
							frameDelays[bank] = (byte) TextUtil.randomBetween(3, 30);
							frameSpeeds[bank] = (byte) (animSpeeds[bank] * 3);
						}
					}
					break;
			}
		}
	}

	public final void setViewport(short cameraX, short cameraY, short viewWidth, short viewHeight) {
		int left;
		int startX = cameraX;
		int clippedWidth = viewWidth;
		// A layer at a non-zero offset is clipped to its own extent. Example: offsetX 100, cameraX
		// 40 and viewWidth 66 give clipDeltaX 60, left 6 and startX 0, so only the first 6 pixels
		// of the layer are in view. A negative left means the layer lies wholly outside the view
		// horizontally, so it is hidden.
		if (offsetX != 0) {
			clipDeltaX = (short) (offsetX - cameraX);
			if (clipDeltaX >= 0) {
				left = clippedWidth + cameraX - offsetX;
				startX = 0;
				clippedWidth = pixelWidth;
			} else {
				left = offsetX + pixelWidth - cameraX;
				startX = -clipDeltaX;
			}
			if (left < 0) {
				visible = false;
				return;
			}
			clippedWidth = clippedWidth < left ? clippedWidth : left;
		}
		viewStartColumn = startX / cellWidth;
		// The end column is inclusive and may pass the last grid column until it is clamped below.
		viewEndColumn = (startX + clippedWidth) / cellWidth;
		int startY = cameraY;
		int clippedHeight = viewHeight;
		if (offsetY != 0) {
			clipDeltaY = (short) (offsetY - cameraY);
			if (clipDeltaY >= 0) {
				startY = 0;
				left = viewHeight + cameraY - offsetY;
				clippedHeight = pixelHeight;
			} else {
				left = offsetY + pixelHeight - cameraY;
				startY = -clipDeltaY;
			}
			if (left < 0) {
				visible = false;
				return;
			}
			clippedHeight = clippedHeight < left ? clippedHeight : left;
		}
		viewStartRow = startY / cellHeight;
		viewEndRow = (startY + clippedHeight) / cellHeight;
		if (viewEndColumn >= columns) viewEndColumn = columns - 1;
		if (viewEndRow >= rows) viewEndRow = rows - 1;
		visible = true;
	}

	public final void draw(Graphics painter, short cameraX, short cameraY) {
		short tileIndex;
		if (!visible) return;
		// The first visible cell is placed relative to the camera, so a partly visible edge tile
		// can start at a negative screen coordinate.
		int screenX = offsetX + viewStartColumn * cellWidth - cameraX;
		int screenY = offsetY + viewStartRow * cellHeight - cameraY;
		for (int row = viewStartRow; row <= viewEndRow; row++) {
			int x = screenX;
			short[] tileRow = tiles[row];
			for (int column = viewStartColumn; column <= viewEndColumn; column++) {
				// Id 0 is skipped, leaving that cell undrawn.
				if ((tileIndex = tileRow[column]) != 0) {
					if (tileIndex < 0) {
						// negative ids: the low 11 bits select the animation, the bits above them the bank
						byte[] animTileIds;
						byte frameIndex;
						if (owner.cached) {
							animTileIds = owner.animData[-tileIndex & 0x7FF];
							frameIndex = frameIndexes[-tileIndex & 0x7FF];
						} else {
							// Example: id -2050 negates to 2050, giving animation 2050 & 0x7FF = 2
							// and bank 2048 >> 11 = 1, so the frame comes from frameBanks[1].
							int bankIndex = (-tileIndex & ~0x7FF) >> 11;
							int animation = -tileIndex & 0x7FF;
							animTileIds = owner.animData[animation];
							if (bankIndex == 0) {
								frameIndex = frameIndexes[animation];
							} else {
								frameIndex = frameBanks[bankIndex];
							}
						}
						tileIndex = animTileIds[frameIndex];
					}
					painter.drawImage(Stage.getTileImages(owner.stage)[tileIndex], x, screenY, 0);
				}
				x += cellWidth;
			}
			screenY += cellHeight;
		}
	}
}
