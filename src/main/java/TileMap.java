/*
 * Loads a tile map from a stream, draws it, and answers tile-flag and trigger-area questions for
 * sprites. Drawing goes one of two ways: straight to the screen, or through a wrap-around back
 * buffer that is refreshed one edge row or column at a time as the view moves. load must run
 * first. setViewport then fixes the scroll limits and the view size in tiles, and ensureBuffer
 * creates the off-screen image in buffered mode. scrollTo must be given a position before draw is
 * given the same one, so both work from the same viewTileX. Tile lookups wrap, so coordinates
 * outside the map repeat it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	// Number of tile columns in tileImage.
	public static int count = 0;
	public static Image tileImage;
	public int mapWidth;
	public int mapHeight;
	/**
	 * Row-major tile ids, indexed x + y * mapWidth and read as 0..255. Id 0 is empty, ids 1 and 2
	 * draw sheet frames 0 and 1, and higher ids go through frameTable.
	 */
	private byte[] tiles;
	private int viewWidth;
	private int viewHeight;
	/**
	 * tileSize must stay equal to 1 << tileShift: tile/pixel conversions use the shift, while
	 * clips and buffer sizes use the size.
	 */
	public static int tileShift = 4;
	public static int tileSize = 16;
	public int pixelHeight;
	private int viewTileX;
	private int viewTileY;
	/**
	 * Buffer slot, in tiles, holding the view's top-left tile. The back buffer is used as a ring,
	 * so scrolling moves this origin instead of copying pixels.
	 */
	private int scrollX;
	private int scrollY;
	private int viewTilesX;
	private int viewTilesY;
	private Image backBuffer;
	private boolean buffered;
	private Graphics graphics;
	public byte type;
	public int originX;
	public int originY;
	public int spacingX;
	public int spacingY;
	/**
	 * Flag byte per tile id: bit 1 is tested by isSolid, bit 16 by isMarked.
	 */
	private byte[] tileFlags;
	/**
	 * Indexed by tile id minus 3. Holds the sheet frame minus 2.
	 */
	private int[] frameTable;
	public int[] objects;
	/**
	 * Per object: the high nibble is the trigger width and the low nibble the height, in tiles.
	 */
	public byte[] objectOffsets;
	public boolean[] objectActive;
	public boolean[] objectHidden;
	/**
	 * Written by each in-bounds hasFlags call as a side result.
	 */
	public int cellX;
	public int cellY;
	/**
	 * Added to the x given to scrollTo and draw before any tile math.
	 */
	public int pixelOffset;
	/**
	 * Clamp range for the view's top-left tile, set by setViewport.
	 */
	private int minTileX;
	private int minTileY;
	private int maxTileX;
	private int maxTileY;

	public static final int tileCenter(int tile) {
		// Pixel centre of a tile, e.g. tile 3 gives 48 + 8 = 56.
		return (tile << tileShift) + (tileSize / 2);
	}

	public static final int tileOrigin(int tile) {
		return tile << tileShift;
	}

	public final void ensureBuffer(int width, int height) {
		if (buffered) {
			// Same sizing as viewTilesX in setViewport: enough whole tiles to cover a view at any
			// sub-tile offset, e.g. width 176 gives (185 >> 4) + 1 = 12 columns. The image is
			// created only once, so later sizes are ignored.
			int cols = ((width + (tileSize >> 1)) + 1 >> tileShift) + 1;
			int rows = ((height + (tileSize >> 1)) + 1 >> tileShift) + 1;
			if (backBuffer == null) {
				this.backBuffer = Image.createImage(cols * tileSize,
						rows * tileSize);
				graphics = this.backBuffer.getGraphics();
			}
		}
	}

	public static final int wrap(int num, int max) {
		// Maps num into 0..max-1, e.g. wrap(-3, 10) = 7 and wrap(23, 10) = 3. max must be
		// positive.
		while (num < 0) {
			num += max;
		}

		if (num >= max) {
			num %= max;
		}

		return num;
	}

	public TileMap(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	public final boolean scrollTo(int x, int y) {
		if (buffered) {
			x += pixelOffset;
			int deltaX = viewTileX;
			int deltaY = viewTileY;
			// The new top-left tile is clamped so the view stays within the setViewport limits.
			viewTileX = x >> tileShift;
			viewTileY = y >> tileShift;
			if (viewTileX < minTileX) {
				viewTileX = minTileX;
			}

			if (viewTileY < minTileY) {
				viewTileY = minTileY;
			}

			if (viewTileX > maxTileX) {
				viewTileX = maxTileX;
			}

			if (viewTileY > maxTileY) {
				viewTileY = maxTileY;
			}

			deltaX = viewTileX - deltaX;
			deltaY = viewTileY - deltaY;
			// Returns false when the clamped tile is unchanged, so the buffer still holds the
			// right tiles.
			if (deltaX == 0 && deltaY == 0) {
				return false;
			} else {
				int endX = viewTileX + viewTilesX;
				int endY = viewTileY + viewTilesY;
				// A step of one tile per axis advances the ring origin and redraws only the newly
				// exposed edge. E.g. with 12 columns, scrollX 0 and viewTileX going from 5 to 6:
				// scrollX becomes 1, and column 17 lands in slot wrap(17 - 6 + 1, 12) = 0, which
				// column 5 just vacated.
				if (Math.abs(deltaX) < 2 && Math.abs(deltaY) < 2) {
					scrollX = wrap(scrollX + deltaX, viewTilesX);
					scrollY = wrap(scrollY + deltaY, viewTilesY);
					int i;
					if (deltaY > 0) {
						for (i = viewTileX; i < endX; ++i) {
							drawTile(i, endY - 1);
						}
					}

					if (deltaY < 0) {
						for (i = viewTileX; i < endX; ++i) {
							drawTile(i, viewTileY);
						}
					}

					if (deltaX > 0) {
						for (i = viewTileY; i < endY; ++i) {
							drawTile(endX - 1, i);
						}
					}

					if (deltaX < 0) {
						for (i = viewTileY; i < endY; ++i) {
							drawTile(viewTileX, i);
						}
					}

					return true;
				} else {
					// Larger jumps, including the first call after setViewport, repaint every slot
					// from a reset origin.
					scrollX = 0;
					scrollY = 0;

					for (int tileX = viewTileX; tileX < endX; ++tileX) {
						for (int tileY = viewTileY; tileY < endY; ++tileY) {
							drawTile(tileX, tileY);
						}
					}

					return true;
				}
			}
		} else {
			return false;
		}
	}

	public final void draw(int x, int y) {
		// Unbuffered drawing is skipped while GameScreen.locked is set.
		if (!GameScreen.locked || buffered) {
			x += pixelOffset;
			if (buffered) {
				// fineX is the sub-tile pixel offset of the view inside its first tile; it relies
				// on viewTileX set by a prior scrollTo for the same position.
				int fineX = x - (viewTileX << tileShift);
				int fineY = y - (viewTileY << tileShift);
				// offX is the screen width served before the buffer's right edge, after which the
				// ring wraps back to buffer x 0. E.g. 12 columns, scrollX 10, fineX 5: offX = 32 -
				// 5 = 27, and the rest comes from buffer x 0 at screen x 27.
				int offX = Math.min(viewWidth,
						(viewTilesX - scrollX << tileShift) - fineX);
				int offY = Math.min(viewHeight,
						(viewTilesY - scrollY << tileShift) - fineY);
				int w2 = viewWidth - offX;
				int h2 = viewHeight - offY;
				if (offX > 0 && offY > 0) {
					// Up to four blits, each clipped to one quadrant: unwrapped, wrapped in x,
					// wrapped in y, and wrapped in both.
					GMIDlet.graphics.setClip(0, 0, offX, offY);
					GMIDlet.graphics.drawImage(backBuffer, -(fineX + (scrollX << tileShift)),
							-(fineY + (scrollY << tileShift)),
							Graphics.TOP | Graphics.LEFT);
				}

				if (w2 > 0 && offY > 0) {
					GMIDlet.graphics.setClip(offX, 0, w2, offY);
					GMIDlet.graphics.drawImage(backBuffer, offX,
							-(fineY + (scrollY << tileShift)),
							Graphics.TOP | Graphics.LEFT);
				}

				if (offX > 0 && h2 > 0) {
					GMIDlet.graphics.setClip(0, offY, offX, h2);
					GMIDlet.graphics.drawImage(backBuffer, -(fineX + (scrollX << tileShift)),
							offY, Graphics.TOP | Graphics.LEFT);
				}

				if (w2 > 0 && h2 > 0) {
					GMIDlet.graphics.setClip(offX, offY, w2, h2);
					GMIDlet.graphics.drawImage(backBuffer, offX, offY, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Without a buffer, every visible tile is drawn straight to the screen each call,
				// with scroll 0, so slot x is just tileX - viewTileX.
				viewTileX = x >> tileShift;
				viewTileY = y >> tileShift;
				if (viewTileX < minTileX) {
					viewTileX = minTileX;
				}

				if (viewTileY < minTileY) {
					viewTileY = minTileY;
				}

				if (viewTileX > maxTileX) {
					viewTileX = maxTileX;
				}

				if (viewTileY > maxTileY) {
					viewTileY = maxTileY;
				}

				int endX = viewTileX + viewTilesX;
				int endY = viewTileY + viewTilesY;
				graphics = GMIDlet.graphics;
				scrollX = 0;
				scrollY = 0;
				x -= viewTileX << tileShift;
				y -= viewTileY << tileShift;
				// The translation applies the sub-tile offset to all tile draws and is undone
				// afterwards.
				GMIDlet.graphics.translate(-x, -y);

				for (int tileX = viewTileX; tileX < endX; ++tileX) {
					for (int tileY = viewTileY; tileY < endY; ++tileY) {
						drawTile(tileX, tileY);
					}
				}

				GMIDlet.graphics.translate(x, y);
			}
		}
	}

	private void drawTile(int tileX, int tileY) {
		// wrap makes tile lookups repeat the map beyond its edges.
		int tile = tiles[wrap(tileX, mapWidth)
				+ wrap(tileY, mapHeight) * mapWidth] & 255;
		// Empty tiles are skipped on the screen but painted black in the buffer, to erase what the
		// slot held before.
		if (tile != 0 || buffered) {
			int x = wrap(tileX - viewTileX + scrollX, viewTilesX)
					<< tileShift;
			int y = wrap(tileY - viewTileY + scrollY, viewTilesY)
					<< tileShift;
			int frame = tile - 1;
			// The clip limits the whole-sheet draw below to this one tile.
			graphics.setClip(x, y, tileSize, tileSize);
			if (tile != 0) {
				if (tile > 2) {
					// The frame picks a sheet cell at column frame % count, row frame / count.
					// E.g. with count 8, frame 10 shifts the sheet by (-32, -16).
					frame = frameTable[tile - 3] + 2;
				}

				graphics.drawImage(tileImage,
						x - (frame % count << tileShift),
						y - (frame / count << tileShift), Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setColor(0);
				graphics.fillRect(x, y, tileSize, tileSize);
			}
		}
	}

	private void drawTileIfVisible(int left, int top) {
		// Redraws only if the tile lies inside the current view window.
		if (left >= viewTileX && left < viewTileX + viewTilesX
				&& top >= viewTileY && top < viewTileY + viewTilesY) {
			drawTile(left, top);
		}
	}

	public final void load(DataInputStream dis) throws IOException {
		// The stream order is fixed: header, tiles, frame table, flags, then objects.
		type = dis.readByte();
		dis.readByte();
		dis.readByte();
		mapWidth = dis.readShort();
		mapHeight = dis.readShort();
		buffered = dis.readByte() != 0;
		originX = dis.readByte();
		originY = dis.readByte();
		spacingX = dis.readShort();
		spacingY = dis.readShort();

		tiles = new byte[mapWidth * mapHeight];
		dis.readFully(tiles);

		int frameCount = dis.readByte() & 255;
		int tileTypes = (dis.readByte() & 255) + 1;
		frameTable = new int[tileTypes];

		for (; frameCount > 0; --frameCount) {
			// The stored frame minus 3, plus the 2 added in drawTile, draws sheet frame stored -
			// 1. Tile ids not listed keep 0 and draw frame 2.
			int frame = dis.readShort() - 3;
			frameTable[(dis.readByte() & 255) - 3] = frame;
		}

		byte defaultFlags = dis.readByte();
		// Covers ids 0..tileTypes+2. Ids 0 to 2 are then cleared, so they never pass isSolid or
		// isMarked.
		tileFlags = new byte[tileTypes + 3];
		for (int i = tileFlags.length - 1; i >= 0; --i) {
			tileFlags[i] = defaultFlags;
		}

		tileFlags[0] = 0;
		tileFlags[1] = 0;
		tileFlags[2] = 0;

		int flagCount = dis.readShort();
		while (flagCount-- > 0) {
			tileFlags[dis.readByte() & 255] = dis.readByte();
		}

		dis.readShort();
		dis.readByte();
		short objectCount = dis.readShort();
		// objectActive and objectHidden start all false.
		objects = new int[objectCount];
		objectOffsets = new byte[objectCount];
		objectActive = new boolean[objectCount];
		objectHidden = new boolean[objectCount];

		for (int i = 0; i < objectCount; ++i) {
			objects[i] = dis.readInt();
			objectOffsets[i] = dis.readByte();
		}

	}

	public final void setViewport(int left, int top, int right, int bottom) {
		// The bounds count whole map copies, so the scroll region is (right - left) * mapWidth
		// tiles wide. E.g. mapWidth 40, left 0, right 2: 80 tiles, and with 12 view tiles maxTileX
		// is 68.
		int spanX = (right - left) * mapWidth;
		int spanY = (bottom - top) * mapHeight;
		pixelHeight = spanY << tileShift;
		this.viewTilesX = ((viewWidth + (tileSize >> 1)) + 1 >> tileShift) + 1;
		this.viewTilesY = ((viewHeight + (tileSize >> 1)) + 1 >> tileShift) + 1;
		// The view is never wider than the region.
		if (this.viewTilesX > spanX) {
			this.viewTilesX = spanX;
		}

		if (this.viewTilesY > spanY) {
			this.viewTilesY = spanY;
		}

		this.minTileX = left * mapWidth;
		this.minTileY = top * mapHeight;
		this.maxTileX = right * mapWidth - this.viewTilesX;
		this.maxTileY = bottom * mapHeight - this.viewTilesY;
		// Far-off position so the next scrollTo redraws the whole buffer.
		this.viewTileX = -1073741824;
	}

	private boolean isInside(int tileX, int tileY) {
		// Tests the region [left * mapWidth, right * mapWidth). Tiles outside it report no flags.
		return tileX >= this.minTileX && tileX < this.maxTileX + this.viewTilesX
				&& tileY >= this.minTileY
				&& tileY < this.maxTileY + this.viewTilesY;
	}

	public final void setTile(int x, int y, byte tile) {
		// x and y must already lie in the map, since no wrap is applied here.
		tiles[x + y * mapWidth] = tile;
		drawTileIfVisible(x, y);
	}

	public final boolean isSolid(int left, int top) {
		return hasFlags(left, top, 1);
	}

	public final boolean isMarked(int left, int top) {
		return hasFlags(left, top, 16);
	}

	public final boolean hasFlags(int left, int top, int mask) {
		if (isInside(left, top)) {
			// cellX and cellY keep the sign of the % result. Only the array index is wrapped into
			// range.
			cellX = left % mapWidth;
			cellY = top % mapHeight;
			return (tileFlags[tiles[wrap(cellX, mapWidth)
					+ wrap(cellY, mapHeight) * mapWidth] & 255] & mask) != 0;
		} else {
			return false;
		}
	}

	public final boolean hasSolidAt(Sprite sp, int x, int y) {
		// Facing 1 offsets x forward toward +x; any other facing mirrors it.
		return isSolid(sp.facing == 1 ? sp.tileX + x : sp.tileX - x, sp.tileY + y);
	}

	public final boolean canEnter(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		if (sp.facing == 1) {
			// Negative row offsets are rows above, since tile rows grow downward like pixel y.
			return !isSolid(x + 1, y - 2) && isSolid(x + 1, y);
		} else {
			return !isSolid(x - 1, y - 2) && isSolid(x - 1, y);
		}
	}

	public final boolean canStepBack(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		// Facing 3 takes the +x side, the reverse of the other checks.
		if (sp.facing == 3) {
			return !isSolid(x + 1, y - 2) && isSolid(x + 1, y);
		} else {
			return !isSolid(x - 1, y - 2) && isSolid(x - 1, y);
		}
	}

	public final boolean canHighJump(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		if (sp.facing == 1) {
			return isSolid(x + 1, y - 4) && !isSolid(x + 1, y - 5)
					&& !isSolid(x, y - 4);
		} else {
			return isSolid(x - 1, y - 4) && !isSolid(x - 1, y - 5)
					&& !isSolid(x, y - 4);
		}
	}

	public final boolean canJumpUp(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		if (sp.facing == 1) {
			return isSolid(x + 4, y) && !isSolid(x + 4, y - 2)
					&& !isSolid(x + 3, y - 2) && !isSolid(x + 2, y - 2)
					&& !isSolid(x + 1, y - 2);
		} else {
			return isSolid(x - 4, y) && !isSolid(x - 4, y - 2)
					&& !isSolid(x - 3, y - 2) && !isSolid(x - 2, y - 2)
					&& !isSolid(x - 1, y - 2);
		}
	}

	public final boolean canEnterLadder(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		return sp.facing == 1 ? isMarked(x + 1, y - 1) : isMarked(x - 1, y - 1);
	}

	public final boolean canJumpAcross(Sprite sp, boolean ahead) {
		int x = sp.tileX;
		int y = sp.tileY;
		// With ahead set, facing 3 looks toward -x, so for facing 1 it looks toward +x. Without
		// ahead, the sides swap.
		int lookLeftWhen = ahead ? 3 : 1;
		if (sp.facing == lookLeftWhen) {
			return !isSolid(x - 1, y) && !isSolid(x - 1, y + 2)
					&& !isSolid(x - 1, y + 3);
		} else {
			return !isSolid(x + 1, y) && !isSolid(x + 1, y + 2)
					&& !isSolid(x + 1, y + 3);
		}
	}

	public final boolean canClimbLadder(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		if (sp.facing == 1) {
			return isMarked(x + 1, y - 3) && isMarked(x + 1, y - 4)
					&& !isSolid(x, y - 3);
		} else {
			return isMarked(x - 1, y - 3) && isMarked(x - 1, y - 4)
					&& !isSolid(x, y - 3);
		}
	}

	public final boolean canUseDoor(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		if (sp.facing == 1) {
			return !isSolid(x + 4, y) && isSolid(x + 5, y)
					&& !isSolid(x + 1, y - 2) && !isSolid(x + 2, y - 2)
					&& !isSolid(x + 3, y - 2) && !isSolid(x + 5, y - 1);
		} else {
			return !isSolid(x - 4, y) && isSolid(x - 5, y)
					&& !isSolid(x - 1, y - 2) && !isSolid(x - 2, y - 2)
					&& !isSolid(x - 3, y - 2) && !isSolid(x - 5, y - 1);
		}
	}

	public final boolean canLongJump(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		if (sp.facing == 1) {
			return !isSolid(x + 4, y) && !isSolid(x + 1, y - 2)
					&& !isSolid(x + 2, y - 2) && !isSolid(x + 3, y - 2);
		} else {
			return !isSolid(x - 4, y) && !isSolid(x - 1, y - 2)
					&& !isSolid(x - 2, y - 2) && !isSolid(x - 3, y - 2);
		}
	}

	public final boolean hasLandingFloor(Sprite sp) {
		return isSolid(sp.tileX, sp.tileY + 2);
	}

	public final boolean canClimbLedge(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		if (sp.facing == 1) {
			return isSolid(x + 1, y - 2) && !isSolid(x + 1, y - 3);
		} else {
			return isSolid(x - 1, y - 2) && !isSolid(x - 1, y - 3);
		}
	}

	public final boolean hasFloor(Sprite sp) {
		return isSolid(sp.tileX, sp.tileY);
	}

	public final boolean canCatchLedge(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		if (sp.facing == 1) {
			return isSolid(x + 1, y - 2) && !isSolid(x + 1, y - 3);
		} else {
			return isSolid(x - 1, y - 2) && !isSolid(x - 1, y - 3);
		}
	}

	public final boolean canDropDown(Sprite sp, boolean ahead) {
		int x = sp.tileX;
		int y = sp.tileY;
		int lookLeftWhen = ahead ? 3 : 1;
		if (sp.facing == lookLeftWhen) {
			return isSolid(x - 1, y + 2) && !isSolid(x - 1, y + 1)
					&& !isSolid(x - 1, y);
		} else {
			return isSolid(x + 1, y + 2) && !isSolid(x + 1, y + 1)
					&& !isSolid(x + 1, y);
		}
	}

	public final boolean canHangDrop(Sprite sp) {
		int x = sp.tileX;
		int y = sp.tileY;
		return sp.facing == 1 ? isMarked(x + 1, y) : isMarked(x - 1, y);
	}

	public final void setObjectHidden(int tileX, int tileY, boolean hidden) {
		for (int i = 0; i < objects.length; ++i) {
			int object = objects[i];
			if (object != -1) {
				// Object matches compare its top-left tile only. Consumed objects, set to -1, are
				// skipped.
				int objX = object & 511;
				int objY = object >> 9 & 511;
				if (tileX == objX && tileY == objY) {
					objectHidden[i] = hidden;
				}
			}
		}

	}

	/*
	 * Object word layout: bits 0-8 tile x, bits 9-17 tile y, bits 18-24
	 * command, bit 25 repeatable, bit 26 toggles on enter/leave, bit 27
	 * needs the action input.
	 */
	public final void updateObjects(Sprite sp, GameScreen game) {
		for (int i = 0; i < objects.length; ++i) {
			int object = objects[i];
			if (object != -1 && !objectHidden[i]) {
				int objLeft = object & 511;
				int objTop = object >> 9 & 511;
				// E.g. an object at (10, 5) with offsets 0x21 covers tiles x 10..11 on row 5.
				int objRight = objLeft + (objectOffsets[i] >> 4 & 15);
				int objBottom = objTop + (objectOffsets[i] & 15);
				if (sp.hasTriggers) {
					// Right and bottom edges are exclusive pixel bounds, hence the -1 before
					// converting to tiles.
					int spriteLeft = sp.getLeft() >> tileShift;
					int spriteRight = sp.getRight() - 1 >> tileShift;
					int spriteTop = sp.getTop() >> tileShift;
					int spriteBottom = sp.bottom - 1 >> tileShift;
					boolean toggles = (object >> 26 & 1) != 0;
					boolean needsAction = (object >> 27 & 1) != 0;
					boolean trigger = spriteLeft < objRight && spriteRight >= objLeft
							&& spriteTop < objBottom && spriteBottom >= objTop;
					if (toggles) {
						// Toggle objects send command on entry and command + 1 on exit.
						// objectActive records the last overlap state, so each change fires once.
						if (objectActive[i] != trigger) {
							objectActive[i] = trigger;
							int command = object >> 18 & 127;
							GameScreen.sendCommand(
									trigger ? command : command + 1, objLeft,
									objTop);
						}
					} else if (trigger
							&& (!needsAction || (game.inputMask & 128) != 0
									&& sp.state == 0)) {
						// Objects without the repeatable bit become -1 after firing and are never
						// tested again. Repeatable ones fire on every call while the trigger
						// conditions hold.
						if ((object >> 25 & 1) == 0) {
							objects[i] = -1;
						}

						GameScreen.sendCommand(object >> 18 & 127, objLeft, objTop);
					}
				}
			}
		}

	}
}
