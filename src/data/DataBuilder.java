import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Builds the game's data into the MIDlet jar's resources, in the layouts that Engine, Actor and
 * GameCanvas read: /image.pak, /data.pak, the title menu images and /object/N.gif. Art is flat
 * colour, one colour for each kind of thing; music is a silent minute of MIDI. Maven runs it
 * before packaging: java src/data/DataBuilder.java target/classes
 */
public class DataBuilder {
	/**
	 * Output root, from the first argument; write resolves every file name against it.
	 */
	static File out;

	/** Map width in tiles; Engine.mapWidth, the pixel width (24 per tile), offsets tile x. */
	static final int W = 12;
	/**
	 * Map height in tiles; with W it sizes the walkable bitmap to H * (2W + 1) + W = 412 cells.
	 */
	static final int H = 16;
	/**
	 * Pixel width of a map, 12 * 24 = 288. Positions store S + a as tile x, so a = 2 is written as
	 * 290.
	 */
	static final int S = W * 24;

	public static void main(String[] args) throws Exception {
		out = new File(args[0]);
		// Both subdirectories must exist before write runs, since FileOutputStream does not create
		// missing parent directories.
		new File(out, "object").mkdirs();
		new File(out, "src").mkdirs();

		// Block order is the index readers ask for. Block 1 is entries() with no items, which
		// gives zero bytes, so pak stores a bare zero length for it.
		write("image.pak", pak(new byte[][] { entries(sheets(0, 8)), entries(), entries(tiles()),
			entries(effects()), entries(frameImages()) }));
		// Sprite slots 0 to 9 only; slots 16 and 17 go in the resource pack.
		write("data.pak", pak(new byte[][] { entries(sprites(0, 10)), entries(maps()),
			scripts(scriptTable()), entries(tables()), entries(music()) }));
		write("src/2.src4", resourcePack());

		write("title.gif", gif(flat(176, 208, 0x102030)));
		write("normalmenu.gif", gif(rows(0x405060, 0x506070)));
		write("selectmenu.gif", gif(rows(0xc0a040, 0xe0c060)));
		for (int i = 0; i < OBJECTS.length; ++i) {
			write("object/" + i + ".gif", gif(marked(OBJECTS[i][0], OBJECTS[i][1], OBJECTS[i][2])));
		}
	}

	/** Object images {width, height, colour}: rocks, trees, signs, the shrine's orb. */
	static final int[][] OBJECTS = { { 20, 14, 0x808080 }, { 14, 36, 0x206020 },
		{ 10, 20, 0x8b5a2b }, { 24, 24, 0xc0c0ff } };

	/** Object 61, the resource pack's stone tablet. */
	static final int[] TABLET = { 20, 28, 0xd0d0a0 };

	// ---- containers ----

	/** Blocks after a table of 2-byte offsets, each relative to the end of its own slot. */
	static byte[] pak(byte[][] blocks) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Offsets count from the end of each slot to the block's length field. With two blocks of
		// 3 and 5 bytes, the table takes 4 bytes. Block 0's length sits at 4, offset 2; block 1's
		// sits at 4 + 2 + 3 = 9, offset 5.
		int start = blocks.length * 2;
		for (int i = 0; i < blocks.length; ++i) {
			le(data, start - (i + 1) * 2, 2);
			start += 2 + blocks[i].length;
		}
		for (int i = 0; i < blocks.length; ++i) {
			le(data, blocks[i].length, 2);
			data.write(blocks[i]);
		}
		return data.toByteArray();
	}

	/** Entries after a table of 2-byte offsets, as skipEntries reads them. */
	static byte[] entries(byte[]... items) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Items get no length of their own here; callers pass sized bytes where a reader needs
		// one. Items of 4 and 6 bytes give offsets 2 and 8 - 4 = 4.
		int start = items.length * 2;
		for (int i = 0; i < items.length; ++i) {
			le(data, start - (i + 1) * 2, 2);
			start += items[i].length;
		}
		for (byte[] item : items) {
			data.write(item);
		}
		return data.toByteArray();
	}

	/** A 2-byte length and the bytes. */
	static byte[] sized(byte[] bytes) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		le(data, bytes.length, 2);
		data.write(bytes);
		return data.toByteArray();
	}

	static void le(ByteArrayOutputStream data, int value, int count) {
		for (int i = 0; i < count; ++i) {
			// Least significant byte first. write keeps only the low 8 bits, so no mask is needed.
			// Negative values come out in two's complement, and a value past the count's range
			// loses its high bytes.
			data.write(value >> (i * 8));
		}
	}

	static void write(String name, byte[] bytes) throws IOException {
		FileOutputStream file = new FileOutputStream(new File(out, name));
		file.write(bytes);
		file.close();
	}

	// ---- art ----

	static BufferedImage flat(int w, int h, int rgb) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}

	/** Flat colour with a darker top-left corner, so that flips and rotations show. */
	static BufferedImage marked(int w, int h, int rgb) {
		BufferedImage image = flat(w, h, rgb);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb).darker().darker());
		// A 20 by 14 image gets a 7 by 5 corner.
		g.fillRect(0, 0, w / 3 + 1, h / 3 + 1);
		g.dispose();
		return image;
	}

	/** The title menu: five 16-px rows, 66 wide. */
	static BufferedImage rows(int rgb, int other) {
		BufferedImage image = flat(66, 80, rgb);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(other));
		for (int i = 0; i < 5; ++i) {
			// Each bar is 58 by 10 inside its 16-px row, 3 px below the row's top.
			g.fillRect(4, i * 16 + 3, 58, 10);
		}
		g.dispose();
		return image;
	}

	/** A flat diamond of 48 by 24, transparent outside, for the ground. */
	static BufferedImage diamond(int rgb) {
		BufferedImage image = new BufferedImage(48, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		// Corners at top (24, 1), right (47, 12), bottom (24, 23) and left (1, 12).
		g.fillPolygon(new int[] { 24, 47, 24, 1 }, new int[] { 1, 12, 23, 12 }, 4);
		g.dispose();
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ImageIO.write(image, "png", data);
		return data.toByteArray();
	}

	static byte[] gif(BufferedImage image) throws IOException {
		// The image is drawn onto an opaque RGB image first, so the gif holds no alpha; a
		// transparent pixel would come out black.
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(),
			BufferedImage.TYPE_INT_RGB);
		rgb.createGraphics().drawImage(image, 0, 0, null);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ImageIO.write(rgb, "gif", data);
		return data.toByteArray();
	}

	/** Unit sprite sheets, image.pak block 0; {width, height, colour} per image index. */
	static final int[][] SHEETS = { { 16, 28, 0x3050e0 }, { 16, 28, 0x30c0e0 },
		{ 16, 28, 0x30b040 }, { 16, 28, 0xe0c020 }, { 20, 20, 0xe03030 }, { 24, 24, 0xa040c0 },
		{ 24, 24, 0xe08020 }, { 16, 28, 0x8080a0 }, { 16, 28, 0xff80c0 }, { 24, 24, 0x20a0a0 } };

	/** Sheets from image index first below last: the jar holds 0 to 7, the pack 8 on. */
	static byte[][] sheets(int first, int last) throws IOException {
		byte[][] images = new byte[last - first][];
		for (int i = first; i < last; ++i) {
			images[i - first] = sized(png(marked(SHEETS[i][0], SHEETS[i][1], SHEETS[i][2])));
		}
		return images;
	}

	static byte[][] tiles() throws IOException {
		int[] colours = { 0x3a7d3a, 0x2a5d2a, 0xc8b070, 0x707070, 0x3050a0 };
		byte[][] images = new byte[colours.length][];
		for (int i = 0; i < colours.length; ++i) {
			images[i] = sized(png(diamond(colours[i])));
		}
		return images;
	}

	/** Effect strips of four 24-px frames, the square growing from frame to frame. */
	static byte[][] effects() throws IOException {
		int[] colours = { 0xff4000, 0xffff40, 0x40c0ff, 0xffffff, 0x80ff80, 0xff80ff, 0xc08040,
			0x8080ff, 0xff8080, 0x40ffc0 };
		byte[][] images = new byte[colours.length][];
		for (int i = 0; i < colours.length; ++i) {
			BufferedImage image = new BufferedImage(96, 24, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(colours[i]));
			for (int f = 0; f < 4; ++f) {
				// Sizes are 6, 11, 16 and 21, each centred in its 24-px cell; frame 3 starts at x
				// 74, y 2.
				int size = 6 + f * 5;
				g.fillRect(f * 24 + 12 - size / 2, 12 - size / 2, size, size);
			}
			g.dispose();
			images[i] = sized(png(image));
		}
		return images;
	}

	/**
	 * image.pak block 4: frame corner, battle command ring, selection marker, two boot logos, top
	 * and bottom borders.
	 */
	static byte[][] frameImages() throws IOException {
		// Each of the ring's four 12-px squares sits 2 px inside its spot, coloured in the order
		// of colours.
		BufferedImage ring = flat(47, 33, 0x402810);
		Graphics2D g = ring.createGraphics();
		int[][] spots = { { 16, 0 }, { 0, 8 }, { 15, 17 }, { 31, 8 } };
		int[] colours = { 0xc03030, 0x3060c0, 0x30a040, 0xc0a030 };
		for (int i = 0; i < 4; ++i) {
			g.setColor(new Color(colours[i]));
			g.fillRect(spots[i][0] + 2, spots[i][1] + 2, 12, 12);
		}
		g.dispose();
		// The order here is the image index within block 4.
		return new byte[][] { sized(png(marked(6, 6, 0xe7a000))), sized(png(ring)),
			sized(png(flat(8, 6, 0xffff80))), sized(png(flat(176, 208, 0x204080))),
			sized(png(flat(176, 208, 0x802040))), sized(png(flat(88, 22, 0x5a3a1a))),
			sized(png(flat(88, 48, 0x5a3a1a))) };
	}

	// ---- data.pak ----

	/**
	 * Block 0, one sprite per slot: image index, then animations 0 and 1 (facing) and 2 (battle),
	 * each frame four parts of 7 bytes. Only part 0 shows: the whole sheet, bottom centre on the
	 * unit's position; the battle frames lunge a few pixels.
	 */
	static final int[] SPRITE_IMAGES = { 0, 1, 2, 3, 4, 5, 6, 7, 7, 2, 0, 0, 0, 0, 0, 0, 8, 9 };

	static byte[][] sprites(int first, int last) throws IOException {
		byte[][] sprites = new byte[last - first][];
		for (int i = first; i < last; ++i) {
			int image = SPRITE_IMAGES[i];
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Per sprite: image index, animation count 3, then for each animation its frame count
			// and 28 bytes per frame.
			data.write(image);
			data.write(3);
			int w = SHEETS[image][0];
			int h = SHEETS[image][1];
			int[][] anims = { { 0, 0 }, { 0, 2 }, { 0, 4, 0 } };
			for (int[] frames : anims) {
				data.write(frames.length);
				for (int shift : frames) {
					// Part bytes as Actor.draw reads them. Bytes 0 and 2 are the clip's reach left
					// and right of the position, 1 and 3 its reach above and below. Bytes 4 and 5
					// are the image's offset left and up, and byte 6 replaces byte 4 when
					// mirrored. A shift moves the image left, or right when mirrored: for w 16 and
					// shift 4, byte 4 is 12 and byte 6 is 4. Shift 2 also lowers the clip's top by
					// 2.
					byte[] part = { (byte) (w / 2), (byte) (h - (shift == 2 ? 2 : 0)), (byte) (w / 2),
						0, (byte) (w / 2 + shift), (byte) h, (byte) (w - w / 2 - shift) };
					data.write(part);
					// Parts 1 to 3 stay all zero, so their clip is empty and they draw nothing.
					data.write(new byte[21]);
				}
			}
			sprites[i - first] = sized(data.toByteArray());
		}
		return sprites;
	}

	/** Block 3, read whole: spells, spell names, items, item names. */
	static byte[][] tables() throws IOException {
		// effect, animation, layout (frames | rows << 4), all targets, frames, power, MP cost
		byte[] spells = { 0, 0, 0x12, 0, 4, 15, 5, 1, 0, 0x12, 1, 4, 10, 8 };
		// kind, price, two bonuses
		int[][] items = { { 1, 10, 20, 10 }, { 2, 40, 2, 1 }, { 16, 60, 5, 0 }, { 0, 30, 0, 0 },
			{ 16, 150, 9, 1 } };
		ByteArrayOutputStream itemBytes = new ByteArrayOutputStream();
		for (int[] item : items) {
			for (int value : item) {
				le(itemBytes, value, 2);
			}
		}
		// There are two spells of 7 bytes, with 0x12 meaning 2 frames in 1 row, and five items of
		// four 2-byte values. The names follow their tables' order.
		return new byte[][] { sized(spells), sized(utf("火球术", "雷雨诀")), sized(itemBytes.toByteArray()),
			sized(utf("止血草", "修身书", "木剑", "玉佩", "铁剑")) };
	}

	static byte[] utf(String... strings) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(data);
		for (String s : strings) {
			// writeUTF puts a 2-byte big-endian length before modified UTF-8, unlike the
			// little-endian values elsewhere. A string over 65535 encoded bytes throws.
			stream.writeUTF(s);
		}
		return data.toByteArray();
	}

	/**
	 * Block 4: tracks 0 to 18, each a minute of one program and no notes. MicroEmulator's player
	 * restarts a looping track from its end-of-track event, which can come just after a stop and
	 * leave the track playing: a long track makes that rare.
	 */
	static byte[][] music() throws Exception {
		byte[][] tracks = new byte[19][];
		for (int i = 0; i < tracks.length; ++i) {
			// 24 ticks per quarter note; the end at tick 24 * 120 = 2880 is 120 quarters, a minute
			// at MIDI's default tempo of 120 per minute.
			Sequence sequence = new Sequence(Sequence.PPQ, 24);
			Track track = sequence.createTrack();
			// Program i on channel 0 at tick 0, so the tracks differ only in instrument.
			track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, i, 0), 0));
			track.add(new MidiEvent(new MetaMessage(0x2f, new byte[0], 0), 24 * 120));
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// File type 0, a single track.
			MidiSystem.write(sequence, 0, data);
			tracks[i] = sized(data.toByteArray());
		}
		return tracks;
	}

	// ---- maps ----

	/**
	 * A map in loadMap's order. Tiles are named by (a, b): tile x is mapWidth + a and tile y is b;
	 * a grows down-left (key 7), b down-right (key 9).
	 */
	static class MapData {
		ByteArrayOutputStream exits = new ByteArrayOutputStream();
		ByteArrayOutputStream layers = new ByteArrayOutputStream();
		ByteArrayOutputStream units = new ByteArrayOutputStream();
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		int exitCount, layerCount, unitCount, itemCount;
		/**
		 * 16 * 25 + 12 = 412 cells, which bytes() packs into 52 bytes.
		 */
		boolean[] walkable = new boolean[H * (2 * W + 1) + W];

		MapData() {
			// Every cell inside the border is walkable; the border catches the rows' overhang.
			for (int r = 1; r < 2 * H; ++r) {
				for (int col = 1; col < W - 1; ++col) {
					// The largest index reached, row 31 column 10, is 31 * 12 + 15 + 10 = 397.
					walkable[r * W + (r >> 1) + col] = true;
				}
			}
		}

		static int cell(int a, int b) {
			// For the start tile (2, 13): 16 * 12 + 13 = 205. A tile off the array throws in
			// block.
			return (a + b + 1) * W + b;
		}

		void block(int a, int b) {
			walkable[cell(a, b)] = false;
		}

		void exit(int a, int b, int toMap, int toExit, int direction) {
			// 7 bytes per exit: x, y, target map, target exit, direction.
			le(exits, S + a, 2);
			le(exits, b, 2);
			exits.write(toMap);
			exits.write(toExit);
			exits.write(direction);
			++exitCount;
		}

		/** One layer of objects {a, b, transform, image}, each standing on its tile's corner. */
		void layer(int[][] objects) {
			int minX = 10000, minY = 10000;
			for (int[] o : objects) {
				// A tile corner is at (12 * (b - a), 6 * (a + b)). The margins 20 and 36 leave
				// room for half the widest image to the left and the tallest one above.
				minX = Math.min(minX, 12 * (o[1] - o[0]) - 20);
				minY = Math.min(minY, 6 * (o[0] + o[1]) - 36);
			}
			// Positions below are single bytes relative to these minimums, so each must land in 0
			// to 255. For the rock at (1, 12) in map 0's first layer, the corner is (132, 78) and
			// the minimums are (64, 42). It is written as 132 - 10 - 64 = 58 and 78 - 14 - 42 =
			// 22.
			le(layers, minX, 2);
			le(layers, minY, 2);
			layers.write(12);
			layers.write(12);
			layers.write(objects.length);
			for (int[] o : objects) {
				// Image 61 is the tablet; any other image number must index OBJECTS.
				int[] size = o[3] == 61 ? TABLET : OBJECTS[o[3]];
				// Transforms 3 and 5 swap width and height for centring.
				boolean turned = o[2] == 3 || o[2] == 5;
				int w = turned ? size[1] : size[0];
				int h = turned ? size[0] : size[1];
				layers.write(12 * (o[1] - o[0]) - w / 2 - minX);
				layers.write(6 * (o[0] + o[1]) - h - minY);
				layers.write(o[2]);
				layers.write(o[3]);
			}
			++layerCount;
		}

		/**
		 * 11 bytes per unit: kind, two positions, direction and sprite slot.
		 */
		void unit(int kind, int a0, int b0, int a2, int b2, int direction, int slot) {
			units.write(kind);
			le(units, S + a0, 2);
			le(units, b0, 2);
			le(units, S + a2, 2);
			le(units, b2, 2);
			units.write(direction);
			units.write(slot);
			++unitCount;
		}

		void enemies(int a0, int b0, int a2, int b2, int[] monsters, int camX, int camY) {
			// Kind 0, facing 1, sprite slot 4; the three monster bytes and the camera follow.
			unit(0, a0, b0, a2, b2, 1, 4);
			for (int i = 0; i < 3; ++i) {
				// Always exactly three bytes: 255 fills empty places, and monsters past the third
				// are dropped.
				units.write(i < monsters.length ? monsters[i] : 255);
			}
			le(units, camX, 2);
			le(units, camY, 2);
		}

		void talker(int a, int b, int slot, String text) throws IOException {
			unit(1, a, b, a, b, 1, slot);
			units.write(utf(text));
		}

		void shop(int a, int b, int... stock) {
			unit(2, a, b, a, b, 1, 3);
			// The count and the item ids are single bytes.
			units.write(stock.length);
			for (int item : stock) {
				units.write(item);
			}
		}

		void item(int a, int b, int item) {
			le(items, S + a, 2);
			le(items, b, 2);
			items.write(item);
			++itemCount;
		}

		byte[] bytes(int bgColour, int ground, int pattern) throws IOException {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			le(data, W, 2);
			le(data, H, 2);
			// Counts here and below are single bytes, so each list holds at most 255.
			data.write(exitCount);
			data.write(exits.toByteArray());
			// viewport in tiles: the whole map
			le(data, S - W, 2);
			le(data, 0, 2);
			le(data, S + H, 2);
			le(data, H + W, 2);
			le(data, bgColour, 4);
			data.write(ground);
			data.write(pattern);
			data.write(layerCount);
			data.write(layers.toByteArray());
			byte[] bits = new byte[(walkable.length + 7) / 8];
			for (int i = 0; i < walkable.length; ++i) {
				if (walkable[i]) {
					// Cell i is bit i % 8 of byte i / 8.
					bits[i >> 3] |= 1 << (i % 8);
				}
			}
			data.write(bits);
			data.write(unitCount);
			data.write(units.toByteArray());
			data.write(itemCount);
			data.write(items.toByteArray());
			return sized(data.toByteArray());
		}
	}

	static byte[][] maps() throws IOException {
		MapData map0 = new MapData();
		// Rocks up-right of the start (2, 13), trees about, a sign by the exit; each blocks its tile.
		int[][] rocks = { { 1, 12 }, { 1, 13 }, { 1, 14 }, { 6, 9 }, { 7, 9 } };
		int[][][] layers = { { { 1, 12, 0, 0 }, { 1, 13, 1, 0 }, { 1, 14, 2, 0 }, { 3, 10, 5, 2 } },
			{ { 6, 9, 0, 0 }, { 7, 9, 1, 0 }, { 6, 6, 3, 1 }, { 8, 8, 4, 1 } },
			{ { -2, 18, 0, 1 }, { 0, 20, 1, 1 } } };
		for (int[][] layer : layers) {
			for (int[] o : layer) {
				map0.block(o[0], o[1]);
			}
			map0.layer(layer);
		}
		map0.exit(2, 10, 1, 0, 0);
		map0.talker(2, 16, 2, "阿婆：往上走就是后山，山里有妖怪。右下边那个红色的影子就是一群妖怪，"
			+ "碰到它就要打一场。");
		map0.shop(4, 16, 0, 2, 4);
		map0.talker(4, 9, 7, "守卫：后山的妖怪越来越多了。");
		map0.enemies(9, 17, 11, 19, new int[] { 5, 6 }, 40, 20);
		map0.item(5, 13, 0);

		MapData map1 = new MapData();
		map1.exit(2, 20, 0, 0, 3);
		map1.layer(new int[][] { { 3, 20, 2, 2 }, { 0, 14, 1, 1 } });
		map1.block(3, 20);
		map1.block(0, 14);
		map1.enemies(2, 15, 2, 15, new int[] { 5, 6, 5 }, 60, 30);
		return new byte[][] { map0.bytes(0x102010, 0, 1), map1.bytes(0x101020, 3, 1) };
	}

	/** Map 20, in the resource pack: a stone tablet (object 61), a sage (slot 16), a group. */
	static byte[] map20() throws IOException {
		MapData map = new MapData();
		map.layer(new int[][] { { 3, 12, 0, 61 }, { 0, 16, 1, 1 } });
		map.block(3, 12);
		map.block(0, 16);
		map.talker(2, 16, 16, "仙人：山下的事，我都知道了。");
		map.enemies(7, 15, 7, 15, new int[] { 17, 5 }, 50, 30);
		return map.bytes(0x202020, 2, 1);
	}

	/**
	 * /src/2.src4 as Engine.unpackResources reads it: five 2-byte offsets, each relative to the end
	 * of its own slot, to records of a 2-byte length and their bytes, padded to the 5120 bytes below
	 * which a file counts as no pack. The records hold sprite images from 8, object images from
	 * 61, sprites from 16, maps from 20 and scripts from 101; maps and scripts LZ-compressed.
	 */
	static byte[] resourcePack() throws IOException {
		byte[] pack = pak(new byte[][] { entries(sheets(8, 10)),
			entries(sized(png(marked(TABLET[0], TABLET[1], TABLET[2])))), entries(sprites(16, 18)),
			lz(entries(map20())), lz(scripts(packScripts())) });
		// Padding only lengthens; a pack already past 5120 bytes is written as it is.
		byte[] padded = new byte[Math.max(pack.length, 5120)];
		System.arraycopy(pack, 0, padded, 0, pack.length);
		return padded;
	}

	/**
	 * The bit-packed LZ of Engine.decompressLz, behind a 2-byte length of the bits that
	 * openDataStream reads first: the output length, then per token a flag bit, and an 8-bit
	 * literal or a 4-bit length (less 2) and a 12-bit offset, least significant bit first. The
	 * offset is absolute up to output position 4095 and relative to 4095 back after it; a match
	 * only copies bytes already written.
	 */
	static byte[] lz(byte[] input) {
		ByteArrayOutputStream bits = new ByteArrayOutputStream();
		int[] acc = { 0, 0 };
		int pos = 0;
		while (pos < input.length) {
			int bestLength = 0, bestSource = 0;
			// The window reaches 4095 bytes back. A match may not run into pos, and its length
			// stops at 17, the most that 4 bits of length less 2 can hold.
			for (int source = Math.max(0, pos - 4095); source < pos; ++source) {
				int length = 0;
				while (length < 17 && pos + length < input.length && source + length < pos
					&& input[source + length] == input[pos + length]) {
					++length;
				}
				// Only a strictly longer match replaces the best, so among equal lengths the
				// earliest source wins.
				if (length > bestLength) {
					bestLength = length;
					bestSource = source;
				}
			}
			// A 1-byte match would cost 17 bits against 9 for a literal, so matches start at 2.
			if (bestLength >= 2) {
				bits(bits, acc, 1, 1);
				bits(bits, acc, bestLength - 2, 4);
				// Past position 4095 the offset is relative: at pos 5000, a source of 4000 is
				// written as 4000 - 905 = 3095.
				bits(bits, acc, pos <= 4095 ? bestSource : bestSource - (pos - 4095), 12);
				pos += bestLength;
			} else {
				bits(bits, acc, 0, 1);
				bits(bits, acc, input[pos] & 255, 8);
				++pos;
			}
		}
		// The last partial byte goes out with its unused high bits zero.
		if (acc[1] > 0) {
			bits.write(acc[0]);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Header: the bit-stream byte count, then the unpacked length, both 2 bytes, so each must
		// stay within 65535.
		le(data, bits.size(), 2);
		le(data, input.length, 2);
		data.write(bits.toByteArray(), 0, bits.size());
		return data.toByteArray();
	}

	/** Appends count bits of value, least significant first; acc holds the byte being filled. */
	static void bits(ByteArrayOutputStream out, int[] acc, int value, int count) {
		for (int i = 0; i < count; ++i) {
			// acc[1] counts the bits already placed in acc[0].
			acc[0] |= ((value >> i) & 1) << acc[1];
			if (++acc[1] == 8) {
				out.write(acc[0]);
				acc[0] = 0;
				acc[1] = 0;
			}
		}
	}

	// ---- scripts ----

	/** One script, written command by command as runScript reads it. */
	static class Script {
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		/**
		 * Each argument is one byte; a value over 255 keeps only its low 8 bits.
		 */
		Script op(int command, int... bytes) {
			data.write(command);
			for (int b : bytes) {
				data.write(b);
			}
			return this;
		}

		Script u16(int value) {
			le(data, value, 2);
			return this;
		}

		Script text(String s) throws IOException {
			data.write(utf(s));
			return this;
		}

		Script loadMap(int map) {
			return op(16, map);
		}

		Script create(int side, int slot, int a, int b, int direction, String name, int hidden)
				throws IOException {
			// Layout: 18, side, slot, x as S + a, y, direction, name, hidden flag.
			return op(18, side, slot).u16(S + a).u16(b).op(direction).text(name).op(hidden);
		}

		Script stat(int side, int unit, int stat, int value) {
			return op(19, side, unit, stat).u16(value);
		}

		Script recalc(int side, int unit) {
			return op(40, side, unit);
		}

		Script dialog(int side, int unit, String text) throws IOException {
			return op(21, side, unit).text(text);
		}

		/** Command 1 with the block's length, the condition (34, 35 or 46), then the block. */
		Script when(int condition, int counter, int value, Script block) {
			// The size is taken and the bytes copied now, so later changes to block do not reach
			// this script.
			op(1).u16(block.data.size()).op(condition, counter).u16(value);
			data.write(block.data.toByteArray(), 0, block.data.size());
			return this;
		}

		Script trigger(int id, int kind, int script, int map, int x, int y) {
			return op(17, id, kind, script, map).u16(x).u16(y);
		}

		Script end() {
			return op(20);
		}
	}

	/** Slots of data.pak block 0 by name. */
	static final int HERO = 0, PARTNER = 1, MONSTER_A = 5, MONSTER_B = 6, MESSENGER = 8,
		VILLAGER = 9;

	static Script[] scriptTable() throws IOException {
		// 101 places, so ids 0 to 100 can be filled; scripts() writes each id in one byte.
		Script[] scripts = new Script[101];

		// 0: new game. Map units: 0 talker, 1 shop, 2 guard, 3 enemy group, 4 the villager below.
		Script s = scripts[0] = new Script();
		s.loadMap(0);
		s.create(0, HERO, 2, 13, 3, "阿青", 0);
		s.create(0, PARTNER, 2, 13, 3, "小月", 1);
		// Stat values for the two units, in the order of statIds.
		int[][] stats = { { 12, 10, 12, 5, 3, 13, 1 }, { 9, 14, 10, 4, 4, 13, 1 } };
		int[] statIds = { 6, 7, 8, 9, 10, 12, 13 };
		for (int unit = 0; unit < 2; ++unit) {
			for (int i = 0; i < statIds.length; ++i) {
				s.stat(0, unit, statIds[i], stats[unit][i]);
			}
			s.recalc(0, unit);
			s.op(27, 0, unit, 0).op(27, 0, unit, 1);
		}
		// the journey has worn the leader down
		s.stat(0, 0, 2, 20);
		s.op(28, 0, 2).op(28, 1, 1).op(28, 2, 1).op(28, 3, 1).op(28, 4, 1);
		s.op(49).u16(100);
		s.create(2, VILLAGER, 0, 17, 1, "村民", 0);
		// the shrine's tile on any map, and the guard's side on map 0
		s.trigger(0, 1, 1, 255, S + 5, 11);
		s.trigger(1, 2, 2, 0, 2, 2);
		s.op(25, 0, 0);
		s.dialog(0, 0, "阿青：终于到了这个小村子。先四处看看吧。");
		s.end();

		// 1: the shrine (tile trigger). Counter 0 ends at 5; counter 1 gathers the blocks that ran.
		s = scripts[1] = new Script();
		s.op(45, 0);
		s.dialog(255, 255, "一座小小的神坛，供着一颗发光的宝珠。");
		// Orb position: 12 * 6 - 12 = 60 and 6 * 16 - 30 = 66; op 52 below uses 24 px higher, 42.
		int orbX = 12 * (11 - 5) - 12, orbY = 6 * (5 + 11) - 30;
		s.op(38).u16(orbX).u16(orbY).op(3);
		s.op(37, 2, 4).u16(S + 5).u16(11);
		s.op(52, 0).u16(orbX).u16(orbY - 24);
		s.op(36, 0).u16(3).op(32, 0).u16(4).op(33, 0).u16(2);
		// Each test passes its own power of two to op 32 on counter 1, so the later sum names
		// exactly which tests ran.
		int[][] tests = { { 34, 4, 1 }, { 34, 5, 2 }, { 35, 6, 4 }, { 35, 5, 8 }, { 46, 5, 16 },
			{ 46, 4, 32 } };
		for (int[] t : tests) {
			s.when(t[0], 0, t[1], new Script().op(32, 1).u16(t[2]));
		}
		// 1 + 4 + 16 = 21: the first, third and fifth tests.
		s.when(46, 1, 1 + 4 + 16, new Script().dialog(255, 255, "宝珠发出温暖的光，大家的伤都好了。")
			.recalc(0, 0).recalc(0, 1));
		s.op(49).u16(50).op(28, 0, 1).op(30, 3, 1);
		s.op(39, 0);
		s.op(50).text("守卫：没和我说过话，谁也不许离开村子！");
		s.end();

		// 2: the guard (beside a unit). Before the shrine he sends the player back.
		s = scripts[2] = new Script();
		s.when(46, 0, 0, new Script().dialog(2, 2, "守卫：先去东北边的神坛拜一拜吧。")
			.op(43, 0, 0).u16(S + 4).u16(12).end());
		s.op(45, 1);
		s.dialog(2, 2, "守卫：拜过神坛了？正好有人找你。");
		s.create(1, MESSENGER, 4, 6, 1, "信使", 0);
		s.op(25, 1, 0);
		s.op(22, 1, 0).u16(S + 5).u16(10).op(23);
		s.op(24, 2, 2, 2, 1);
		s.op(24, 1, 0, 2, 0).op(23);
		s.stat(1, 0, 0, 2);
		s.dialog(1, 0, "信使：后山的妖怪下山了，快去看看！");
		s.op(44, 2, 2);
		s.op(43, 1, 0).u16(S + 6).u16(10);
		s.op(25, 0, 0);
		s.op(29, 1, 0);
		s.op(101, 3);
		s.create(1, MONSTER_A, 0, 0, 3, "山妖", 0);
		s.create(1, MONSTER_B, 0, 0, 3, "树精", 0);
		for (int unit = 0; unit < 2; ++unit) {
			s.stat(1, unit, 6, 9).stat(1, unit, 7, 5).stat(1, unit, 8, 5).stat(1, unit, 9, 3);
			s.recalc(1, unit);
		}
		s.op(27, 1, 1, 1);
		s.op(26, 0).u16(30).u16(20);
		s.dialog(255, 255, "妖怪逃回了后山。");
		s.op(51);
		s.op(47, 0, 1, 0).op(29, 0, 1);
		s.dialog(0, 0, "阿青：小月，你先回家报个信，我在这里等你。");
		s.create(0, PARTNER, 2, 13, 3, "小月", 1);
		s.op(48, 0, 1, 0);
		s.dialog(0, 1, "小月：我回来了！");
		s.op(53, 0);
		s.trigger(2, 1, 4, 1, S + 2, 18);
		s.dialog(2, 2, "守卫：去后山吧，出口在西北边。");
		s.end();

		// 3: forked from 2, returns to it
		s = scripts[3] = new Script();
		s.dialog(2, 2, "守卫：路上小心，妖怪会法术。");
		s.end();

		// 4: the back hill (tile trigger on map 1), switching to 5
		s = scripts[4] = new Script();
		s.op(45, 255);
		s.dialog(255, 255, "后山上，妖怪们一见你们就四散而逃。");
		s.op(31, 2);
		s.op(42, 0).op(54);
		s.op(100, 5);

		// 5: on to the resource pack, whose script 101 goes on
		s = scripts[5] = new Script();
		s.op(41);
		s.dialog(0, 0, "阿青：村子总算太平了。山顶上好像还有什么在发光……");
		s.op(0xbc, 2);
		s.op(100, 101);
		return scripts;
	}

	/** Scripts 101 and 102, in the resource pack. */
	static Script[] packScripts() throws IOException {
		// 103 places, so that ids 101 and 102 exist; both still fit a byte.
		Script[] scripts = new Script[103];
		Script s = scripts[101] = new Script();
		s.loadMap(20);
		s.op(43, 0, 0).u16(S + 2).u16(12).op(43, 0, 1).u16(S + 2).u16(12);
		s.op(25, 0, 0);
		s.op(53, 0);
		s.dialog(255, 255, "云雾散去，眼前是一座仙山。");
		s.trigger(3, 2, 102, 20, 2, 0);
		s.end();

		s = scripts[102] = new Script();
		s.op(45, 3);
		s.dialog(2, 0, "仙人：你们打退了妖怪，村子会记住你们的。");
		s.op(55).text("全剧终，感谢游玩！");
		return scripts;
	}

	/** Block 2: a count, then entries of id, 2-byte size and the bytes, as seekEntry reads. */
	static byte[] scripts(Script[] scripts) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int count = 0;
		for (Script s : scripts) {
			// Empty places are skipped; the count and each id are one byte.
			count += s == null ? 0 : 1;
		}
		data.write(count);
		for (int id = 0; id < scripts.length; ++id) {
			if (scripts[id] != null) {
				data.write(id);
				le(data, scripts[id].data.size(), 2);
				data.write(scripts[id].data.toByteArray());
			}
		}
		return data.toByteArray();
	}
}
