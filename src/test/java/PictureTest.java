import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GMIDlet's picture record, picture group and cells, inside the running game's host. */
public class PictureTest
{
	/** Colours of the 2 x 2 cells of every test picture: (0,0), (1,0), (0,1), (1,1). */
	private static final int[] CELLS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 };

	/** Picture 15 (actors) is drawn only inside a level, so the menu running meanwhile never uses it. */
	private static final int SLOT = 15;

	private static GMIDlet midlet;

	@BeforeClass
	public static void startGame() throws Exception
	{
		midlet = Emulator.startFresh();
	}

	@AfterClass
	public static void stopGame() throws Exception
	{
		Emulator.stop(midlet);
	}

	@Test
	public void recordIsKeptAtItsIndexAndDrawnByIt() throws Exception
	{
		DataInputStream ds = stream(new byte[0], 3, 5, 8, 6);
		Image kept = GMIDlet.images[SLOT];
		try
		{
			assertEquals(3, GMIDlet.readImage(ds, -1).getWidth());
			assertSame("index -1 keeps nothing", kept, GMIDlet.images[SLOT]);
			assertSame(GMIDlet.readImage(ds, SLOT), GMIDlet.images[SLOT]);
			// The marker proves readImage consumed exactly the two length-prefixed records.
			assertEquals("stream left after the second record", 0x7F, ds.readByte());
			assertEquals(8, GMIDlet.imageWidth(SLOT));
			assertEquals(6, GMIDlet.imageHeight(SLOT));
			// Cell (1, 1) of the 8 x 6 picture is its 4 x 3 quarter in CELLS[3], expected at 5, 4
			// of a 12 x 10 screen.
			assertCell(drawn(12, 10, () -> GMIDlet.drawImageCell(SLOT, 5, 4, 2, 2, 1, 1)), 5, 4, CELLS[3]);
		}
		finally
		{
			// Restored even when an assertion fails, so the slot the game owns keeps its picture.
			GMIDlet.images[SLOT] = kept;
		}
	}

	@Test
	public void groupKeepsTheChosenVariantOverItsSpanAndSkipsTheOthers() throws Exception
	{
		for (int variant : new int[] { -1, 1, 2 })
		{
			// span 3, three variants 4, 5 and 6 wide
			DataInputStream ds = stream(new byte[] { 0, 3, 3 }, 4, 2, 5, 2, 6, 2);
			Image[] target = new Image[6];
			short[] table = new short[6];
			GMIDlet.readImages(ds, target, table, 2, variant, false);
			String v = "variant " + variant;
			// Math.max maps variant -1 to the first variant, so the expected widths are 4, 5, 6
			// for -1, 1, 2.
			assertEquals(v, 4 + Math.max(variant, 0), target[2].getWidth());
			assertSame(v, target[2], target[3]);
			assertSame(v, target[2], target[4]);
			assertTrue(v + ": only the span", target[1] == null && target[5] == null);
			assertEquals(v, 3, table[2]);
			// The skipped variants must still be read past, or the marker would not come next.
			assertEquals(v + ": stream left after the group", 0x7F, ds.readByte());
		}
	}

	@Test
	public void cellIsDrawnWholeAtItsCornerAndNothingElse() throws Exception
	{
		Image source = GMIDlet.readImage(stream(new byte[0], 8, 6), -1);
		// { col, row, x, y }: the corners do not follow the cells, so placing a cell by its col, row shows
		int[][] draws = { { 1, 1, 2, 2 }, { 0, 1, 9, 2 }, { 1, 0, 2, 9 }, { 0, 0, 9, 9 } };
		for (int[] d : draws)
		{
			// At corner 9, the cell plus its frame ends at 14, inside 16.
			Image screen = drawn(16, 16, () -> GMIDlet.drawImageTile(source, d[2], d[3], 2, 2, d[0], d[1]));
			// col + 2 * row matches the quadrant order that stream() paints.
			assertCell(screen, d[2], d[3], CELLS[d[0] + 2 * d[1]]);
		}
	}

	/** The 4 x 3 cell at x, y has colour rgb, and the black around it is untouched. */
	private static void assertCell(Image screen, int x, int y, int rgb)
	{
		// A 6 x 5 window is the 4 x 3 cell plus a one-pixel frame, so x, y must be at least 1
		// inside the screen.
		int[] px = new int[6 * 5];
		screen.getRGB(px, 0, 6, x - 1, y - 1, 6, 5);
		for (int p = 0; p < px.length; p++)
		{
			int i = p % 6, j = p / 6;
			boolean inside = i >= 1 && i <= 4 && j >= 1 && j <= 3;
			// The mask drops alpha and compares RGB only.
			assertEquals("pixel " + (x - 1 + i) + "," + (y - 1 + j), inside ? rgb : 0, px[p] & 0xFFFFFF);
		}
	}

	/** Draws through GMIDlet into a black w x h picture on the host's event thread, between the game's paints (which set GMIDlet.graphics). */
	private static Image drawn(int w, int h, Runnable draw) throws Exception
	{
		Image screen = Image.createImage(w, h);
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs the drawing on the host's event thread between paints, so swapping
		// GMIDlet.graphics cannot race with the game's own paint.
		Display.getDisplay(midlet).callSerially(() -> {
			Graphics saved = GMIDlet.graphics;
			try
			{
				GMIDlet.graphics = screen.getGraphics();
				GMIDlet.graphics.setColor(0);
				// Filled black so every pixel the drawing leaves alone reads 0, which assertCell
				// expects around the cell.
				GMIDlet.graphics.fillRect(0, 0, w, h);
				draw.run();
			}
			catch (Throwable t)
			{
				// The throwable is carried out through the array and rethrown as an assertion by
				// the test thread.
				failure[0] = t; // thrown on, it would end the host's event thread
			}
			// Restored outside the try so a failed drawing still hands the game back its Graphics,
			// and before countDown so the test never resumes first.
			GMIDlet.graphics = saved;
			done.countDown();
		});
		// Waits at most 5 seconds for the host to run the drawing.
		assertTrue("the host ran the drawing", done.await(5, TimeUnit.SECONDS));
		assertNull("drawing failed", failure[0]);
		return screen;
	}

	/** The head bytes, picture records of the given sizes (w, h pairs) cut in 2 x 2 cells of CELLS, then 0x7F. */
	private static DataInputStream stream(byte[] head, int... sizes) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(head);
		for (int k = 0; k < sizes.length; k += 2)
		{
			BufferedImage img = new BufferedImage(sizes[k], sizes[k + 1], BufferedImage.TYPE_INT_RGB);
			for (int p = 0; p < sizes[k] * sizes[k + 1]; p++)
			{
				int x = p % sizes[k], y = p / sizes[k];
				// Quadrant index: left half adds 0, right adds 1, bottom half adds 2. For 8 x 6, x
				// < 4 and y < 3 give CELLS[0]; with width 3, column 0 is left and columns 1 and 2
				// are right.
				img.setRGB(x, y, CELLS[(x < sizes[k] / 2 ? 0 : 1) + (y < sizes[k + 1] / 2 ? 0 : 2)]);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			// Each record is prefixed by its PNG length as a 16-bit short, so test pictures must
			// stay small.
			out.writeShort(png.size());
			png.writeTo(out);
		}
		// This end marker lets a test prove that the reader took exactly the records and no more.
		out.writeByte(0x7F);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}
}
