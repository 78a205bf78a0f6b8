/*
 * Builds frame and sprite definitions from byte streams, then drives single sprites through their
 * actions, placement, reload, box overlap and snapshot, checking positions, tiles, end-of-action
 * flags and health after each step. Before every test, defineActor replaces the static frame table
 * and the static definition 0. Each test's sprites are built from definition 0, so the definition
 * must be loaded before any Sprite(0) is made. Expected values are derived from the three frame
 * moves and the box, as traced in the comments below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** Sprite: actions stepped by ticks, the moves they apply, home and restart, box overlap, checkpoints. */
public class SpriteTest
{
	private static DataInputStream in(ByteArrayOutputStream bytes)
	{
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * Frames moving (0, 0), (4, 0), (8, 16). Definition 0: health 20, box -2, -28, 10, 2 from the feet;
	 * action 0 idle (frame 0 for 2 ticks), 1 walk (frame 1 for 2 ticks, then frame 2 for 1 tick, hurting).
	 */
	@Before
	public void defineActor() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each frame is nine shorts: picture 10, a region at 0, 0 of 12 x 28 anchored at -6, -28,
		// then the move; the three moves become frames 0, 1 and 2 in this order.
		int[][] moves = { { 0, 0 }, { 4, 0 }, { 8, 16 } };
		for (int[] move : moves)
			for (int v : new int[] { 10, 0, 0, 12, 28, -6, -28, move[0], move[1] })
				out.writeShort(v);
		Sprite.allocateFrames(moves.length);
		Sprite.loadFrames(in(bytes));

		bytes.reset();
		// Definition layout: type byte, health short (0, 20), four box bytes, action count, then
		// per action a step count and per step a frame short, a ticks byte and a hurt byte.
		out.write(new byte[] { 3, 0, 20, -2, -28, 10, 2, 2 });
		out.write(new byte[] { 1, 0, 0, 2, 0 });
		out.write(new byte[] { 2, 0, 1, 2, 0, 0, 2, 1, 1 });
		Sprite.allocateSprites(1);
		Sprite.sprites[0] = new Sprite();
		Sprite.sprites[0].read(in(bytes));
	}

	private static Sprite loaded(int facing, boolean shown, int action, int script) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Actor record: definition 0, x 40, y 48, then facing, shown, action and script bytes; x
		// 40 is the centre of tile 2 (2 * 16 + 8) and y 48 is row 3 (3 * 16).
		out.writeShort(0);
		out.writeShort(40);
		out.writeShort(48);
		out.write(new byte[] { (byte) facing, (byte) (shown ? 1 : 0), (byte) action, (byte) script });
		Sprite sp = new Sprite();
		sp.load(in(bytes));
		return sp;
	}

	@Test
	public void stepsLastTheirTicksAndMoveOnceWhenTheyStartMirroredWhenFacingLeft()
	{
		// Calls 1 and 2 show frame 1, call 3 starts frame 2 and is the only call where isReady
		// holds, call 4 reports the end and call 5 keeps reporting it.
		boolean[] ended = { false, false, false, true, true };
		boolean[] ready = { false, false, true, false, false };
		// Frame 1 moves 4 only when it starts, so x stays 44 for both its ticks; frame 2 adds (8,
		// 16), giving x 52 (tile 3) and y 64 (tile 4); facing left mirrors x only, to 28 (tile 1).
		int[] dx = { 4, 4, 12, 12, 12 };
		int[] tileX = { 2, 2, 3, 3, 3 };
		for (int facing = 1; facing <= 3; facing += 2)
		{
			int sign = facing == 1 ? 1 : -1;
			Sprite sp = new Sprite(0);
			sp.setPosition(2, 3);
			sp.facing = facing;
			sp.setAction(1, false);
			for (int call = 0; call < ended.length; call++)
			{
				String at = "facing " + facing + ", call " + (call + 1);
				assertEquals(at, ended[call], sp.advanceFrame());
				assertEquals(at, ready[call], sp.isReady());
				assertEquals(at, 40 + sign * dx[call], sp.posX);
				assertEquals(at, call < 2 ? 48 : 64, sp.posY);
				assertEquals(at, facing == 1 ? tileX[call] : 4 - tileX[call], sp.tileX);
				assertEquals(at, call < 2 ? 3 : 4, sp.tileY);
			}
			// Once the action has ended the animation is -1 while the action type stays 1.
			assertEquals(-1, sp.animId);
			assertEquals(1, sp.actionType);
		}
	}

	@Test
	public void idleLoopsAndCountsAsEndedAtEachRound()
	{
		Sprite sp = new Sprite(0);
		sp.setAction(0, false);
		// Idle's single step lasts 2 ticks, so the first end shows on call 3, then on every second
		// call, and animId stays 0 because the action starts over.
		boolean[] ended = { false, false, true, false, true };
		for (int call = 0; call < ended.length; call++)
		{
			assertEquals("call " + (call + 1), ended[call], sp.advanceFrame());
			assertEquals(0, sp.animId);
		}
	}

	@Test
	public void setPositionStandsOnTheTileCentreAndMakesItHome()
	{
		Sprite sp = new Sprite(0);
		sp.setPosition(2, 3);
		assertEquals(40, sp.posX);
		assertEquals(48, sp.posY);
		assertEquals(40, sp.x);
		assertEquals(48, sp.y);
		assertEquals(2, sp.homeTileX);
		// bottom is posY plus the box's bottom offset: 48 + 2.
		assertEquals(50, sp.bottom);
	}

	@Test
	public void reinitBringsBackHomeFacingShownHealthAndFirstAction() throws IOException
	{
		// Facing left, hidden, action 0, script 2; everything changed below must come back from
		// these.
		Sprite sp = loaded(3, false, 0, 2);
		sp.posX = 100;
		sp.posY = 100;
		sp.facing = 1;
		sp.active = true;
		sp.health = 5;
		sp.setAction(1, false);
		sp.reinit();
		assertEquals(40, sp.posX);
		assertEquals(48, sp.posY);
		assertEquals(2, sp.tileX);
		assertEquals(3, sp.tileY);
		assertEquals(3, sp.facing);
		assertFalse(sp.active);
		assertEquals(20, sp.health);
		assertEquals(2, sp.scriptIndex);
		assertEquals(0, sp.animId);

		// With action -1 and shown, reinit leaves no animation yet still returns to the home tile.
		Sprite still = loaded(1, true, -1, 0);
		still.setAction(1, false);
		still.reinit();
		assertTrue(still.active);
		assertEquals(-1, still.animId);
		assertEquals(2, still.tileX);
		assertEquals(3, still.tileY);
	}

	@Test
	public void touchesWhenBoxesOverlapWithTheBoxMirroredWhenFacingLeft()
	{
		Sprite a = new Sprite(0);
		a.setPosition(2, 3);
		Sprite b = new Sprite(0);
		b.setPosition(3, 3);
		// Box x runs -2..10 from the feet: a covers 38..50 and b at 56 covers 54..66, so no
		// overlap; facing left mirrors b's box to 46..58, which reaches into a.
		assertFalse(a.touches(b) || b.touches(a));
		b.facing = 3;
		assertTrue(a.touches(b) && b.touches(a));
		b.posX = a.getRight() + 10;
		// Edges that only meet do not count: b's mirrored box then starts at 50, a's right edge,
		// and below it ends at 38, a's left edge.
		assertFalse("b's left edge on a's right edge", a.touches(b) || b.touches(a));
		b.posX = a.getLeft() - 2;
		assertFalse("b's right edge on a's left edge", a.touches(b) || b.touches(a));
		// Vertically a covers 20..50; b on row 1 covers -12..18 and misses, on row 2 it covers
		// 4..34 and overlaps.
		b.setPosition(2, 1);
		assertFalse(a.touches(b) || b.touches(a));
		b.setPosition(2, 2);
		assertTrue(a.touches(b) && b.touches(a));
	}

	@Test
	public void restoreBringsBackActiveAndHealthOfTheSnapshot()
	{
		Sprite sp = new Sprite(0);
		sp.health = 7;
		// The snapshot holds health 7 and the active flag a fresh Sprite(0) starts with, which
		// restore must bring back.
		sp.snapshot();
		sp.active = false;
		sp.health = 0;
		sp.restore();
		assertTrue(sp.active);
		assertEquals(7, sp.health);
	}
}
