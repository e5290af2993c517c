import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Job 12's rules: the LZ format of the record store's maps and scripts, and unpack refusals. */
public class PackTest {
	ByteArrayOutputStream bits = new ByteArrayOutputStream();
	int current, used;

	/**
	 * Writes count bits of value, lowest bit first, filling each byte from its lowest bit.
	 */
	void put(int value, int count) {
		for (int i = 0; i < count; ++i) {
			current |= ((value >> i) & 1) << used;
			if (++used == 8) {
				bits.write(current);
				current = used = 0;
			}
		}
	}

	/**
	 * Flushes the partial byte; the 16 bits put first then take the output length, low byte first.
	 */
	byte[] packed(int length) {
		bits.write(current);
		byte[] stream = bits.toByteArray();
		stream[0] = (byte) length;
		stream[1] = (byte) (length >> 8);
		return stream;
	}

	@Test
	public void lzLiteralsAndMatchesBelowAndPastThe4095ByteWindow() {
		Phone.title();
		put(0, 16); // room for the length
		// Each literal is a 0 flag and 8 bits of the byte.
		for (int i = 0; i < 4100; ++i) {
			put(0, 1);
			put(i * 7, 8);
		}
		// at 4100 a match reads relative to 4095 back: offset 10 copies from 15
		put(1, 1);
		// A match is a 1 flag, the length less 2 in 4 bits (so 2 to 17), then a 12-bit offset.
		put(5 - 2, 4);
		put(10, 12);
		byte[] out = Phone.helper.decompressLz(packed(4105));
		for (int i = 0; i < 4100; ++i) {
			assertEquals((byte) (i * 7), out[i]);
		}
		assertArrayEquals(Arrays.copyOfRange(out, 15, 20), Arrays.copyOfRange(out, 4100, 4105));

		// below the window the offset is absolute: "abc" then 3 from 0 and 2 from 1
		bits.reset();
		current = used = 0;
		put(0, 16);
		for (char c : "abc".toCharArray()) {
			put(0, 1);
			put(c, 8);
		}
		put(1, 1);
		put(3 - 2, 4);
		put(0, 12);
		// The copy may run over bytes it writes itself; here 2 from 1 gives "bc".
		put(1, 1);
		put(2 - 2, 4);
		put(1, 12);
		assertEquals("abcabcbc", new String(Phone.helper.decompressLz(packed(8)), 0, 8));
	}

	@Test
	public void aMissingOrShortPackIsRefusedWithTheNoticeAndTheRetryOrLeaveMenu() {
		Phone.newGame();
		// Pack 3 is refused with -1 and pack 4 gives 1; with no save the stored version reads 0.
		assertEquals(-1, Phone.helper.unpackResources(3));
		assertEquals(1, Phone.helper.unpackResources(4));
		assertEquals(0, Phone.helper.readSavedVersion());

		// Command 0xbc with pack 3: no save, the notice, retry, the notice again, then leave.
		run(3);
		Phone.choose(1);
		Phone.message("连接服务器失败");
		Phone.choose(0);
		Phone.message("连接服务器失败");
		Phone.choose(1);
		Phone.waitFor("the title", () -> Phone.helper.menuState == 4);

		Phone.newGame();
		run(4);
		Phone.choose(1);
		Phone.message("没有新的资源包了");
		Phone.choose(1);
		Phone.waitFor("the title", () -> Phone.helper.menuState == 4);
	}

	/** Hands the script engine a script of one command: 0xbc with the pack. */
	static void run(int pack) {
		// Swaps in a stream that holds the two script bytes.
		try {
			java.lang.reflect.Field stream = GameCanvas.class.getDeclaredField("inputStream");
			stream.setAccessible(true);
			stream.set(Phone.canvas, new ByteArrayInputStream(new byte[] { (byte) 0xbc, (byte) pack }));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// scriptState 1 has the script engine read its next command.
		Phone.set("scriptState", 1);
		Phone.waitFor("the save prompt", () -> Phone.helper.menuState == 1);
	}
}
