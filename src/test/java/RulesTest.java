/*
 * Calls Engine's data readers and GameCanvas's damage and inventory rules directly on the running
 * game. The title menu holds the game loop, so a frameCount that a test sets stays put and picks
 * the frame-dependent branches of calcDamage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, called on the running game's own Engine and GameCanvas while
 * the title menu holds the game loop (so frameCount stays where a test sets it).
 */
public class RulesTest {
	static Engine engine;
	static GameCanvas canvas;

	@BeforeClass
	public static void title() {
		Phone.title();
		engine = Phone.helper;
		canvas = Phone.canvas;
	}

	@Test
	public void blockAndEntryReadersFindTheBuiltPacks() {
		InputStream sprite = engine.openDataStream(0x00030100, 3);
		engine.readLittleEndian(sprite, 2);
		assertEquals(3, engine.readLittleEndian(sprite, 1));
		assertEquals(3, engine.readLittleEndian(sprite, 1));

		// After two skipped bytes, the stream for map 262401 reads 12, 16, a byte 1 and then 290,
		// which is Phone.S plus 2.
		InputStream map = engine.openDataStream(262401, 1);
		engine.readLittleEndian(map, 2);
		assertEquals(12, engine.readLittleEndian(map, 2));
		assertEquals(16, engine.readLittleEndian(map, 2));
		assertEquals(1, engine.readLittleEndian(map, 1));
		assertEquals(288 + 2, engine.readLittleEndian(map, 2));

		// Scripts are found by id in seekEntry's table.
		assertEquals(16, engine.readLittleEndian(engine.openDataStream(327938, 0), 1));

		assertArrayEquals(new int[] { 1, 0, 0x12, 1, 4, 10, 8 }, engine.readIntTable(0, 1, 7, 1));
		assertArrayEquals(new int[] { 16, 150, 9, 1 }, engine.readIntTable(2, 4, 8, 2));
		assertEquals("雷雨诀", engine.readStringAt(1, 1));
		assertEquals("铁剑", engine.readStringAt(3, 4));

		Image logo = engine.loadImage(4, 3);
		assertEquals(176, logo.getWidth());
		assertEquals(208, logo.getHeight());
		assertEquals(36, engine.loadImage(131073, 1).getHeight());

		// A top byte of 0x80 or more reads back negative, so offsets stay below 32768.
		assertEquals(0x10 - 0x8000, engine.readLittleEndian(new ByteArrayInputStream(new byte[] { 0x10,
			(byte) 0x80 }), 2));
	}

	@Test
	public void damageFormulasByKind() {
		Image[] images = new Image[18];
		Actor a = Actor.create(5, engine, images);
		Actor b = Actor.create(6, engine, images);
		a.stats[6] = 20;
		a.stats[7] = 5;
		a.stats[8] = 12;
		b.stats[9] = 10;
		// With stats[6] at 20 and stats[8] at 12, kinds 1 and 2 give 48 and 15; setting item 4 in
		// stats[16] then adds 9 to kind 3.
		assertEquals(48, canvas.calcDamage(1, a, null, 0));
		assertEquals(15, canvas.calcDamage(2, a, null, 0));
		a.stats[16] = 4;
		b.stats[15] = 4;
		assertEquals(29, canvas.calcDamage(3, a, null, 0));
		assertEquals(11, canvas.calcDamage(4, b, null, 0));
		a.stats[16] = -1;
		b.stats[15] = -1;

		int[] attack = { 13, 15, 16 };
		int[] spell = { 22, 25, 27 };
		for (int f = 0; f < 3; ++f) {
			// Frames 300, 301 and 302 apply nine, ten and eleven tenths and truncate the result:
			// 15 gives 13, 15 and 16, and 25 gives 22, 25 and 27.
			GameCanvas.frameCount = 300 + f;
			// (40 - 10) / 2 = 15, then nine, ten or eleven tenths
			assertEquals(attack[f], canvas.calcDamage(17, a, b, 256));
			// spell 0 has power 15: (20 * 15 * 2 / 10 - 10) / 2 = 25
			assertEquals(spell[f], canvas.calcDamage(18, a, b, 0));
		}
		// Kinds 33 and 34 divide stats[8] by 5 and by 2, so 12 gives 2 and 6; kind 50 with 3 gives
		// 29.
		assertEquals(12 / 5, canvas.calcDamage(33, a, null, 0));
		assertEquals(12 / 2, canvas.calcDamage(34, a, null, 0));
		assertEquals(8 + 3 * 7, canvas.calcDamage(50, null, null, 3));

		// Nothing below 1: an empty result becomes 1 to 3 by frame.
		a.stats[8] = 4;
		GameCanvas.frameCount = 301;
		// 4 / 5 is 0, so the frame picks the result: frame 301 gives 2.
		assertEquals(2, canvas.calcDamage(33, a, null, 0));

		a.stats[13] = 6;
		GameCanvas.frameCount = 300;
		// Kind 83 changes the actor itself: stats[6] gains 3 at frame 300 and then 4 more at frame
		// 301 on top of that.
		canvas.calcDamage(83, a, null, 0);
		assertEquals(20 + 3, a.stats[6]);
		GameCanvas.frameCount = 301;
		canvas.calcDamage(83, a, null, 0);
		assertEquals(20 + 3 + 4, a.stats[6]);
	}

	@Test
	public void inventoryStacksUpTo99AndRemovalClosesTheGap() {
		byte[][] inventory = (byte[][]) Phone.get(canvas, "inventory");
		// Item 0 stacks in its own slot, where 98 plus 5 stops at 99, and the three slots hold
		// items 2, 0 and 4.
		canvas.addInventoryItem(2, 1);
		canvas.addInventoryItem(0, 98);
		canvas.addInventoryItem(4, 1);
		canvas.addInventoryItem(0, 5);
		assertEquals(3, Phone.getInt("inventoryCount"));
		assertEquals(99, inventory[1][1]);

		canvas.removeInventoryItem(0, 9);
		assertEquals(90, inventory[1][1]);
		// Removing all of item 2 from slot 0 moves the later slots down one; removing item 3,
		// which is not in the inventory, changes nothing.
		canvas.removeInventoryItem(2, 1);
		assertEquals(2, Phone.getInt("inventoryCount"));
		assertEquals(0, inventory[0][0]);
		assertEquals(4, inventory[1][0]);
		canvas.removeInventoryItem(3, 1);
		assertEquals(2, Phone.getInt("inventoryCount"));
	}
}
