import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GMIDlet extends MIDlet
{
	/** Every draw goes through this (GameCanvas.paint sets it). */
	public static Graphics graphics;

	/** The game's pictures: 0 title, 1 menu arrows, 2 level tiles, 3-9 HUD and menu pictures, then sprite sheets. */
	public static Image[] images;

	/** How many entries share the picture read at each index (GameCanvas fills it). */
	public static short[] imageTable;

	/** The same for the pictures GameScreen reads. */
	public static short[] imageData;

	/** True while FontRenderer reads its pictures. */
	public static boolean loadingFont;

	private GameCanvas canvas;

	protected final void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas(this);
			canvas.start();
		}
		else
		{
			canvas.display.setCurrent(canvas);
		}
	}

	protected final void pauseApp()
	{
	}

	/** Ends the game loop; GameCanvas.run then calls notifyDestroyed. */
	protected final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			canvas.canvasMode = -1;
		}
	}

	public final void exit()
	{
		destroyApp(true);
	}

	public static final void allocateImages(int count)
	{
		images = new Image[count];
		imageTable = new short[count];
		imageData = new short[count];
	}

	/** Picture record: short length, then that many bytes of PNG. */
	public static final Image readImage(DataInputStream ds, int index) throws IOException
	{
		byte[] data = new byte[ds.readShort()];
		ds.readFully(data);
		Image image = Image.createImage(data, 0, data.length);
		if (index >= 0)
		{
			images[index] = image;
		}
		return image;
	}

	/**
	 * Picture group: short span (how many entries from first share the picture), byte variant count,
	 * then that many picture records; keeps the given variant (the first when variant < 0).
	 */
	public static final void readImages(DataInputStream ds, Image[] target, short[] table, int first, int variant, boolean flag) throws IOException
	{
		short span = ds.readShort();
		int count = ds.readByte();
		Image image = null;
		for (int v = 0; v < count; v++)
		{
			if (v == (variant < 0 ? 0 : variant))
			{
				image = readImage(ds, -1);
			}
			else
			{
				ds.skipBytes(ds.readShort());
			}
		}
		for (int k = 0; k < span; k++)
		{
			target[first + k] = image;
		}
		table[first] = span;
	}

	public static final void drawImage(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}

	public static final void drawImage(int index, int x, int y, int anchor)
	{
		graphics.drawImage(images[index], x, y, anchor);
	}

	/** Draws cell (col, row) of a picture cut into cols x rows cells, its top left corner at x, y. */
	public static final void drawImageTile(Image image, int x, int y, int cols, int rows, int col, int row)
	{
		int w = image.getWidth() / cols;
		int h = image.getHeight() / rows;
		graphics.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawImageCell(int index, int x, int y, int cols, int rows, int col, int row)
	{
		drawImageTile(images[index], x, y, cols, rows, col, row);
	}

	public static final int imageWidth(int index)
	{
		return images[index].getWidth();
	}

	public static final int imageHeight(int index)
	{
		return images[index].getHeight();
	}
}
