/*
 * Owns a stage's tile layers and renders them in one of two ways. In the mode chosen by
 * cachedMode, a 6 by 6 grid of 66 by 88 offscreen images, 396 by 528 pixels in all, caches the
 * layers around the camera: scrollTo builds it on first use and after a jump past it, then tracks
 * camera motion and, once that passes a whole block, rotates rows or columns of the grid and
 * repaints only the blocks that came in, while paintBoard blits the 36 images. Otherwise scrollTo
 * only sets each layer's viewport and paintBoard draws the layers directly.
 */
package classes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileBoard {
	TileLayer[] layers;
	private Image[][] tileImages;
	private Graphics[][] tileGraphics;
	private short lastX;
	private short lastY;
	private short dragX;
	private short dragY;
	private short originX;
	private short originY;
	private boolean needsRebuild;
	final byte[][] animData;
	final boolean cached;
	final Stage stage;

	TileBoard(Stage stage, int layerCount, byte[][] animTable, boolean cachedMode) {
		this.stage = stage;
		layers = new TileLayer[layerCount];
		animData = animTable;
		cached = cachedMode;
		needsRebuild = true;
	}

	/**
	 * Rotates the grid by direction blocks along columns or rows, reusing the images that fall off
	 * one edge for the new edge, then moves the origin and repaints only those blocks. Example:
	 * horizontal direction 1 saves column 0, moves columns 1..5 to 0..4, puts the saved column at
	 * 5, adds 66 to originX and repaints column 5; direction -1 saves column 5, shifts right,
	 * reuses it as column 0 and repaints column 0.
	 */
	private void shiftBlocks(boolean horizontal, byte direction) {
		int layerCount = layers.length;
		int magnitude = Math.abs(direction);
		int boundary = 6 - magnitude;
		int min = direction > 0 ? 0 : boundary;
		int newStart = direction < 0 ? 0 : boundary;

		if (horizontal) {
			Image[][] backupImages = new Image[6][magnitude];
			Graphics[][] backupGraphics = new Graphics[6][magnitude];

			for (int col = 0; col < magnitude; col++) {
				int source = col + min;

				for (int row = 0; row < 6; row++) {
					backupImages[row][col] = tileImages[row][source];
					backupGraphics[row][col] = tileGraphics[row][source];
				}
			}

			if (direction > 0) {
				for (int col = 0; col < boundary; col++) {
					int source = col + direction;

					for (int row = 0; row < 6; row++) {
						tileImages[row][col] = tileImages[row][source];
						tileGraphics[row][col] = tileGraphics[row][source];
					}
				}
			} else {
				for (int col = 5; col > magnitude - 1; col--) {
					int source = col - magnitude;

					for (int row = 0; row < 6; row++) {
						tileImages[row][col] = tileImages[row][source];
						tileGraphics[row][col] = tileGraphics[row][source];
					}
				}
			}

			for (int col = 0; col < magnitude; col++) {
				int target = col + newStart;

				for (int row = 0; row < 6; row++) {
					tileImages[row][target] = backupImages[row][col];
					tileGraphics[row][target] = backupGraphics[row][col];
				}
			}
		} else {
			Image[][] backupImages = new Image[magnitude][6];
			Graphics[][] backupGraphics = new Graphics[magnitude][6];

			// Rows move as whole array references, so the vertical case needs no per-cell copy.
			for (int row = 0; row < magnitude; row++) {
				int source = row + min;
				backupImages[row] = tileImages[source];
				backupGraphics[row] = tileGraphics[source];
			}

			if (direction > 0) {
				for (int row = 0; row < boundary; row++) {
					int source = row + direction;
					tileImages[row] = tileImages[source];
					tileGraphics[row] = tileGraphics[source];
				}
			} else {
				for (int row = 5; row > magnitude - 1; row--) {
					int source = row - magnitude;
					tileImages[row] = tileImages[source];
					tileGraphics[row] = tileGraphics[source];
				}
			}

			for (int row = 0; row < magnitude; row++) {
				int target = row + newStart;
				tileImages[target] = backupImages[row];
				tileGraphics[target] = backupGraphics[row];
			}
		}

		int newEnd = newStart + magnitude;
		if (horizontal) {
			originX += direction * 66;
		} else {
			originY += direction * 88;
		}

		// The reused blocks are cleared to white, as a new image is, so no old tile stays where nothing
		// is painted.
		for (int index = newStart; index < newEnd; index++) {
			for (int cell = 0; cell < 6; cell++) {
				Graphics block = horizontal ? tileGraphics[cell][index] : tileGraphics[index][cell];
				block.setColor(0xFFFFFF);
				block.fillRect(0, 0, 66, 88);
			}
		}

		// Only layers that overlap the 396 by 528 cache area are painted into the new blocks.
		for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
			TileLayer layer;
			if (TextUtil.overlaps((layer = layers[layerIndex]).offsetX, layer.offsetY, layer.pixelWidth, layer.pixelHeight, originX, originY, 396, 528)) {
				if (horizontal) {
					for (int index = newStart; index < newEnd; index++) {
						short x = (short) (originX + index * 66);
						short y = originY;
						for (int row = 0; row < 6; row++) {
							// Blocks at negative world coordinates are left unpainted.
							if (x >= 0 && y >= 0) {
								layer.setViewport(x, y, (short) 66, (short) 88);
								layer.draw(tileGraphics[row][index], x, y);
								y += 88;
							} else {
								y += 88;
							}
						}
					}
				} else {
					for (int index = newStart; index < newEnd; index++) {
						short y = (short) (originY + index * 88);
						short x = originX;
						for (int col = 0; col < 6; col++) {
							if (x >= 0 && y >= 0) {
								layer.setViewport(x, y, (short) 66, (short) 88);
								layer.draw(tileGraphics[index][col], x, y);
								x += 66;
							} else {
								x += 66;
							}
						}
					}
				}
			}
		}
	}

	static void scrollTo(TileBoard board, short x, short y, short width, short height) {
		int layerCount = board.layers.length;
		if (board.cached) {
			// A move of the whole cache area or more, as to a checkpoint, rebuilds it: a shift reuses at
			// most 6 blocks.
			board.needsRebuild |= Math.abs(board.dragX + x - board.lastX) >= 396 || Math.abs(board.dragY + y - board.lastY) >= 528;
			if (!board.needsRebuild) {
				// dragX and dragY hold camera motion not yet absorbed by a shift and stay within
				// one block afterwards: a dragX of 70 shifts one column and leaves 4.
				board.dragX = (short) (board.dragX + (x - board.lastX));
				board.dragY = (short) (board.dragY + (y - board.lastY));
				if (Math.abs(board.dragX) >= 66) {
					board.shiftBlocks(true, (byte) (board.dragX / 66));
					board.dragX = (short) (board.dragX % 66);
				}

				if (Math.abs(board.dragY) >= 88) {
					board.shiftBlocks(false, (byte) (board.dragY / 88));
					board.dragY = (short) (board.dragY % 88);
				}
			} else {
				// The rebuild allocates all 36 blocks and paints every overlapping layer into
				// them.
				System.gc();
				board.tileImages = new Image[6][6];
				board.tileGraphics = new Graphics[6][6];

				int col;
				int row;
				for (row = 0; row < 6; row++) {
					for (col = 0; col < 6; col++) {
						board.tileImages[row][col] = Image.createImage(66, 88);
						board.tileGraphics[row][col] = board.tileImages[row][col].getGraphics();
					}
				}

				// Places the cache so the camera sits about one block in from its top-left corner.
				// Example: x 100 leaves remainder 34, more than half a block, so dragX is -32 and
				// originX is 100 - 66 + 32 = 66.
				col = x % 66;
				row = y % 88;
				board.dragX = (short) (col > 33 ? col - 66 : col);
				board.dragY = (short) (row > 44 ? row - 88 : row);
				board.originX = (short) (x - 66 - board.dragX);
				board.originY = (short) (y - 88 - board.dragY);

				for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
					TileLayer layer;
					if (TextUtil.overlaps((layer = board.layers[layerIndex]).offsetX, layer.offsetY, layer.pixelWidth, layer.pixelHeight, board.originX, board.originY, 396, 528)) {
						short cellY = board.originY;

						for (row = 0; row < 6; row++) {
							short cellX = board.originX;

							for (col = 0; col < 6; col++) {
								if (cellX >= 0 && cellY >= 0) {
									layer.setViewport(cellX, cellY, (short) 66, (short) 88);
									layer.draw(board.tileGraphics[row][col], cellX, cellY);
									cellX += 66;
								} else {
									cellX += 66;
								}
							}

							cellY += 88;
						}
					}
				}

				// Later calls take the incremental path.
				board.needsRebuild = false;
			}

			// Kept so the next call can measure motion and paintBoard can position the blocks.
			board.lastX = x;
			board.lastY = y;
		} else {
			for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
				board.layers[layerIndex].setViewport(x, y, width, height);
			}
		}
	}

	static void paintBoard(TileBoard board, Graphics painter) {
		if (board.cached) {
			// Recomputes the cache origin from the last camera position and drag, which matches
			// originX and originY after each scrollTo.
			short top = (short) (board.lastY - 88 - board.dragY);
			short left = (short) (board.lastX - 66 - board.dragX);

			for (int row = 0; row < 6; row++) {
				short x = left;

				for (int col = 0; col < 6; col++) {
					painter.drawImage(board.tileImages[row][col], x, top, 0);
					x += 66;
				}

				top += 88;
			}
		} else {
			int layerCount = board.layers.length;

			for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
				// Zero camera offsets place the tiles at their world positions.
				board.layers[layerIndex].draw(painter, (short) 0, (short) 0);
			}
		}
	}
}
